/*
 * Keeps the connection alive: when IdleStateHandler reports nothing written within the writer
 * timeout, a two-byte message holding command 32767 is sent. Inbound messages that start with that
 * command are dropped before ClientHandler sees them, and all other messages pass through
 * unchanged.
 */
package com.galbeza.nebulabox.nboxclient;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.util.ReferenceCountUtil;

public class HeartbeatHandler extends ChannelDuplexHandler {
    public HeartbeatHandler(Client client) {
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        ByteBuf byteBuf = null;
        if (msg instanceof WebSocketFrame) {
            byteBuf = ((WebSocketFrame) msg).content();
        } else if (msg instanceof ByteBuf) {
            byteBuf = (ByteBuf) msg;
        }
        if (byteBuf != null) {
            // 32767 is the heartbeat command; drop the reply here
            if (byteBuf.getShort(0) == 32767) {
                // The message is released here because it is not passed on.
                ReferenceCountUtil.release(msg);
                return;
            }
        }
        super.channelRead(ctx, msg);
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        // Forwarded first, so later handlers still receive every user event.
        super.userEventTriggered(ctx, evt);
        if (evt instanceof IdleStateEvent) {
            IdleStateEvent e = (IdleStateEvent) evt;
            switch (e.state()) {
                case READER_IDLE:
                    break;
                case WRITER_IDLE:
                    ByteBuf buf = Unpooled.buffer(2);
                    buf.writeShort(32767);
                    ctx.writeAndFlush(buf);
                    break;
                case ALL_IDLE:
                    break;
            }
        }
    }

}
