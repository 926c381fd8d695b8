/*
 * Handles heartbeats in both directions. An inbound message whose first two bytes are 0x7FFF is
 * released and goes no further. When the channel has gone without writes, a 0x7FFF marker is sent.
 */
package com.galbeza.nebulabox.streamingclient;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.util.ReferenceCountUtil;

public class HeartbeatHandler extends ChannelDuplexHandler {

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        ByteBuf buf = null;
        if (msg instanceof WebSocketFrame) {
            buf = ((WebSocketFrame) msg).content();
        }
        else {
            if(msg instanceof ByteBuf){
                buf = (ByteBuf)msg;
            }
        }
        if(buf!=null) {
            // getShort(0) reads absolute index 0 without moving the reader index, so other
            // messages pass on unchanged.
            if (buf.getShort(0) == 0x7FFF) {
                ReferenceCountUtil.release(msg);
                return;
            }
        }
        super.channelRead(ctx,msg);
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        super.userEventTriggered(ctx, evt);
        if (evt instanceof IdleStateEvent) {
            IdleStateEvent e = (IdleStateEvent) evt;
            switch (e.state()) {
                case ALL_IDLE:
                    break;
                case READER_IDLE:
                    break;
                case WRITER_IDLE:
                    ByteBuf buf = Unpooled.buffer(2);
                    buf.writeShort(0x7FFF);
                    // With PrimaryClient's settings this fires after 4 seconds without writes. The
                    // write travels toward the head, so the packer wraps it in a binary frame, or
                    // in the TCP pipeline LengthFieldPrepender adds its length.
                    ctx.writeAndFlush(buf);
                    break;
            }
        }
    }
}
