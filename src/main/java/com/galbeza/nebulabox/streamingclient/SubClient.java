/*
 * A PrimaryClient used for the extra connections StreamingSession opens after login; when its
 * channel becomes active it logs into a sub channel instead of sending the primary login.
 */
package com.galbeza.nebulabox.streamingclient;

import com.galbeza.nebulabox.PlayerActivity;

import io.netty.channel.Channel;

public class SubClient extends PrimaryClient {
    public SubClient(StreamingSession session, PlayerActivity player, String host, int port, String orderId, String cl_userId) {
        super(session, player, host, port, orderId, cl_userId);
    }

    @Override
    public void linkedChannelActive(Channel channel) {
        this.sendRequestLoginSubChannel(channel);
    }
}
