// Stand-in for the centre server (www.streaming-centre.example, WebSocket on port 8007 at /websocket, binary
// frames). It is a stand-in, not the real server: it speaks the protocol as the program's nboxclient writes and
// reads it (a short command, then the fields), answers from what it receives, and names the worker stand-in.
package standin;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.group.ChannelGroup;
import io.netty.channel.group.DefaultChannelGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler;
import io.netty.handler.codec.http.websocketx.extensions.compression.WebSocketServerCompressionHandler;
import io.netty.util.concurrent.GlobalEventExecutor;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CentreServer {
    public static final int PORT = 8007;
    private static final Pattern JSON_FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([^,}\\s]*))");

    public final List<String> log = Collections.synchronizedList(new ArrayList<>());
    public final WorkerServer worker;
    public final long accountId;
    public final String accountPassword;
    public boolean versionTooLow, runFail, transferNotFound, refuseDirect, backConnFail;

    private final Map<String, Long> quickIds = new ConcurrentHashMap<>();
    private final ChannelGroup clients = new DefaultChannelGroup(GlobalEventExecutor.INSTANCE);
    private final Random random = new Random();
    private EventLoopGroup group;
    private Channel server;

    public CentreServer(WorkerServer worker, long accountId, String accountPassword) {
        this.worker = worker;
        this.accountId = accountId;
        this.accountPassword = accountPassword;
    }

    public void start() throws Exception {
        group = new NioEventLoopGroup(1);
        server = new ServerBootstrap().group(group).channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        ch.pipeline().addLast(new HttpServerCodec(), new HttpObjectAggregator(65536),
                                new WebSocketServerCompressionHandler(0),
                                new WebSocketServerProtocolHandler("/websocket", null, true, 5 * 1024 * 1024),
                                new Handler());
                    }
                }).bind("127.0.0.1", PORT).sync().channel();
    }

    public void stop() {
        clients.close().awaitUninterruptibly();
        if (server != null) server.close().awaitUninterruptibly();
        if (group != null) group.shutdownGracefully().awaitUninterruptibly();
    }

    /** Pushes a message (short cmd, then the UTF-8 body) to every connected program. */
    public void sendToAll(int cmd, String body) {
        ByteBuf b = Unpooled.buffer();
        b.writeShort(cmd);
        b.writeCharSequence(body, StandardCharsets.UTF_8);
        System.out.println("[centre] -> " + cmd + " " + body);
        clients.writeAndFlush(new BinaryWebSocketFrame(b));
    }

    private void received(String line) {
        log.add(line);
        System.out.println("[centre] " + line);
    }

    private static void reply(ChannelHandlerContext ctx, ByteBuf b, String shown) {
        System.out.println("[centre] -> " + shown);
        ctx.writeAndFlush(new BinaryWebSocketFrame(b));
    }

    private static void replyText(ChannelHandlerContext ctx, int cmd, String body) {
        ByteBuf b = Unpooled.buffer();
        b.writeShort(cmd);
        b.writeCharSequence(body, StandardCharsets.UTF_8);
        reply(ctx, b, cmd + " " + body);
    }

    private static void replyShort(ChannelHandlerContext ctx, int cmd, int value) {
        reply(ctx, Unpooled.buffer().writeShort(cmd).writeShort(value), cmd + " " + value);
    }

    /** An endpoint nothing listens on: a loopback port just bound and closed. */
    private static String refusingEndPoint() throws Exception {
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            return "127.0.0.1:" + s.getLocalPort();
        }
    }

    static String md5(String s) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
            sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private static Map<String, String> parseJson(String json) {
        Map<String, String> m = new HashMap<>();
        Matcher mt = JSON_FIELD.matcher(json);
        while (mt.find()) {
            String v = mt.group(2) != null ? mt.group(2).replaceAll("\\\\(.)", "$1") : mt.group(3);
            m.put(mt.group(1), v);
        }
        return m;
    }

    private class Handler extends SimpleChannelInboundHandler<BinaryWebSocketFrame> {
        @Override
        public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
            if (evt instanceof WebSocketServerProtocolHandler.HandshakeComplete) {
                clients.add(ctx.channel());
                System.out.println("[centre] connected " + ctx.channel().remoteAddress());
            }
            super.userEventTriggered(ctx, evt);
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) throws Exception {
            System.out.println("[centre] disconnected " + ctx.channel().remoteAddress());
            super.channelInactive(ctx);
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            System.out.println("[centre] error " + cause);
            ctx.close();
        }

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, BinaryWebSocketFrame frame) throws Exception {
            ByteBuf b = frame.content();
            int cmd = b.readShort();
            switch (cmd) {
                case 23808: { // quick login: short 1, JSON {id, password, localAddress, deviceId, checkCode}
                    short ver = b.readShort();
                    Map<String, String> j = parseJson(rest(b));
                    String id = j.get("id"), deviceId = j.get("deviceId");
                    boolean codeOk = md5(id + j.get("password") + deviceId + j.get("localAddress") + "CHECK_CODE_SALT")
                            .equals(j.get("checkCode"));
                    received(cmd + " v" + ver + " id=" + id + " password=" + j.get("password") + " localAddress="
                            + j.get("localAddress") + " deviceId=" + deviceId + " checkCode=" + (codeOk ? "ok" : "bad"));
                    long given = id == null ? 0 : Long.parseLong(id);
                    long quickId = quickIds.computeIfAbsent(String.valueOf(deviceId),
                            k -> given != 0 ? given : 100000000L + random.nextInt(900000000));
                    reply(ctx, Unpooled.buffer().writeShort(2).writeLong(quickId), "2 " + quickId);
                    break;
                }
                case 0: { // member login: short 1, userId#deviceId#ticket
                    short ver = b.readShort();
                    String body = rest(b);
                    received(cmd + " v" + ver + " " + body);
                    String[] p = body.split("#", -1);
                    if (versionTooLow) {
                        replyShort(ctx, 1, 1);
                    } else if (p[0].isEmpty() || p.length < 3 || p[2].isEmpty()) {
                        replyShort(ctx, 1, 2);
                    } else {
                        replyText(ctx, 0, UUID.randomUUID().toString().replace("-", ""));
                    }
                    break;
                }
                case 30:
                    received(cmd + " logout");
                    break;
                case 221: { // remote connect: long id, password#nonce
                    long id = b.readLong();
                    String body = rest(b);
                    received(cmd + " " + id + " " + body);
                    String password = body.split("#", -1)[0];
                    if (id != accountId) {
                        replyShort(ctx, 4, -3);
                    } else if (!password.equals(accountPassword)) {
                        replyShort(ctx, 4, -1);
                    } else if (runFail) {
                        ByteBuf r = Unpooled.buffer().writeShort(12).writeShort(1);
                        String msg = "远程电脑启动串流服务失败";
                        r.writeCharSequence(msg, StandardCharsets.UTF_8);
                        reply(ctx, r, "12 1 " + msg);
                    } else {
                        String order = UUID.randomUUID().toString().replace("-", "");
                        String wan = refuseDirect ? refusingEndPoint() : "127.0.0.1:" + worker.wsPort();
                        String lan = refuseDirect ? refusingEndPoint() : "127.0.0.1:" + worker.wsPort();
                        replyText(ctx, 13, worker.deviceId() + "#" + id + "#" + wan + "#" + order + "#" + lan
                                + "#127.0.0.1#" + worker.httpPort());
                    }
                    break;
                }
                case 102: { // workerDeviceId#orderId#command#desc
                    String body = rest(b);
                    received(cmd + " " + body);
                    String[] p = body.split("#", 4);
                    if (p.length == 4 && p[2].equals("PleaseConnectPlayer")) {
                        if (backConnFail) {
                            replyText(ctx, 101, "centre#backConnFail");
                        } else {
                            worker.connectBack(p[3]);
                        }
                    }
                    break;
                }
                case 100: // Player.<service>#data
                    received(cmd + " " + rest(b));
                    break;
                case 12: { // workerDeviceId#orderId: both direct routes failed
                    received(cmd + " " + rest(b));
                    if (transferNotFound) {
                        replyText(ctx, 101, "centre#TransferNotFound");
                    } else {
                        replyText(ctx, 101, "centre#WorkerReadyPassTransfer#127.0.0.1:" + worker.tcpPort() + "#"
                                + UUID.randomUUID() + "#" + UUID.randomUUID());
                    }
                    break;
                }
                case 32767:
                    received(cmd + " heartbeat");
                    ctx.writeAndFlush(new BinaryWebSocketFrame(Unpooled.buffer().writeShort(32767)));
                    break;
                default:
                    received(cmd + " (unknown, " + b.readableBytes() + " more bytes)");
            }
        }
    }

    private static String rest(ByteBuf b) {
        return b.readCharSequence(b.readableBytes(), StandardCharsets.UTF_8).toString();
    }
}
