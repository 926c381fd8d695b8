/*
 * Connects to host and port and keeps one channel, using either a WebSocket pipeline or a
 * length-prefixed TCP pipeline depending on isWebSocket. start reaches onStart, which creates a
 * fresh event loop group and blocks until the connect finishes; once the handler reports the link
 * active, linkedChannelActive sends the play request. reConnect runs one background thread that
 * retries through reConnectSync, with a delay between attempts, and reports each attempt, the
 * success or the final failure through the listener fields. close clears running first, which
 * stops both the retry loop and restart.
 */
package com.galbeza.nebulabox.streamingclient;

import android.util.Log;

import com.galbeza.nebulabox.PlayerActivity;
import com.galbeza.nebulabox.nettyutil.BinaryWebSocketFramePacker;
import com.galbeza.nebulabox.nettyutil.WebSocketBaseHandler;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.PooledByteBufAllocator;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.LengthFieldPrepender;
import io.netty.handler.codec.http.DefaultHttpHeaders;
import io.netty.handler.codec.http.HttpClientCodec;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshakerFactory;
import io.netty.handler.codec.http.websocketx.WebSocketVersion;
import io.netty.handler.codec.http.websocketx.extensions.compression.WebSocketClientCompressionHandler;
import io.netty.handler.timeout.IdleStateHandler;

import java.net.URI;

public class PrimaryClient extends BaseClient {

    /**
     * Counts the attempts of the current retry loop and is reset by each reConnect.
     */
    int reconnectCount = 0;
    /**
     * Non-null while a retry loop runs, which keeps reConnect from starting a second one.
     */
    Thread reconnectThread;

    public PrimaryClient(StreamingSession session, PlayerActivity player, String host, int port, String orderId, String clientUserId) {
        super(session, player, host, port);
        this.orderId = orderId;
        this.clientUserId = clientUserId;
    }

    @Override
    public boolean onStart() {
        // Each start creates its own group; reConnectSync shuts the previous one down before
        // calling restart.
        workGroup = new NioEventLoopGroup();
        try {
            bootstrap = new Bootstrap()
                    .group(workGroup)
                    .channel(NioSocketChannel.class)
                    .option(ChannelOption.TCP_NODELAY, true)
                    .option(ChannelOption.ALLOCATOR, PooledByteBufAllocator.DEFAULT)
                    .handler(new ChannelInitializer<SocketChannel>() {
                        @Override
                        public void initChannel(SocketChannel ch) throws Exception {
                            ChannelPipeline pipeline = ch.pipeline();
                            if (isWebSocket) {
                                // Reader idle fires after 9 seconds and writer idle after 4
                                // seconds, which makes HeartbeatHandler send a heartbeat; the
                                // all-idle check is off.
                                pipeline.addLast(new IdleStateHandler(9, 4, 0));
                                pipeline.addLast("HttpClientCodec", new HttpClientCodec());
                                // Gathers the upgrade response into one FullHttpResponse of up to
                                // 0x40000000 bytes, as WebSocketBaseHandler expects.
                                pipeline.addLast("HttpObjectAggregator", new HttpObjectAggregator(0x40000000));
                                pipeline.addLast("WebSocketClientCompressionHandler", WebSocketClientCompressionHandler.INSTANCE);
                                // IPv6 literals need brackets in the URI
                                String bracketedHost;
                                if(host.indexOf(":")==-1){
                                    bracketedHost = host;
                                }else{
                                    bracketedHost = "["+host+"]";
                                }
                                URI uri = URI.create("ws://" + bracketedHost + ":" + port + "/websocket");
                                // Uses a version 13 handshake with no subprotocol, extensions
                                // allowed, and frame payloads of up to 5 * 1024 * 1024 = 5242880
                                // bytes.
                                pipeline.addLast("wsBaseHandler", new WebSocketBaseHandler(WebSocketClientHandshakerFactory.newHandshaker(
                                        uri, WebSocketVersion.V13, null, true, new DefaultHttpHeaders(), 5 * 1024 * 1024)));
                                // Placed after wsBaseHandler, the packer lies on the outbound path
                                // of the two handlers added after it, so their ByteBuf writes
                                // leave as binary frames.
                                pipeline.addLast("BinaryWebSocketFramePacker", new BinaryWebSocketFramePacker());
                                pipeline.addLast("HeartbeatHandler", new HeartbeatHandler());
                                pipeline.addLast("ClientHandler", new PrimaryClientHandler(PrimaryClient.this));
                            }
                            else {
                                pipeline.addLast(new IdleStateHandler(9, 4, 0));
                                // Each write gets a four-byte length in front. The decoder reads
                                // that field at offset 0 and strips all four bytes, so handlers
                                // see only the body.
                                pipeline.addLast("framing-enc", new LengthFieldPrepender(4));
                                pipeline.addLast("framing-dec", new LengthFieldBasedFrameDecoder(Integer.MAX_VALUE, 0, 4, 0, 4));
                                pipeline.addLast("HeartbeatHandler", new HeartbeatHandler());
                                pipeline.addLast("ClientHandler", new PrimaryClientHandler(PrimaryClient.this));

                            }
                        }
                    });
            // sync blocks until the connect completes and throws on failure, which lands in the
            // catch and makes onStart return false.
            channel = bootstrap.connect(host, port).sync().channel();
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    @Override
    public void linkedChannelActive(Channel ch) {
        requestPlayGame(ch);
    }

    @Override
    public void close() {
        // Cleared first, so the retry loop stops at its next check and restart refuses to run.
        running = false;
        if (reconnectThread != null && reconnectThread.isAlive()) {
            reconnectThread.interrupt();
        }
        if (channel != null) {
            if (channel.isActive()) {
                try {
                    channel.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            channel = null;
        }
        if (workGroup != null) {
            workGroup.shutdownGracefully();
            workGroup = null;
        }
        bootstrap = null;
    }

    @Override
    public void reConnect(int reconnectDelayMillis, int reconnectionsBeforeFailure) {
        // After close nothing is retried, and while a loop exists a second call does nothing.
        if(!running) return;
        if (reconnectThread != null) return;
        Log.d("StreamingClient", "断线重连");
        reconnectCount = 0;
        reconnectThread = new Thread(() -> {
            try {
                Thread.sleep(reconnectDelayMillis);
            } catch (Exception ex) {
                // an interrupted wait just proceeds; the loop re-checks running
            }
            // The post-increment compares before adding. With a limit of 3, the checks see 0, 1
            // and 2 and allow three attempts; if all fail, the fourth check sees 3, fails, and
            // leaves the count at 4, above the limit.
            while (running && !reconnectThread.isInterrupted() && reconnectCount++ < reconnectionsBeforeFailure) {
                // Read into a local so that a listener cleared by another thread between the check
                // and the call cannot cause a null dereference.
                ReconnectingListener reconnecting = this.reconnecting;
                if (reconnecting != null) {
                    reconnecting.run(reconnectCount);
                }
                if (!reConnectSync()) {
                    try {
                        Thread.sleep(reconnectDelayMillis);
                    } catch (Exception ex) {
                        // an interrupted wait just proceeds; the loop re-checks running
                    }
                    continue;
                } else {
                    Runnable runnable = reconnectionSuccess;
                    if (runnable != null) {
                        runnable.run();
                    }
                    break;
                }
            }
            // the count passes the limit only when every attempt failed
            Runnable failure = reconnectionFailure;
            if (running && reconnectCount > reconnectionsBeforeFailure && failure != null) {
                failure.run();
            }
            // Clearing the field lets a later reConnect start a new loop.
            reconnectThread = null;
        });
        reconnectThread.start();
    }

    /**
     * Shuts down the old group, then calls restart. It returns false when running has been cleared
     * or the connect fails, and any exception counts as a failed attempt.
     */
    public boolean reConnectSync() {
        try {
            if (workGroup != null) {
                workGroup.shutdownGracefully();
                workGroup = null;
            }
            if (restart()) {
                Log.d("StreamingClient", "重连成功");
                return true;
            }
        } catch (Exception e) {
            // a failed attempt counts as unsuccessful
        }
        return false;
    }
}
