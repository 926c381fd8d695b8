// Stand-in for the worker PC (the remote machine that runs a game and streams it to the player). A test
// stand-in, not the real worker: it speaks the streaming protocol as the program's streamingclient/* and
// NetMessager write and read it, draws its own JPEG frames, sends silent AAC, and keeps saves in memory.
package standin;

import io.netty.bootstrap.Bootstrap;
import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.group.ChannelGroup;
import io.netty.channel.group.DefaultChannelGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.LengthFieldPrepender;
import io.netty.handler.codec.MessageToMessageDecoder;
import io.netty.handler.codec.MessageToMessageEncoder;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.handler.codec.http.multipart.DefaultHttpDataFactory;
import io.netty.handler.codec.http.multipart.FileUpload;
import io.netty.handler.codec.http.multipart.HttpPostRequestDecoder;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler;
import io.netty.util.AttributeKey;
import io.netty.util.concurrent.GlobalEventExecutor;
import io.netty.util.concurrent.ScheduledFuture;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import javax.imageio.ImageIO;

public class WorkerServer {
    static final int SECTION = 1400, W = 320, H = 180, FRAME_MS = 200;
    // ADTS header (AAC LC, 44.1 kHz, mono, 11 bytes, no CRC) + one silent single-channel raw block
    static final byte[] SILENT_AAC = {(byte) 0xFF, (byte) 0xF1, 0x50, 0x40, 0x01, 0x7F, (byte) 0xFC, 0x01, 0x40, 0x20, 0x07};
    static final String[] MOUSE_BUTTONS = {"mouseLeftDown", "mouseLeftUp", "mouseRightDown", "mouseRightUp", "mouseMiddleDown", "mouseMiddleUp"};
    static final AttributeKey<ScheduledFuture<?>> STREAM = AttributeKey.valueOf("standin.stream");
    static final AttributeKey<Boolean> PLAYER = AttributeKey.valueOf("standin.player");

    public final List<String> log = Collections.synchronizedList(new ArrayList<>());
    private final String deviceId;
    private final ChannelGroup links = new DefaultChannelGroup(GlobalEventExecutor.INSTANCE);
    private final Map<String, Object[]> saves = new ConcurrentHashMap<>(); // "user#game" -> {byte[] zip, Long lastModified}
    private final AtomicInteger frameIds = new AtomicInteger(1), playIds = new AtomicInteger(1);
    private EventLoopGroup group;
    private Channel wsServer, tcpServer, httpServer;
    private String padJson;
    private volatile String lastInput = "-";
    private volatile int recorderState = 3;

    public WorkerServer(String deviceId) {
        this.deviceId = deviceId;
    }

    public void start() throws Exception {
        System.setProperty("java.awt.headless", "true");
        padJson = new String(Files.readAllBytes(Paths.get(System.getProperty("standin.gamepad", "stubs/servers/gamepad.json"))), StandardCharsets.UTF_8);
        group = new NioEventLoopGroup(2);
        wsServer = bind(new ChannelInitializer<SocketChannel>() {
            @Override
            protected void initChannel(SocketChannel ch) {
                ch.pipeline().addLast(new HttpServerCodec(), new HttpObjectAggregator(65536),
                        new WebSocketServerProtocolHandler("/websocket", null, true),
                        new MessageToMessageDecoder<BinaryWebSocketFrame>() {
                            @Override
                            protected void decode(ChannelHandlerContext ctx, BinaryWebSocketFrame f, List<Object> out) {
                                out.add(f.content().retain());
                            }
                        },
                        new MessageToMessageEncoder<ByteBuf>() {
                            @Override
                            protected void encode(ChannelHandlerContext ctx, ByteBuf b, List<Object> out) {
                                out.add(new BinaryWebSocketFrame(b.retain()));
                            }
                        },
                        new Link());
            }
        });
        tcpServer = bind(tcpInit());
        httpServer = bind(new ChannelInitializer<SocketChannel>() {
            @Override
            protected void initChannel(SocketChannel ch) {
                ch.pipeline().addLast(new HttpServerCodec(), new HttpObjectAggregator(64 << 20), new SaveService());
            }
        });
        say("worker " + deviceId + " ws=" + wsPort() + " tcp=" + tcpPort() + " http=" + httpPort());
    }

    private Channel bind(ChannelHandler init) throws InterruptedException {
        return new ServerBootstrap().group(group).channel(NioServerSocketChannel.class)
                .childHandler(init).bind("127.0.0.1", 0).sync().channel();
    }

    private ChannelInitializer<SocketChannel> tcpInit() {
        return new ChannelInitializer<SocketChannel>() {
            @Override
            protected void initChannel(SocketChannel ch) {
                ch.pipeline().addLast(new LengthFieldPrepender(4),
                        new LengthFieldBasedFrameDecoder(Integer.MAX_VALUE, 0, 4, 0, 4), new Link());
            }
        };
    }

    public int wsPort() { return ((InetSocketAddress) wsServer.localAddress()).getPort(); }

    public int tcpPort() { return ((InetSocketAddress) tcpServer.localAddress()).getPort(); }

    public int httpPort() { return ((InetSocketAddress) httpServer.localAddress()).getPort(); }

    public String deviceId() { return deviceId; }

    /** PleaseConnectPlayer: connects out to host:port or [v6]:port with the 4-byte length framing. */
    public void connectBack(String hostPort) {
        int i = hostPort.lastIndexOf(':');
        String host = hostPort.substring(0, i).replace("[", "").replace("]", "");
        int port = Integer.parseInt(hostPort.substring(i + 1));
        say("connectBack " + host + " " + port);
        new Bootstrap().group(group).channel(NioSocketChannel.class).handler(tcpInit()).connect(host, port)
                .addListener((ChannelFutureListener) f -> {
                    if (!f.isSuccess()) say("connectBack failed: " + f.cause());
                });
    }

    /** Sends 220 (kicked, with a reason) on every link that made a play request. */
    public void kick() {
        for (Channel ch : links) {
            if (ch.hasAttr(PLAYER)) {
                ch.writeAndFlush(msg(220).writeBytes("测试踢出".getBytes(StandardCharsets.UTF_8)));
            }
        }
        say("kick sent");
    }

    public void dropLinks() {
        links.close().awaitUninterruptibly();
        say("links dropped");
    }

    public void stop() {
        dropLinks();
        for (Channel ch : new Channel[]{wsServer, tcpServer, httpServer}) {
            if (ch != null) ch.close().awaitUninterruptibly();
        }
        if (group != null) group.shutdownGracefully(0, 1, TimeUnit.SECONDS).awaitUninterruptibly();
    }

    static ByteBuf msg(int cmd) {
        return Unpooled.buffer().writeShort(cmd);
    }

    private void say(String s) {
        System.out.println("[worker] " + s);
    }

    private void received(String line) {
        lastInput = line;
        String s = "[worker] " + line;
        log.add(s);
        System.out.println(s);
    }

    static String str(ByteBuf b) {
        return b.readCharSequence(b.readableBytes(), StandardCharsets.UTF_8).toString();
    }

    static String fields(String s, String... names) {
        String[] v = s.split("#", -1);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < v.length; i++) {
            sb.append(i > 0 ? " " : "").append(i < names.length ? names[i] : "f" + i).append('=').append(v[i]);
        }
        return sb.toString();
    }

    static String triples(ByteBuf b) {
        StringBuilder sb = new StringBuilder();
        while (b.readableBytes() >= 12) {
            sb.append(" (").append(b.readInt()).append(',').append(b.readInt()).append(',').append(b.readInt()).append(')');
        }
        return sb.toString();
    }

    static String decode(short cmd, ByteBuf b) {
        switch (cmd) {
            case 2:
                return "play flag=" + b.readByte() + " mbps=" + b.readUnsignedByte() + " channels=" + b.readShort()
                        + " long=" + b.readLong() + " " + fields(str(b), "orderId", "userId", "deviceId", "nickName");
            case 3: return "subLogin " + fields(str(b), "playId", "rest");
            case -1: return "transitLogin kind=" + b.readShort() + " " + fields(str(b), "orderId", "ticket", "jointId");
            case 201:
            case 202: {
                StringBuilder sb = new StringBuilder(cmd == 201 ? "keyDown" : "keyUp").append(" key=").append(b.readUnsignedByte()).append(" dikeys=");
                while (b.isReadable()) sb.append(b.readUnsignedByte()).append(b.isReadable() ? "," : "");
                return sb.toString();
            }
            case 200: return "pad entries(index,state,0):" + triples(b);
            case 198: return "joystick entries(index,state,0):" + triples(b);
            case 199: return "mouse entries(index,value,0):" + triples(b);
            case 210: return "mousePos x=" + b.readShort() + " y=" + b.readShort() + " state=" + b.readByte() + " wheel=" + b.readByte();
            case 211: case 212: case 213: case 214: case 215: case 216:
                return MOUSE_BUTTONS[cmd - 211] + " x=" + b.readShort() + " y=" + b.readShort();
            case 217: return "wheel x=" + b.readShort() + " y=" + b.readShort() + " z=" + b.readInt();
            case 220: return "mouseOffset dx=" + b.readShort() + " dy=" + b.readShort() + " click=" + b.readShort();
            case 230: return "text text=" + str(b);
            case 240: return "controllerPad";
            case 241: return "controllerGamepad name=" + str(b);
            case 11: return "command cmd=" + str(b);
            case 18: return "pause";
            case 19: return "resume";
            case 20: return "close";
            case 60: return "bitrate mbps=" + b.readUnsignedByte() + " fps=" + b.readUnsignedByte();
            case 61: return "mouseMode mode=" + b.readByte();
            case 300: return "startRecording";
            case 301: return "stopRecording";
            default: return "unknown bytes=" + ByteBufUtil.hexDump(b);
        }
    }

    /** One streaming link (WebSocket, accepted TCP, transit or backward): the same messages on all of them. */
    class Link extends SimpleChannelInboundHandler<ByteBuf> {
        @Override
        public void channelActive(ChannelHandlerContext ctx) throws Exception {
            links.add(ctx.channel());
            super.channelActive(ctx);
        }

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, ByteBuf b) {
            short cmd = b.readShort();
            if (cmd == 0x7FFF) {
                ctx.writeAndFlush(msg(0x7FFF));
                return;
            }
            received(cmd + " " + decode(cmd, b));
            if (cmd == 2) {
                startPlay(ctx.channel());
            } else if (cmd == -1) {
                ctx.writeAndFlush(msg(-10));
            } else if (cmd == 300 || cmd == 301) {
                recorderState = cmd == 300 ? 0 : 2;
                ctx.writeAndFlush(msg(361).writeInt(recorderState));
            }
        }
    }

    private void startPlay(Channel ch) {
        String playId = deviceId + "-" + playIds.getAndIncrement();
        ch.attr(PLAYER).set(true);
        ch.write(msg(6).writeBoolean(false).writeByte(0).writeBytes(playId.getBytes(StandardCharsets.UTF_8)));
        ch.write(msg(50).writeShort(SECTION));
        ch.write(msg(49).writeShort(W).writeShort(H).writeByte(0));
        ch.write(msg(11).writeBoolean(false).writeInt(1000 / FRAME_MS));
        ch.write(msg(12).writeInt(1).writeBytes("aac".getBytes(StandardCharsets.UTF_8)));
        ch.write(msg(20).writeBytes(padJson.getBytes(StandardCharsets.UTF_8)));
        ch.writeAndFlush(msg(360));
        say("play " + playId + " started on " + ch.remoteAddress());
        ScheduledFuture<?> f = ch.eventLoop().scheduleAtFixedRate(() -> sendFrame(ch), FRAME_MS, FRAME_MS, TimeUnit.MILLISECONDS);
        ScheduledFuture<?> old = ch.attr(STREAM).getAndSet(f);
        if (old != null) old.cancel(false);
        ch.closeFuture().addListener(x -> f.cancel(false));
    }

    /** 105 fragments: int frame id, short total, short index, at most SECTION bytes of JPEG; then one 110 AAC frame. */
    private void sendFrame(Channel ch) {
        int id = frameIds.getAndIncrement();
        byte[] jpg = drawFrame(id);
        int total = (jpg.length + SECTION - 1) / SECTION;
        for (int i = 0; i < total; i++) {
            int off = i * SECTION;
            ch.write(msg(105).writeInt(id).writeShort(total).writeShort(i).writeBytes(jpg, off, Math.min(SECTION, jpg.length - off)));
        }
        ch.writeAndFlush(msg(110).writeBytes(SILENT_AAC));
    }

    private byte[] drawFrame(int id) {
        BufferedImage img = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(24, 48, 96));
        g.fillRect(0, 0, W, H);
        g.setColor(new Color(240, 160, 40));
        g.fillRect((id * 8) % W, H - 16, 16, 16);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 28));
        g.drawString("frame " + id, 12, 44);
        g.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 11));
        String in = lastInput;
        for (int i = 0, y = 72; i < in.length() && y < H - 20; i += 44, y += 14) {
            g.drawString(in.substring(i, Math.min(in.length(), i + 44)), 12, y);
        }
        g.drawString("worker stand-in " + deviceId, 12, H - 22);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "jpg", out);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return out.toByteArray();
    }

    /** The worker's HTTP save service (the port the centre announces as httpSrvPort). */
    class SaveService extends SimpleChannelInboundHandler<FullHttpRequest> {
        @Override
        protected void channelRead0(ChannelHandlerContext ctx, FullHttpRequest req) throws Exception {
            QueryStringDecoder q = new QueryStringDecoder(req.uri());
            String path = q.path();
            received("http " + req.method() + " " + path + " " + q.parameters());
            if (path.equals("/playersavelast")) {
                Object[] s = saves.get(param(q, "userId") + "#" + param(q, "game"));
                reply(ctx, "application/json", ("{\"code\":0,\"result\":" + (s == null ? 0L : s[1]) + "}").getBytes(StandardCharsets.UTF_8), null);
            } else if (path.equals("/uploadplayersave")) {
                HttpPostRequestDecoder d = new HttpPostRequestDecoder(new DefaultHttpDataFactory(false), req);
                byte[] data = ((FileUpload) d.getBodyHttpData("file")).get();
                d.destroy();
                long lastModified = Long.parseLong(param(q, "lastmodified"));
                saves.put(param(q, "userId") + "#" + param(q, "game"), new Object[]{data, lastModified});
                say("save stored: " + data.length + " bytes, lastmodified=" + lastModified);
                reply(ctx, "application/json", "{\"code\":0,\"msg\":\"ok\"}".getBytes(StandardCharsets.UTF_8), null);
            } else if (path.equals("/playersave")) {
                String user = param(q, "userid"), game = param(q, "game");
                Object[] s = saves.get(user + "#" + game);
                if (s == null) {
                    reply(ctx, "application/json", "{\"msg\":\"没有存档\"}".getBytes(StandardCharsets.UTF_8), null);
                } else {
                    String name = URLEncoder.encode("sav_" + user + "_" + game + ".zip", "UTF-8");
                    reply(ctx, "application/zip", (byte[]) s[0], "attachment; filename=\"" + name + "\"; lastmodified=" + s[1]);
                }
            } else {
                FullHttpResponse r = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.NOT_FOUND);
                r.headers().set(HttpHeaderNames.CONTENT_LENGTH, 0).set(HttpHeaderNames.CONNECTION, "close");
                ctx.writeAndFlush(r).addListener(ChannelFutureListener.CLOSE);
            }
        }
    }

    static String param(QueryStringDecoder q, String name) {
        List<String> v = q.parameters().get(name);
        return v == null ? "" : v.get(0);
    }

    static void reply(ChannelHandlerContext ctx, String type, byte[] body, String disposition) {
        FullHttpResponse r = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK, Unpooled.wrappedBuffer(body));
        r.headers().set(HttpHeaderNames.CONTENT_TYPE, type).set(HttpHeaderNames.CONTENT_LENGTH, body.length)
                .set(HttpHeaderNames.CONNECTION, "close");
        if (disposition != null) r.headers().set(HttpHeaderNames.CONTENT_DISPOSITION, disposition);
        ctx.writeAndFlush(r).addListener(ChannelFutureListener.CLOSE);
    }
}
