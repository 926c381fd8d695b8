/*
 * Drives the client side of a WebSocket upgrade and filters frames before they reach later
 * handlers. channelActive only sends the handshake request. The first read completes the
 * handshake, and only then is channelActive passed on, so handlers after this one see the link as
 * active once the upgrade is done. After that, HTTP responses, text frames and pong frames are
 * dropped, a close frame closes the channel, and every other message, such as a binary frame, goes
 * on down the pipeline.
 */
package com.galbeza.nebulabox.nettyutil;

import android.util.Log;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PongWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshaker;
import io.netty.handler.codec.http.websocketx.WebSocketHandshakeException;
import io.netty.util.ReferenceCountUtil;

public class WebSocketBaseHandler extends ChannelInboundHandlerAdapter {

    final String TAG = WebSocketBaseHandler.class.getSimpleName();

    private WebSocketClientHandshaker handshaker;

    public WebSocketBaseHandler(WebSocketClientHandshaker handshaker){
        this.handshaker = handshaker;
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) {
        // Because channelActive is not forwarded here, later handlers cannot write before the
        // upgrade finishes.
        handshaker.handshake(ctx.channel());
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        Log.i(TAG, "WebSocket Client disconnected!");
        super.channelInactive(ctx);
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        Channel ch = ctx.channel();
        if (!handshaker.isHandshakeComplete()) {
            try {
                // The first read is the upgrade response, which arrives as a FullHttpResponse
                // because PrimaryClient places an HttpObjectAggregator ahead of this handler.
                handshaker.finishHandshake(ch, (FullHttpResponse) msg);
                super.channelActive(ctx);
            }
            catch (WebSocketHandshakeException e) {
                // a refused upgrade closes the link, so the client's inactive handler reconnects;
                // the response is released below
                ch.close();
            }
            // Released on both success and refusal, since no later handler takes the handshake
            // response.
            ReferenceCountUtil.release(msg);
            return;
        }
        if (msg instanceof FullHttpResponse) {
            ReferenceCountUtil.release(msg);
            return;
        }
        if (msg instanceof TextWebSocketFrame) {
            ReferenceCountUtil.release(msg);
            return;
        }
        if (msg instanceof PongWebSocketFrame) {
            ReferenceCountUtil.release(msg);
            return;
        }
        if (msg instanceof CloseWebSocketFrame) {
            ch.close();
            ReferenceCountUtil.release(msg);
            return;
        }
        super.channelRead(ctx, msg);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        ctx.close();
        super.exceptionCaught(ctx, cause);
    }
}
