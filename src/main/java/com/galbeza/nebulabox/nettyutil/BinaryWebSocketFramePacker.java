/*
 * Wraps each outbound ByteBuf in a BinaryWebSocketFrame so that plain binary writes leave as
 * WebSocket binary messages.
 */
package com.galbeza.nebulabox.nettyutil;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageEncoder;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;

import java.util.List;

public class BinaryWebSocketFramePacker extends MessageToMessageEncoder<ByteBuf> {

    @Override
    protected void encode(ChannelHandlerContext channelHandlerContext, ByteBuf byteBuf, List<Object> out) throws Exception {
        // The encoder releases its input after encode, so this retain keeps the bytes alive inside
        // the frame.
        byteBuf.retain();
        out.add(new BinaryWebSocketFrame(byteBuf));
    }
}
