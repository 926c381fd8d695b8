/*
 * Relay sub connection: it sends the same transit login as TransitClient, but after docking it
 * logs into a sub channel instead of requesting the game.
 */
package com.galbeza.nebulabox.streamingclient;

import com.galbeza.nebulabox.PlayerActivity;

import io.netty.channel.Channel;

public class TransitSubClient extends TransitClient {
    public TransitSubClient(StreamingSession session, PlayerActivity player, String host, int port, String orderId, String clientUserId, String ticket, String jointId) {
        super(session, player, host, port, orderId, clientUserId, ticket, jointId);
    }

    @Override
    public void onChannelDocked(Channel channel) {
        sendRequestLoginSubChannel(channel);
    }
}
