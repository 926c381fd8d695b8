// Stand-in for the HTTP side of the web host (www.boxcloud.example: andversion.json, shell pages) and of the centre
// server (www.streaming-centre.example: POST /api/getip). A stand-in, not the real servers: both names point at
// 127.0.0.1 through stubs/hosts, so one server on 127.0.0.1:80 answers for both; shell pages are placeholder pages.
package standin;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class HttpStandIn {
    public static final int PORT = 80;
    public final List<String> log = Collections.synchronizedList(new ArrayList<>());
    public int versionCode;
    private EventLoopGroup group;
    private Channel server;

    public HttpStandIn(int versionCode) {
        this.versionCode = versionCode;
    }

    public void start() throws Exception {
        group = new NioEventLoopGroup(1);
        server = new ServerBootstrap().group(group).channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        ch.pipeline().addLast(new HttpServerCodec(), new HttpObjectAggregator(10 * 1024 * 1024), new Handler());
                    }
                }).bind("127.0.0.1", PORT).sync().channel();
    }

    public void stop() {
        if (server != null) server.close().awaitUninterruptibly();
        if (group != null) group.shutdownGracefully().awaitUninterruptibly();
    }

    private class Handler extends SimpleChannelInboundHandler<FullHttpRequest> {
        @Override
        protected void channelRead0(ChannelHandlerContext ctx, FullHttpRequest req) {
            String line = req.method() + " " + req.uri() + " " + req.headers().get(HttpHeaderNames.HOST, "");
            log.add(line);
            System.out.println("[web] " + line);
            String path = new QueryStringDecoder(req.uri()).path();
            if (req.method().equals(HttpMethod.GET) && path.equals("/downloads/andversion.json")) {
                send(ctx, req, HttpResponseStatus.OK, "application/json", "{\"code\":0,\"versionCode\":" + versionCode
                        + ",\"versionName\":\"1." + (versionCode - 1) + "\",\"desc\":\""
                        + (versionCode > 1 ? "新版本（替身服务器）" : "已是最新版本（替身服务器）")
                        + "\",\"updateUrl\":\"http://www.boxcloud.example/downloads/app.apk\"}");
            } else if (req.method().equals(HttpMethod.POST) && path.equals("/api/getip")) {
                String address = ((InetSocketAddress) ctx.channel().remoteAddress()).getAddress().getHostAddress();
                send(ctx, req, HttpResponseStatus.OK, "application/json", "{\"address\":\"" + address + "\"}");
            } else if (req.method().equals(HttpMethod.GET)) {
                path = path.replace("&", "&amp;").replace("<", "&lt;");
                send(ctx, req, HttpResponseStatus.OK, "text/html; charset=utf-8",
                        "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + path + "</title></head>"
                        + "<body><h3>stand-in page</h3><p>" + path + "</p></body></html>");
            } else {
                send(ctx, req, HttpResponseStatus.NOT_FOUND, "text/plain; charset=utf-8", "not found: " + path);
            }
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            System.out.println("[web] error " + cause);
            ctx.close();
        }
    }

    private static void send(ChannelHandlerContext ctx, FullHttpRequest req, HttpResponseStatus status, String type, String body) {
        FullHttpResponse resp = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status,
                Unpooled.copiedBuffer(body, StandardCharsets.UTF_8));
        resp.headers().set(HttpHeaderNames.CONTENT_TYPE, type);
        HttpUtil.setContentLength(resp, resp.content().readableBytes());
        boolean keepAlive = HttpUtil.isKeepAlive(req);
        HttpUtil.setKeepAlive(resp, keepAlive);
        if (keepAlive) {
            ctx.writeAndFlush(resp);
        } else {
            ctx.writeAndFlush(resp).addListener(ChannelFutureListener.CLOSE);
        }
    }
}
