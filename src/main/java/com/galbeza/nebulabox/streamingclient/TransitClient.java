/*
 * A PrimaryClient that connects through a relay. When its channel becomes active, it sends a
 * transit login carrying the order id, ticket and joint id. It requests the game only after the
 * relay reports a successful dock, which PrimaryClientHandler delivers as onChannelDocked.
 */
package com.galbeza.nebulabox.streamingclient;

import com.galbeza.nebulabox.PlayerActivity;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;

import java.nio.charset.StandardCharsets;

public class TransitClient extends PrimaryClient {
    /**
     * Relay credentials, sent joined by '#' in the transit login.
     */
    public String ticket, jointId;

    public TransitClient(StreamingSession session, PlayerActivity player, String host, int port, String orderId, String clientUserId, String ticket, String jointId) {
        super(session, player, host, port, orderId, clientUserId);
        isWebSocket = false;
        this.ticket = ticket;
        this.orderId = orderId;
        this.jointId = jointId;
    }

    @Override
    public void linkedChannelActive(Channel channel) {
        requestLoginTransit(channel);
    }

    @Override
    public void onChannelDocked(Channel channel) {
        requestPlayGame(channel);
    }

    public void requestLoginTransit(Channel channel) {
        ByteBuf msg = Unpooled.buffer();
        // Body layout: short -1, short 1, then the UTF-8 text with no length prefix of its own.
        // For example, orderId "A", ticket "B" and jointId "C" give "A#B#C". A null field appears
        // as "null" through string concatenation.
        msg.writeShort(-1);
        msg.writeShort(1);
        msg.writeCharSequence(orderId + "#" + ticket + "#" + jointId, StandardCharsets.UTF_8);
        channel.writeAndFlush(msg);
    }
}
