/*
 * Runs a TCP server on ServerPort that accepts connections back from the streaming host, using
 * connection mode 3. Each accepted socket gets idle detection, 4-byte length framing, a heartbeat
 * handler and a PrimaryClientHandler wrapped around a new BackwardLinkedClient. The first socket
 * becomes the session's primary, and its login and reconnect events are relayed to the session.
 * Each later socket becomes a sub client that logs into a sub channel once connected. start binds
 * synchronously before calling the base start. close shuts the listening channel and both event
 * loop groups.
 */
package com.galbeza.nebulabox.streamingclient;

import com.galbeza.nebulabox.PlayerActivity;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.PooledByteBufAllocator;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.LengthFieldPrepender;
import io.netty.handler.timeout.IdleStateHandler;

import java.util.ArrayList;

public class StreamingServer extends BaseStreamingSession {
    public static int ServerPort = 37800;
    private EventLoopGroup bossGroup;
    private EventLoopGroup workerGroup;
    private ServerBootstrap bootstrap;
    private Channel bossChannel;
    /**
     * Lock for the double-checked creation of primary, so two sockets cannot both become primary.
     */
    private Object primaryCreateLocker = new Object();
    /**
     * Sub clients for the second and later sockets. They are only ever added here.
     */
    private ArrayList<BackwardLinkedClient> subClients = new ArrayList<>();

    public StreamingServer(PlayerActivity player, String orderId, String cl_userId) {
        this.player = player;
        this.orderId = orderId;
        this.cl_userId = cl_userId;
        // Mode 3 marks this server-side session. StreamingSession uses modes 1, 2 and 4.
        streamingConnectionMode = 3;
    }

    @Override
    public boolean start() {
        // One thread accepts connections and one thread serves all accepted sockets.
        bossGroup = new NioEventLoopGroup(1);
        workerGroup = new NioEventLoopGroup(1);
        try {
            bootstrap = new ServerBootstrap().group(bossGroup, workerGroup)
                    .channel(NioServerSocketChannel.class)
                    .option(ChannelOption.TCP_NODELAY, true)
                    .option(ChannelOption.ALLOCATOR, PooledByteBufAllocator.DEFAULT)
                    .option(ChannelOption.SO_BACKLOG, 128)
                    .childOption(ChannelOption.SO_KEEPALIVE, true)
                    .childHandler(new ChannelInitializer<SocketChannel>() {
                        @Override
                        public void initChannel(SocketChannel ch) throws java.lang.Exception {
                            ChannelPipeline pipeline = ch.pipeline();
                            // A reader-idle event fires after 37 seconds with no reads, and a
                            // writer-idle event after 4 seconds with no writes. The handlers added
                            // after it receive these events.
                            pipeline.addLast(new IdleStateHandler(37, 4, 0));
                            // Outgoing messages get a 4-byte length prefix. Incoming messages are
                            // split on a 4-byte length at offset 0, which is then stripped. For
                            // example, 00 00 00 06 followed by 6 bytes reaches the handler as
                            // those 6 bytes, starting with the type short.
                            pipeline.addLast("framing-enc", new LengthFieldPrepender(4));
                            pipeline.addLast("framing-dec", new LengthFieldBasedFrameDecoder(Integer.MAX_VALUE, 0, 4, 0, 4));
                            pipeline.addLast(new HeartbeatHandler());
                            BackwardLinkedClient linkedClient;
                            // The cheap check runs without the lock and is repeated under the lock
                            // before primary is created.
                            if (primary == null) {
                                synchronized (primaryCreateLocker) {
                                    if (primary == null) {
                                        linkedClient = new BackwardLinkedClient(StreamingServer.this, player);
                                        // Only the primary is given the order id and user id.
                                        linkedClient.setOrderIdWithUserId(orderId, cl_userId);
                                        // Primary is set before its listeners are attached, so any
                                        // socket initialised after this point takes the sub-client
                                        // path.
                                        primary = linkedClient;
                                        linkedClient.setOnConnectionSuccessfulListener((client) -> {
                                            Primary_ConnectionSuccessful(client);
                                        });
                                        linkedClient.setOnLoginSuccessfulListener((client, playId) -> {
                                            Primary_LoginSuccessful(playId);
                                        });
                                        // Each relay checks the session's own callback for null
                                        // when it runs, so callbacks can be set after start.
                                        primary.disconnected = () -> {
                                            if (disconnected != null) disconnected.run();
                                        };
                                        primary.reconnecting = (t) -> {
                                            if (reconnecting != null) reconnecting.run(t);
                                        };
                                        primary.reconnectionSuccess = () -> {
                                            if (reconnectionSuccess != null) reconnectionSuccess.run();
                                        };
                                        primary.reconnectionFailure = () -> {
                                            if (reconnectionFailure != null) reconnectionFailure.run();
                                        };
                                    } else {
                                        // Another socket became primary between the unlocked check
                                        // and taking the lock.
                                        linkedClient = new BackwardLinkedClient(StreamingServer.this, player);
                                        linkedClient.setOnConnectionSuccessfulListener((client) -> {
                                            SubClient2_ConnectionSuccessful(client);
                                        });
                                        subClients.add(linkedClient);
                                    }
                                }
                            } else {
                                linkedClient = new BackwardLinkedClient(StreamingServer.this, player);
                                linkedClient.setOnConnectionSuccessfulListener((client) -> {
                                    SubClient2_ConnectionSuccessful(client);
                                });
                                subClients.add(linkedClient);
                            }
                            // Added last, so it receives bodies that have already been stripped of
                            // their length prefix.
                            pipeline.addLast("ClientHandler", new PrimaryClientHandler(linkedClient));
                        }
                    });
            // Blocks until the bind finishes. A failed bind throws, is caught below, and start
            // returns false.
            bossChannel = bootstrap.bind(ServerPort).sync().channel();
            // The base start runs only after a successful bind.
            return super.start();
        } catch (java.lang.Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public Channel getChannel() {
        // There is no channel until the first connection arrives.
        if (primary == null)
            return null;
        return primary.getChannel();
    }

    private void Primary_ConnectionSuccessful(BaseClient client) {
        // Once the primary connection succeeds, it asks to play the game on its own channel.
        primary.requestPlayGame(client.getChannel());
    }

    private void Primary_LoginSuccessful(String playId) {
        this.playId = playId;
    }

    private void SubClient2_ConnectionSuccessful(BaseClient client) {
        // Sub connections log into a sub channel instead of requesting the game.
        client.sendRequestLoginSubChannel(client.getChannel());
    }

    @Override
    public void close() {
        // Base cleanup runs first; the listening channel closes before the event loop groups shut
        // down.
        super.close();
        if (bossChannel != null)
            bossChannel.close();
        if (workerGroup != null)
            workerGroup.shutdownGracefully();
        if (bossGroup != null)
            bossGroup.shutdownGracefully();
    }
}
