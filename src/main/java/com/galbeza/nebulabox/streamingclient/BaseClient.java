/*
 * Holds state and callbacks shared by the streaming clients and builds two of their request
 * messages. start marks the client as running and hands over to the subclass's onStart; restart
 * does the same only while running is still set, so once a subclass clears it, retries stop.
 * Subclasses report progress through fireConnectionSuccessful and fireLoginSuccessful, which do
 * nothing when no listener is set. Each request starts with a two-byte type code and is written as
 * a bare ByteBuf, leaving framing to the channel's pipeline.
 */
package com.galbeza.nebulabox.streamingclient;

import com.galbeza.nebulabox.DispatchBoxActivity;
import com.galbeza.nebulabox.MainActivity;
import com.galbeza.nebulabox.PlayerActivity;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.EventLoopGroup;

import java.nio.charset.StandardCharsets;

public abstract class BaseClient {

    /**
     * Volatile because the reconnect thread in PrimaryClient reads it while close can clear it
     * from another thread.
     */
    protected volatile Boolean running = false;
    protected Bootstrap bootstrap;
    protected EventLoopGroup workGroup;
    protected Channel channel;
    protected BaseStreamingSession session;
    protected String host;
    protected int port;
    public String orderId;
    public String clientUserId;
    public final PlayerActivity player;
    public OnConnectionSuccessfulListener onConnectionSuccessfulListener;
    public OnLoginSuccessfulListener onLoginSuccessfulListener;
    public ReconnectingListener reconnecting;

    public Runnable reconnectionSuccess;

    public Runnable reconnectionFailure;

    public Runnable disconnected;

    /**
     * Chooses which pipeline PrimaryClient builds: WebSocket when true, length-prefixed TCP when
     * false.
     */
    boolean isWebSocket = true;

    public BaseClient(BaseStreamingSession session, PlayerActivity player) {
        this.player = player;
        this.session = session;
    }

    public BaseClient(BaseStreamingSession session, PlayerActivity player, String host, int port) {
        this.player = player;
        this.session = session;
        this.host = host;
        this.port = port;
    }

    public abstract boolean onStart();

    public void setOnConnectionSuccessfulListener(OnConnectionSuccessfulListener onConnectionSuccessfulListener) {
        this.onConnectionSuccessfulListener = onConnectionSuccessfulListener;
    }

    public void setOnLoginSuccessfulListener(OnLoginSuccessfulListener onLoginSuccessfulListener) {
        this.onLoginSuccessfulListener = onLoginSuccessfulListener;
    }

    protected void fireConnectionSuccessful() {
        if (onConnectionSuccessfulListener != null) {
            onConnectionSuccessfulListener.onConnectionSuccessful(this);
        }
    }

    protected void fireLoginSuccessful(String playId) {
        if (onLoginSuccessfulListener != null) {
            onLoginSuccessfulListener.onLoginSuccessful(this, playId);
        }
    }


    public abstract void close();

    public abstract void reConnect(int reconnectDelayMillis, int reconnectionsBeforeFailure);

    public Channel getChannel() {
        return channel;
    }

    public boolean start() {
        running = true;
        return onStart();
    }

    public boolean restart() {
        if (!running) {
            return false;
        }
        return start();
    }

    public abstract void linkedChannelActive(Channel ch);

    public void onChannelDocked(Channel ch) {

    }

    /**
     * The short 2, byte 1, one byte from getVideoMbps, a short channel count and a zero long make
     * a 14-byte header. The text follows with no length field, so the receiver takes the rest of
     * the frame as text; writeByte keeps only the low eight bits of the Mbps value.
     */
    public void requestPlayGame(Channel channel) {
        ByteBuf buf = Unpooled.buffer();
        buf.writeShort(2);
        buf.writeByte(1);
        buf.writeByte(session.player.getVideoMbps());
        buf.writeShort(session.player.getTcpChannels());
        buf.writeLong(0L);
        // The fields are joined with '#', and a null orderId or clientUserId is written as the
        // text "null".
        String message = orderId + '#' + clientUserId + '#' + DispatchBoxActivity.getDeviceId_2() + '#' + MainActivity.getNickName();
        buf.writeCharSequence(message, StandardCharsets.UTF_8);
        channel.writeAndFlush(buf);
    }

    public void sendRequestLoginSubChannel(Channel channel) {
        ByteBuf buf = Unpooled.buffer();
        buf.writeShort(3);
        // After type code 3, the message carries the session's playId with "#any" appended, as
        // UTF-8 text without a length field.
        buf.writeCharSequence(session.playId + "#any", StandardCharsets.UTF_8);
        channel.writeAndFlush(buf);
    }


    public interface OnConnectionSuccessfulListener {
        void onConnectionSuccessful(BaseClient sender);
    }

    public interface OnLoginSuccessfulListener {
        void onLoginSuccessful(BaseClient sender, String playId);
    }

    public interface ReconnectingListener {
        void run(int retryCount);
    }
}
