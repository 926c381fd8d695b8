/*
 * Wraps a channel created elsewhere rather than opening one. It takes the channel handed to
 * linkedChannelActive and reports connection success. On reConnect it does not retry; it runs the
 * failure callback if one is set.
 */
package com.galbeza.nebulabox.streamingclient;

import com.galbeza.nebulabox.PlayerActivity;

import io.netty.channel.Channel;

class BackwardLinkedClient extends BaseClient {

    public BackwardLinkedClient(BaseStreamingSession session, PlayerActivity player) {
        super(session, player);
    }

    public void setOrderIdWithUserId(String orderId, String clientUserId) {
        this.orderId = orderId;
        this.clientUserId = clientUserId;
    }

    @Override
    public void close() {

    }

    @Override
    public boolean onStart() {
        // Always reports success, because there is nothing to open.
        return true;
    }

    @Override
    public void linkedChannelActive(Channel ch) {
        this.channel = ch;
        fireConnectionSuccessful();
    }

    @Override
    public void reConnect(int reconnectDelayMillis, int reconnectionsBeforeFailure) {
        if (reconnectionFailure != null) {
            reconnectionFailure.run();
        }
    }
}
