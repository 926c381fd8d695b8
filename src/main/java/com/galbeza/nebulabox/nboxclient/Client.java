package com.galbeza.nebulabox.nboxclient;

import android.content.Context;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import com.galbeza.nebulabox.DispatchBoxActivity;
import com.galbeza.nebulabox.MD5Util;
import com.galbeza.nebulabox.nettyutil.BinaryWebSocketFramePacker;
import com.galbeza.nebulabox.nettyutil.WebSocketBaseHandler;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.PooledByteBufAllocator;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.http.DefaultHttpHeaders;
import io.netty.handler.codec.http.HttpClientCodec;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshaker;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshakerFactory;
import io.netty.handler.codec.http.websocketx.WebSocketVersion;
import io.netty.handler.codec.http.websocketx.extensions.compression.WebSocketClientCompressionHandler;
import io.netty.handler.timeout.IdleStateHandler;

import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public class Client {
    private EventLoopGroup group;
    private String host;
    private int port;
    private String userId;
    private String ticket;
    private Channel channel;
    /**
     * Starts at 0, is set to 1 by memberLogin while a request is pending, and is then set to 2 or
     * -1 by ClientHandler.
     */
    private int loginState;
    /**
     * Declared volatile because the reconnect thread reads it while other threads call close or
     * start.
     */
    private volatile boolean running = false;
    public final  DispatchBoxActivity dispatchBox;
    private Bootstrap bootstrap;
    private String deviceId;
    private long quickId;
    /**
     * Non-null only while a reconnect loop runs, and reConnect uses it to keep a second loop from
     * starting.
     */
    Thread reconnectThread;

    public String getTicket() {
        return ticket;
    }

    public void setTicket(String ticket) {
        this.ticket = ticket;
    }

    public String getUserId() {
        return userId;
    }

    public int getLoginState() {
        return loginState;
    }

    public void setLoginState(int loginState) {
        this.loginState = loginState;
    }

    public Client(DispatchBoxActivity dispatchBox, String host, int port, String deviceId, long quickId) {
        this.dispatchBox = dispatchBox;
        this.host = host;
        this.port = port;
        this.deviceId = deviceId;
        this.quickId = quickId;
    }

    public boolean isRunning() {
        return running;
    }

    public Channel getChannel() {
        return channel;
    }

    public boolean start() {
        // Returns false without connecting when a live channel already exists. A closed or missing
        // channel falls through, and a new event loop group is built.
        if (running && channel != null && channel.isActive()) return false;
        running = true;
        group = new NioEventLoopGroup(1);
        try {
            bootstrap = new Bootstrap()
                    .group(group)
                    .channel(NioSocketChannel.class)
                    .option(ChannelOption.TCP_NODELAY, true)
                    .option(ChannelOption.ALLOCATOR, PooledByteBufAllocator.DEFAULT)
                    .handler(new ChannelInitializer<SocketChannel>() {
                        @Override
                        public void initChannel(SocketChannel ch) throws Exception {
                            ChannelPipeline pipeline = ch.pipeline();
                            // Reader idle after 9 s, writer idle after 4 s, all-idle off. The
                            // writer-idle event makes HeartbeatHandler send a heartbeat.
                            pipeline.addLast(new IdleStateHandler(9, 4, 0));
                            pipeline.addLast("HttpClientCodec", new HttpClientCodec());
                            // Caps aggregated HTTP content at 1073741824 bytes, which is 2^30.
                            pipeline.addLast("HttpObjectAggregator", new HttpObjectAggregator(1073741824));
                            pipeline.addLast("WebSocketClientCompressionHandler", WebSocketClientCompressionHandler.INSTANCE);
                            URI wsUrl = URI.create("ws://" + host + ":" + port + "/websocket");
                            // Uses no subprotocol and allows extensions, so the compression
                            // handler can negotiate. Frame payloads are capped at 5 * 1024 * 1024
                            // = 5,242,880 bytes.
                            WebSocketClientHandshaker handshaker = WebSocketClientHandshakerFactory.newHandshaker(wsUrl, WebSocketVersion.V13, null, true, new DefaultHttpHeaders(), 5 * 1024 * 1024);
                            pipeline.addLast("wsBaseHandler", new WebSocketBaseHandler(handshaker));
                            pipeline.addLast("BinaryWebSocketFramePacker", new BinaryWebSocketFramePacker());
                            pipeline.addLast("HeartbeatHandler", new HeartbeatHandler(Client.this));
                            // Inbound data passes the handlers in the order they were added, so
                            // heartbeat replies are dropped before ClientHandler reads commands.
                            pipeline.addLast("ClientHandler", new ClientHandler(Client.this));
                        }
                    });
            ChannelFuture connecting = bootstrap.connect(host, port);
            channel = connecting.channel(); // set before the handshake ends: channelActive reads it
            // sync() throws when the TCP connect fails. The catch then returns false and running
            // stays true, so a reconnect loop keeps trying.
            connecting.sync();
            Log.d("nboxclient", "run() 连接成功");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public void memberLogin() {
        // Skips a resend while a request is pending (state 1), and also when no credentials are
        // stored, for example after memberLogout.
        if (getLoginState() != 1 && userId != null && ticket != null) {
            memberLogin(userId, ticket);
        }
    }

    public void memberLogout() {
        // Clearing the credentials first keeps a later channelActive from logging in again.
        // loginState is left unchanged.
        userId = null;
        ticket = null;
        ByteBuf sendBuf = Unpooled.buffer();
        sendBuf.writeShort(30);
        channel.writeAndFlush(sendBuf);
    }

    public void memberLogin(String userId, String ticket) {
        this.userId = userId;
        this.ticket = ticket;
        // The credentials are stored even without a live channel, so ClientHandler.channelActive
        // sends them after the next connect.
        if (channel != null && channel.isActive()) {
            setLoginState(1);
            requestLogin(channel);
        }
    }

    public void quickLogin() {
        ByteBuf sendBuf = Unpooled.buffer();
        sendBuf.writeShort(23808);
        sendBuf.writeShort(1);
        // The socket's local address string goes into both the check code and the JSON body.
        String localAddress = channel.localAddress().toString();
        String pass = "*.*.*.*";
        // The check code is MD5Util.encrypt over quickId, pass, deviceId, localAddress and the
        // trailing literal, joined in that order.
        String checkCode = MD5Util.encrypt(quickId + pass + deviceId + localAddress + "CHECK_CODE_SALT");
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id", quickId);
            jsonObject.put("password", pass);
            jsonObject.put("localAddress", localAddress);
            jsonObject.put("deviceId", deviceId);
            jsonObject.put("checkCode", checkCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The JSON text follows the two shorts with no length prefix, so the payload runs to the
        // end of the buffer.
        sendBuf.writeCharSequence(jsonObject.toString(), StandardCharsets.UTF_8);
        channel.writeAndFlush(sendBuf);
    }

    private void requestLogin(Channel channel) {
        ByteBuf buffer = Unpooled.buffer();
        buffer.writeShort(0);
        buffer.writeShort(1);
        // The payload is userId#deviceId#ticket. A success reply (command 0 in ClientHandler)
        // carries a ticket that replaces the stored one.
        buffer.writeCharSequence(userId + "#" + deviceId + "#" + getTicket(), StandardCharsets.UTF_8);
        channel.writeAndFlush(buffer);
    }

    public void sendPlayerClosing(String workerDeviceId, String orderId) {
        ByteBuf sendBuf = Unpooled.buffer();
        sendBuf.writeShort(102);
        // Uses the same frame layout as sendToWorker, with PlayerClosing as the command and userId
        // as the description.
        sendBuf.writeCharSequence(workerDeviceId + "#" + orderId + "#" + "PlayerClosing" + "#" + userId, StandardCharsets.UTF_8);
        channel.writeAndFlush(sendBuf);
    }

    public void sendToWorker(String workerDeviceId, String orderId, String command, String commandDesc) {
        ByteBuf sendBuf = Unpooled.buffer();
        sendBuf.writeShort(102);
        sendBuf.writeCharSequence(workerDeviceId + "#" + orderId + "#" + command + "#" + commandDesc, StandardCharsets.UTF_8);
        channel.writeAndFlush(sendBuf);
    }

    public void sendToSrvCentre(String serviceName, String data) {
        ByteBuf sendBuf = Unpooled.buffer();
        sendBuf.writeShort(100);
        // The service name gets the Player. prefix, so serviceName Order with data x gives
        // Player.Order#x.
        sendBuf.writeCharSequence("Player." + serviceName + "#" + data, StandardCharsets.UTF_8);
        channel.writeAndFlush(sendBuf);
    }

    public void close() {
        // running is cleared before the group shuts down, so the channelInactive that follows
        // finds reConnect disabled.
        running = false;
        if (group != null) group.shutdownGracefully();
    }

    public boolean isScreenOn() {
        PowerManager powerManager = (PowerManager) dispatchBox.getSystemService(Context.POWER_SERVICE);
        // PowerManager.isInteractive exists from API 20 (KITKAT_WATCH). Older devices fall back to
        // isScreenOn.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH){
            return powerManager.isInteractive();
        }
        return powerManager.isScreenOn();
    }

    int reconnectCount = 0;
    /**
     * delay is the wait in milliseconds before the first try, and count caps the attempts, with -1
     * meaning no cap. A call while a loop already runs is ignored, so the inactive events caused
     * by reConnectSync's own shutdown start nothing.
     */
    public void reConnect(int delay, int count) {
        if (!running) return;
        if (reconnectThread != null) return;
        Log.d("nboxclient", "断线重连");
        reconnectCount = 0;
        reconnectThread = new Thread(() -> {
            try {
                Thread.sleep(delay);
            } catch (Exception e) {}
            while (true) {
                if (running == false) break;
                // wait until the screen is on before reconnecting
                if (isScreenOn() == false) {
                    try {
                        Thread.sleep(500);
                    } catch (Exception e) {
                    }
                    continue;
                }
                // Counts only attempts made with the screen on. With count 3 the checks see 0, 1
                // and 2 and try each time, then stop at 3.
                if (count != -1 && reconnectCount++ >= count) break;
                // After a login failure (-1) the loop ends without reconnecting. Otherwise a
                // failed start waits 1 s and tries again.
                if (loginState != -1 && !reConnectSync()) {
                    try {
                        Thread.sleep(1000);
                    } catch (Exception e) {
                    }
                    continue;
                }
                break;
            }
            // Cleared on every exit from the loop, so a later disconnect can start a new one.
            reconnectThread = null;
        });
        reconnectThread.start();
    }

    public boolean reConnectSync(){
        boolean ok = false;
        try {
            if (group != null) {
                // Shutting down the old group closes the old channel before start builds a new
                // one. Any exception is swallowed and reported as false.
                group.shutdownGracefully();
            }
            if (start()) {
                Log.d("nboxclient", "重连成功");
                ok = true;
            }
        } catch (Exception e) {
        }
        return ok;
    }
}
