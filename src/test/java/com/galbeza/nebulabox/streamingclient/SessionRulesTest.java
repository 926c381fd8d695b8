/*
 * Tests the streaming session's wire format and its frame handling under Robolectric. For the
 * message tests, an unstarted StreamingSession has its primary channel replaced by an
 * EmbeddedChannel. What the session and NetMessager write is then read back as hex, short command
 * first. Other tests register ShadowMediaCodec decoders that record what reaches them. They feed
 * frame sections through combineRawFrame into a running PlayerActivity, drive JpegRenderer into a
 * JpegImageView, and let reconnects to a dead port fail. The local waitFor idles the main looper
 * while polling, so posted UI work runs.
 */
package com.galbeza.nebulabox.streamingclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.galbeza.nebulabox.JpegRenderer;
import com.galbeza.nebulabox.NetMessager;
import com.galbeza.nebulabox.PlayerActivity;
import com.galbeza.nebulabox.R;
import com.galbeza.nebulabox.Settings;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jpegkit.Jpeg;
import jpegkit.JpegImageView;

@RunWith(RobolectricTestRunner.class)
public class SessionRulesTest {
    // a session made as PlayerActivity makes it (not started); its channel is the sink the tests read
    private final StreamingSession session = new StreamingSession(null, true, "127.0.0.1", 1, "o1", "u1");
    /**
     * JUnit creates a new instance for each test, so every test gets a fresh session and channel;
     * field initialisers run before the instance block below.
     */
    private final EmbeddedChannel ch = new EmbeddedChannel();
    private ActivityController<PlayerActivity> player;

    {
        // Writes now go to the embedded channel rather than a socket, and the session is never
        // started.
        session.primary.channel = ch;
    }

    @After
    public void tearDown() {
        if (player != null) player.pause().stop().destroy();
    }

    private NetMessager messager() {
        // The handler is on the main looper, so delayed sends such as sendKeyCode's release run
        // only when that looper is idled.
        NetMessager nm = new NetMessager(new Handler(Looper.getMainLooper()));
        nm.setNetClient(session);
        return nm;
    }

    /** Hex of each message flushed so far (short command first, big-endian fields). */
    private List<String> sent() {
        // EmbeddedChannel keeps writes until flush. Each buffer is dumped, then released in the
        // loop's update step, until readOutbound returns null.
        ch.flush();
        List<String> out = new ArrayList<>();
        for (ByteBuf b; (b = ch.readOutbound()) != null; b.release()) out.add(ByteBufUtil.hexDump(b));
        return out;
    }

    @Test
    public void keyMessagesCarryTheVirtualKeyAndItsDirectInputKey() {
        NetMessager nm = messager();
        nm.sendKeyPress((byte) 38).flush();   // VK up -> DIK 0xC8
        nm.sendKeyRelease((byte) 65).flush(); // VK A -> DIK 0x1E
        nm.sendKeyPress((byte) 0xFF).flush(); // no DirectInput key: no modifier byte, empty 200
        // Each key gives two messages. First 00c9 (press) or 00ca (release) with the virtual-key
        // byte and DirectInput byte, e.g. 00c9 26 c8 for VK 38. Then 00c8 with three ints:
        // DirectInput key, 0x80 when down or 0 when up, and 0.
        assertEquals(Arrays.asList(
                "00c926c8", "00c8" + "000000c8" + "00000080" + "00000000",
                "00ca411e", "00c8" + "0000001e" + "00000000" + "00000000",
                "00c9ff", "00c8"), sent());
        nm.sendKeyCode((byte) 13); // down now, up 90 ms later
        assertEquals(Arrays.asList("00c90d1c", "00c8" + "0000001c" + "00000080" + "00000000"), sent());
        // 100 ms passes the 90 ms delay, so the release is sent only now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(Arrays.asList("00ca0d1c", "00c8" + "0000001c" + "00000000" + "00000000"), sent());
    }

    @Test
    public void padAndMouseMessages() {
        NetMessager nm = messager();
        nm.sendJoystickButton2(KeyEvent.KEYCODE_BUTTON_A, 128);
        nm.sendJoystickButton2(KeyEvent.KEYCODE_DPAD_DOWN, 128);
        nm.sendJoystickButton2(KeyEvent.KEYCODE_DPAD_DOWN, 0);
        nm.sendJoystickButton2(KeyEvent.KEYCODE_BUTTON_MODE, 128); // unmapped: nothing
        HashMap<Integer, Float> axes = new HashMap<>();
        axes.put(0, 0.5f);
        axes.put(5, 1f); // unmapped axis: skipped
        axes.put(14, -1f);
        nm.sendJoystickMove2(axes);
        // 00c6 entries are three ints: id, value, 0. A_BUTTON sends its 128. The d-pad sends
        // 0x4650 when pressed and -1 when released, not the passed 128 or 0. Axes match value ×
        // 32767 truncated: 0.5 gives 0x3fff (16383), and -1 gives 0xffff8001 (-32767). Axes 0 and
        // 14 share one message, in HashMap iteration order.
        assertEquals(Arrays.asList(
                "00c6" + "00000030" + "00000080" + "00000000",
                "00c6" + "00000020" + "00004650" + "00000000",
                "00c6" + "00000020" + "ffffffff" + "00000000",
                "00c6" + "00000000" + "00003fff" + "00000000" + "00000014" + "ffff8001" + "00000000"), sent());

        nm.sendMouseButtonState((short) 211, (short) 100, (short) 50);
        nm.sendMouseButtonState((short) 214, (short) 100, (short) 50);
        nm.sendMouseButtonState((short) 215, (short) 1, (short) 2); // middle: no 199 entry
        nm.sendMouseMove((short) 640, (short) 360);
        nm.sendMouseOffset(-3, 4, 1);
        nm.sendMouseOffsetZ(7, 8, -120);
        // 00d3/00d6/00d7 carry short x,y, and 211 and 214 also emit an 00c7 entry of id 0x0c or
        // 0x0d with value 0x80 or 0. 00d2 is two shorts plus a zero short. 00dc is three shorts
        // plus an 00c7 message with entries (0,-3,0) and (4,4,0). 00d9 is two shorts and the wheel
        // as an int (-120 = ffffff88).
        assertEquals(Arrays.asList(
                "00d300640032", "00c7" + "0000000c" + "00000080" + "00000000",
                "00d600640032", "00c7" + "0000000d" + "00000000" + "00000000",
                "00d700010002",
                "00d2" + "02800168" + "0000",
                "00dc" + "fffd00040001", "00c7" + "00000000fffffffd00000000" + "000000040000000400000000",
                "00d9" + "00070008" + "ffffff88"), sent());
    }

    @Test
    public void sessionCommandsAndNothingWhenClosed() {
        session.sendCommand("sys-restart");
        session.sendPlayerPauseAndFlush();
        session.sendPlayerResumeAndFlush();
        session.sendPlayerWindowClose();
        session.sendBitRateChanged(20, 255);
        session.sendMouseModeChanged(1);
        session.sendStartRecording();
        session.sendStopRecording();
        // 000b is followed by the UTF-8 bytes of the command with no length. Bitrate takes two
        // single bytes (20 = 0x14, 255 = 0xff), and mouse mode one byte.
        assertEquals(Arrays.asList("000b" + ByteBufUtil.hexDump("sys-restart".getBytes(StandardCharsets.UTF_8)),
                "0012", "0013", "0014", "003c14ff", "003d01", "012c", "012d"), sent());

        // Once the channel is closed, neither the session nor NetMessager writes anything,
        // including sendKeyCode's immediate press.
        ch.close();
        session.sendCommand("sys-shutdown");
        messager().sendKeyCode((byte) 13);
        assertTrue(sent().isEmpty());
    }

    private static ByteBuf section(int frameId, int total, int index, String data) {
        // Section header: int frame id, short section count, short section index, then the ASCII
        // payload.
        return Unpooled.buffer().writeInt(frameId).writeShort(total).writeShort(index)
                .writeBytes(data.getBytes(StandardCharsets.US_ASCII));
    }

    @Test
    public void framesReassembleFromSectionsAndBadOrOldSectionsAreDropped() throws Exception {
        List<String> decoded = Collections.synchronizedList(new ArrayList<>());
        // The decoder records, as text, the bytes handed to it, so the tests see exactly what the
        // reassembly produced.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(1 << 12, 1 << 12,
                (in, out) -> {
                    byte[] b = new byte[in.remaining()];
                    in.get(b);
                    decoded.add(new String(b, StandardCharsets.US_ASCII));
                }));
        new Settings(RuntimeEnvironment.getApplication()); // made by MainActivity before any play
        player = Robolectric.buildActivity(PlayerActivity.class).setup();
        player.get().setSourceRenderSize(320, 180); // what message 49 does: builds and starts the renderer
        StreamingSession s = new StreamingSession(player.get(), true, "127.0.0.1", 1, "o1", "u1");
        s.sectionMaxBytes = 4; // what message 50 does

        // Sections arrive in the order 2, 0, 1 and are placed by index; the last may be shorter
        // than sectionMaxBytes, giving "abcdefghij".
        s.combineRawFrame(section(1, 3, 2, "ij"), false);
        s.combineRawFrame(section(1, 3, 0, "abcd"), false);
        s.combineRawFrame(section(1, 3, 1, "efgh"), false);
        waitFor(() -> decoded.size() == 1);

        s.combineRawFrame(section(2, 2, 2, "zzzz"), false);  // index >= total
        s.combineRawFrame(section(2, 2, 0, "zzzzz"), false); // longer than a section
        s.combineRawFrame(section(2, 2, 0, "1234"), false);
        s.combineRawFrame(section(2, 2, 1, "xy"), false);
        waitFor(() -> decoded.size() == 2);

        // Frame 61 shares buffer slot 1 with frame 1 and waits in the renderer for frame 3; the old
        // frame 1 (below the last decoded id) must be dropped before it is written over frame 61.
        s.combineRawFrame(section(61, 1, 0, "new!"), false);
        s.combineRawFrame(section(1, 1, 0, "old!"), false);
        waitFor(() -> decoded.size() >= 3);
        // The exact list also proves "old!" never reached the decoder.
        assertEquals(Arrays.asList("abcdefghij", "1234xy", "new!"), decoded);
    }

    @Test
    public void aCodecChangeTakesEffectWhenTheSurfaceComesBack() throws Exception {
        List<String> decoded = Collections.synchronizedList(new ArrayList<>());
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC,
                new ShadowMediaCodec.CodecConfig(1 << 12, 1 << 12, (in, out) -> decoded.add("avc")));
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_HEVC,
                new ShadowMediaCodec.CodecConfig(1 << 12, 1 << 12, (in, out) -> decoded.add("hevc")));
        new Settings(RuntimeEnvironment.getApplication());
        player = Robolectric.buildActivity(PlayerActivity.class).setup();
        player.get().setSourceRenderSize(320, 180); // starts the renderer for H.264
        player.get().setVideoCodecInfo(true, 0);    // what message 11 does for HEVC
        ShadowSurfaceView.FakeSurfaceHolder h =
                shadowOf((SurfaceView) player.get().findViewById(R.id.surfaceView)).getFakeSurfaceHolder();
        // Destroying and recreating the surface is what applies the HEVC choice, so only the HEVC
        // decoder may receive the frame.
        for (SurfaceHolder.Callback c : new ArrayList<>(h.getCallbacks())) {
            c.surfaceDestroyed(h);
            c.surfaceCreated(h);
        }
        new StreamingSession(player.get(), true, "127.0.0.1", 1, "o1", "u1")
                .combineRawFrame(section(1, 1, 0, "f1"), false);
        waitFor(() -> !decoded.isEmpty());
        assertEquals(Arrays.asList("hevc"), decoded);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aShownJpegIsReleasedOnlyOnceTheViewShowsTheNext() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        List<Jpeg> shown = new ArrayList<>();
        JpegImageView view = new JpegImageView(a) {
            @Override
            public void setJpeg(Jpeg jpeg) {
                shown.add(jpeg);
                super.setJpeg(jpeg);
            }
        };
        a.setContentView(view);
        Field bitmap = Jpeg.class.getDeclaredField("bitmap"); // null once released
        bitmap.setAccessible(true);
        JpegRenderer r = new JpegRenderer();
        r.setJpegImageView(view);
        r.start();
        try {
            // frames 2 to 5 px wide; the UI thread runs after the first, then only after the last
            for (int w = 2; w <= 5; w++) {
                ByteArrayOutputStream jpg = new ByteArrayOutputStream();
                Bitmap.createBitmap(w, w, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpg);
                r.addRawFrame(0, jpg.toByteArray(), 0);
                // This loop sleeps without idling the main looper, so after the first frame the
                // view's setJpeg calls stay queued and the first Jpeg must keep its bitmap.
                for (long end = System.currentTimeMillis() + 10_000; r.getWidth() != w; Thread.sleep(5))
                    assertTrue(System.currentTimeMillis() < end);
                if (w == 2) waitFor(() -> shown.size() == 1);
                assertNotNull(bitmap.get(shown.get(0))); // still in the view
            }
            waitFor(() -> shown.size() == 4);
            // When the queued calls run, only the last Jpeg shown (5 px) keeps its bitmap; each
            // earlier one is released once the next replaces it.
            for (int i = 0; i < 4; i++) assertEquals(i == 3, bitmap.get(shown.get(i)) != null);
        } finally {
            r.close();
        }
    }

    @Test
    public void reconnectsThatAllFailEndInTheSessionsFailureCallback() throws Exception {
        StreamingSession s = new StreamingSession(null, true, "127.0.0.1", 1, "o1", "u1"); // nothing listens on port 1
        CountDownLatch failed = new CountDownLatch(1);
        // The latch stands in for the session's failure callback; it must fire within 10 seconds
        // once every reconnect attempt has failed.
        s.reconnectionFailure = failed::countDown;
        s.primary.start();
        s.primary.reConnect(1, 2);
        try {
            assertTrue(failed.await(10, TimeUnit.SECONDS));
        } finally {
            s.close();
        }
    }

    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Idles the main looper on each poll so posted work can run, and throws after 10 seconds.
        for (long end = System.currentTimeMillis() + 10_000; !done.getAsBoolean(); Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
        }
    }
}
