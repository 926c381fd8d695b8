/*
 * Tests the client's link to the centre under Robolectric, against StandIns servers started fresh
 * for each test. feed() builds a binary frame from a command and typed fields and pushes it into
 * the live pipeline. The test then polls with waitFor until the activity shows the effect: a page
 * script, a dialog, stored preferences or a started activity. The other tests check
 * WebSocketBaseHandler, both heartbeat handlers and IPEndPoint.parse on their own, using
 * EmbeddedChannel or plain calls.
 */
package com.galbeza.nebulabox.nboxclient;

import android.content.Intent;
import android.os.Looper;

import com.galbeza.nebulabox.IPEndPoint;
import com.galbeza.nebulabox.MainActivity;
import com.galbeza.nebulabox.PlayerActivity;
import com.galbeza.nebulabox.nettyutil.WebSocketBaseHandler;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.DefaultHttpHeaders;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshakerFactory;
import io.netty.handler.codec.http.websocketx.WebSocketVersion;
import io.netty.handler.timeout.IdleStateEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.URI;
import java.nio.charset.StandardCharsets;

import standin.StandIns;

import static com.galbeza.nebulabox.PlayRoutesTest.dialogMessage;
import static com.galbeza.nebulabox.PlayRoutesTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The centre link's rules: ClientHandler's dispatch, the heartbeat handlers, IPEndPoint.parse. */
@RunWith(RobolectricTestRunner.class)
public class CentreClientTest {
    /**
     * Dialog text that every transfer-failure message in these tests is expected to show; it is
     * compared against dialogMessage().
     */
    private static final String CONN_FAIL = "您的串流服务端口可能未被允许通过防火墙，或者您的IP无法从外网访问";
    private StandIns s;
    private MainActivity main;
    private ActivityController<PlayerActivity> player;

    @After
    public void tearDown() {
        if (player != null) player.pause().stop().destroy();
        if (main != null) main.getClient().close();
        if (s != null) s.stop();
    }

    private void startMain() throws Exception {
        s = StandIns.start();
        // commit() writes synchronously, so the flag is stored before MainActivity is built on the
        // next line.
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit()
                .putBoolean("agreeServiceWithPrivacy", true).commit();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("quick login answered", () -> main.getSharedPreferences("quickAccount", 0).getLong("id", 0) != 0);
    }

    /** Hands a frame to the live centre link as the WebSocket layer does: on to the heartbeat and client handlers. */
    private void feed(int cmd, Object... fields) {
        // Layout is a two-byte command, then each field by its Java type: Short as 2 bytes, Long
        // as 8, anything else cast to String and written as raw UTF-8 with no length. For example,
        // feed(12, (short) 7, "x") gives 000c 0007 78. A string therefore ends the frame, and an
        // Integer field throws ClassCastException.
        ByteBuf b = Unpooled.buffer().writeShort(cmd);
        for (Object f : fields) {
            if (f instanceof Short) b.writeShort((Short) f);
            else if (f instanceof Long) b.writeLong((Long) f);
            else b.writeCharSequence((String) f, StandardCharsets.UTF_8);
        }
        // fireChannelRead on this context passes the frame to the handlers after wsBaseHandler, so
        // the handshake handler itself is skipped.
        main.getClient().getChannel().pipeline().context("wsBaseHandler").fireChannelRead(new BinaryWebSocketFrame(b));
    }

    private String lastScript() {
        return shadowOf((android.webkit.WebView) main.getWebView().getView()).getLastEvaluatedJavascript();
    }

    @Test
    public void loginAndRemoteAnswersReachTheActivity() throws Exception {
        startMain();
        Client c = main.getClient();
        // Command 0 carries the ticket; it must move the client to login state 2 and call
        // onShellLoginResult(true) on the page.
        feed(0, "tkt-9");
        waitFor("login success", () -> "onShellLoginResult(true)".equals(lastScript()));
        assertEquals("tkt-9", c.getTicket());
        assertEquals(2, c.getLoginState());

        feed(1, (short) 2); // a failure other than "version too low": state only, no dialog
        waitFor("login failure", () -> c.getLoginState() == -1);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Command 2 carries an 8-byte quick-account id, which ends up in the quickAccount
        // preferences.
        feed(2, 4242L);
        waitFor("quick id stored", () -> main.getSharedPreferences("quickAccount", 0).getLong("id", 0) == 4242L);

        feed(4, (short) -2);
        waitFor("password dialog", () -> "账号或密码错误！".equals(dialogMessage()));

        // The expected script shows the message's quotes escaped as \" inside the JavaScript
        // string argument.
        feed(12, (short) 7, "启动\"失败\"");
        waitFor("run failure to the page", () -> "onRunWorkerFail(7,\"启动\\\"失败\\\"\")".equals(lastScript()));

        String ep = "127.0.0.1:" + s.worker.wsPort();
        // The payload is '#'-separated. The assertions map field 0 to workerDeviceId, 1 to
        // gameName, 3 to orderId, 5 to console and 6 to httpSrvPort, while serverPort comes from
        // the port of the endpoint field.
        feed(13, "dev#qid#" + ep + "#ord#" + ep + "#priv#4567");
        // A one-element array lets the lambda keep the intent it polled, since a lambda cannot
        // assign a local variable.
        Intent[] got = new Intent[1];
        waitFor("player", () -> (got[0] = shadowOf(main).getNextStartedActivity()) != null);
        Intent i = got[0];
        assertEquals(PlayerActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("ord", i.getStringExtra("orderId"));
        assertEquals("dev", i.getStringExtra("workerDeviceId"));
        assertEquals("qid", i.getStringExtra("gameName"));
        assertEquals("priv", i.getStringExtra("console"));
        assertEquals(4567, i.getIntExtra("httpSrvPort", 0));
        assertEquals(s.worker.wsPort(), i.getIntExtra("serverPort", 0));
    }

    @Test
    public void transferMessagesFromTheCentre() throws Exception {
        startMain();
        // with a player open, a ready transfer is the player's sub channel: no second player starts
        player = Robolectric.buildActivity(PlayerActivity.class, new Intent()).setup();
        feed(101, "centre#WorkerReadyPassTransfer#127.0.0.1:1#p#w");
        // Two messages use the '#' form and one the JSON form; each must raise the same dialog,
        // which is dismissed before the next message is fed.
        for (String msg : new String[]{"centre#UnsetTransfers", "centre#StartTransferFail", "{\"Command\":\"TransferNotFound\"}"}) {
            feed(101, msg);
            waitFor(msg, () -> CONN_FAIL.equals(dialogMessage()));
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
        }
        // Checks that the ready transfer fed earlier did not start a second PlayerActivity.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void nodeMessagesItCannotUseLeaveTheLinkUp() throws Exception {
        startMain();
        Channel link = main.getClient().getChannel();
        feed(101, "[\"UnsetTransfers\"]"); // JSON, but not an object
        feed(101, "{\"Command\":\"WorkerReadyPassTransfer\"}"); // JSON form: no endpoint or socket ids
        // Frames are handled in order, so seeing this valid message's dialog shows the two
        // unusable ones before it were consumed without stopping the link.
        feed(101, "centre#UnsetTransfers");
        waitFor("the next message", () -> CONN_FAIL.equals(dialogMessage()));
        assertTrue(link.isActive());
    }

    @Test
    public void aRefusedUpgradeClosesTheLink() {
        EmbeddedChannel ch = new EmbeddedChannel(new WebSocketBaseHandler(WebSocketClientHandshakerFactory.newHandshaker(
                URI.create("ws://127.0.0.1:8007/websocket"), WebSocketVersion.V13, null, true, new DefaultHttpHeaders())));
        // A 404 in place of the 101 upgrade response must make WebSocketBaseHandler close the
        // channel.
        ch.writeInbound(new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.NOT_FOUND));
        assertFalse(ch.isOpen());
    }

    @Test
    public void heartbeatHandlersDropHeartbeatsAndPassTheRest() {
        // The nboxclient handler takes a constructor argument (null here) and the streamingclient
        // one takes none; both must follow the same rules.
        for (ChannelHandler h : new ChannelHandler[]{new HeartbeatHandler(null),
                new com.galbeza.nebulabox.streamingclient.HeartbeatHandler()}) {
            EmbeddedChannel ch = new EmbeddedChannel(h);
            ByteBuf beat = Unpooled.buffer().writeShort(0x7FFF);
            BinaryWebSocketFrame beatFrame = new BinaryWebSocketFrame(Unpooled.buffer().writeShort(0x7FFF));
            // writeInbound returns false when nothing reaches the end of the pipeline. The
            // heartbeat value 0x7FFF is dropped both as a raw buffer and inside a frame, and
            // refCnt 0 shows each was released.
            assertFalse(ch.writeInbound(beat, beatFrame));
            assertEquals(0, beat.refCnt());
            assertEquals(0, beatFrame.refCnt());
            ByteBuf other = Unpooled.buffer().writeShort(0x7FFE);
            BinaryWebSocketFrame otherFrame = new BinaryWebSocketFrame(Unpooled.buffer().writeShort(13));
            // Non-heartbeat messages pass through as the very same objects, whether raw (0x7FFE)
            // or framed.
            assertTrue(ch.writeInbound(other, otherFrame));
            assertSame(other, ch.readInbound());
            assertSame(otherFrame, ch.readInbound());
            // an idle writer sends a heartbeat
            ch.pipeline().fireUserEventTriggered(IdleStateEvent.WRITER_IDLE_STATE_EVENT);
            assertEquals(0x7FFF, ((ByteBuf) ch.readOutbound()).readShort());
            ch.finishAndReleaseAll();
        }
    }

    @Test
    public void ipEndPointParsesItsForms() {
        // Cases: IPv4, bracketed IPv6 (brackets stripped), unbracketed IPv4-mapped IPv6 where the
        // port follows the last colon, and a host name; the input string is the assertion message.
        String[][] cases = {{"127.0.0.1:8007", "127.0.0.1", "8007"}, {"[::1]:37801", "::1", "37801"},
                {"::ffff:127.0.0.1:32980", "::ffff:127.0.0.1", "32980"},
                {"www.streaming-centre.example:80", "www.streaming-centre.example", "80"}};
        for (String[] c : cases) {
            IPEndPoint ep = IPEndPoint.parse(c[0]);
            assertEquals(c[0], c[1], ep.address);
            assertEquals(c[0], Integer.parseInt(c[2]), ep.port);
        }
    }
}
