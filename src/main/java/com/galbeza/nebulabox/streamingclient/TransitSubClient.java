package com.galbeza.nebulabox.streamingclient;

import com.galbeza.nebulabox.PlayerActivity;

import io.netty.channel.Channel;

public class TransitSubClient extends TransitClient {
    public TransitSubClient(StreamingSession session, PlayerActivity player, String h, int p, String o, String user, String ticket, String jointId) {
        super(session, player, h, p, o, user, ticket, jointId);
    }

    @Override
    public void onChannelDocked(Channel channel) {
        sendRequestLoginSubChannel(channel);
    }
}
