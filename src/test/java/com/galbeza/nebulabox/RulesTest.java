/*
 * Checks standalone rules under Robolectric. The key tables turn Android key codes into Windows
 * virtual keys and then into DirectInput keys, and the MD5 helper is pinned against known digests.
 * The VideoRenderer must sort frames buffered while stopped by id and drop a frame older than the
 * last one decoded. The soft keyboard listener must report nothing when the screen only rotates.
 * The renderer test decodes through a ShadowMediaCodec decoder that records each input buffer as
 * text, and it polls with waitFor because decoding happens off the test thread.
 */
package com.galbeza.nebulabox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.media.MediaFormat;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.ViewTreeObserver;

import com.galbeza.nebulabox.streamingclient.BaseStreamingSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaCodec;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * Each row checks both stages of the chain: androidKeyToVirtualKey gives the VK, and that VK
     * (r[1]), not the Android code, is looked up in KEYtoDIKEY, so a wrong VK shows up in both
     * asserts.
     */
    @Test
    public void androidKeysMapToVirtualKeysAndDirectInputKeys() {
        // {Android key, Windows VK, DirectInput key}: both ends of each range, then the single keys
        int[][] rows = {
                {KeyEvent.KEYCODE_A, 65, 30}, {KeyEvent.KEYCODE_Z, 90, 44},
                {KeyEvent.KEYCODE_0, 48, 11}, {KeyEvent.KEYCODE_9, 57, 10},
                {KeyEvent.KEYCODE_F1, 112, 59}, {KeyEvent.KEYCODE_F12, 123, 88},
                {KeyEvent.KEYCODE_NUMPAD_0, 96, 82}, {KeyEvent.KEYCODE_NUMPAD_9, 105, 73},
                {KeyEvent.KEYCODE_DPAD_UP, 38, 200}, {KeyEvent.KEYCODE_DPAD_LEFT, 37, 203},
                {KeyEvent.KEYCODE_SHIFT_LEFT, 160, 42}, {KeyEvent.KEYCODE_CTRL_RIGHT, 163, 157},
                {KeyEvent.KEYCODE_ALT_RIGHT, 165, 184}, {KeyEvent.KEYCODE_ENTER, 13, 28},
                {KeyEvent.KEYCODE_NUMPAD_ENTER, 13, 28}, {KeyEvent.KEYCODE_ESCAPE, 27, 1},
                {KeyEvent.KEYCODE_DEL, 8, 14}, {KeyEvent.KEYCODE_GRAVE, 192, 41},
                {KeyEvent.KEYCODE_MOVE_HOME, 36, 199}, {KeyEvent.KEYCODE_HOME, 91, 219},
        };
        for (int[] r : rows) {
            // keyCodeToString labels each assert, so a failure names the row's key.
            String name = KeyEvent.keyCodeToString(r[0]);
            assertEquals(name, r[1], VirtualKeyCode.androidKeyToVirtualKey(r[0]));
            assertEquals(name, r[2], (int) KEYtoDIKEY.getInst().get(r[1]));
        }
        // Keys with no entry, such as volume and gamepad buttons, give 0 rather than throwing.
        assertEquals(0, VirtualKeyCode.androidKeyToVirtualKey(KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(0, VirtualKeyCode.androidKeyToVirtualKey(KeyEvent.KEYCODE_BUTTON_A));
        assertNull(KEYtoDIKEY.getInst().get(124)); // VK F13 has no DirectInput key here
    }

    @Test
    public void md5GivesKnownLowerCaseDigests() {
        // The first two are the standard MD5 digests of the empty string and "abc", pinning the
        // 32-digit lowercase hex form.
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", MD5Util.encrypt(""));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5Util.encrypt("abc"));
        assertEquals("cbe5fcb52ec5b6a2a8a0a0d9a8aa6eeb", MD5Util.encrypt("云游戏")); // UTF-8 bytes
    }

    @Test
    public void rendererDecodesInIdOrderAndSkipsALateFrame() throws Exception {
        List<String> decoded = Collections.synchronizedList(new ArrayList<>());
        // Registers an AVC decoder with 4096-byte (1 << 12) input and output buffers whose
        // callback copies each input buffer into decoded as ASCII, so the list shows which frames
        // reached the codec and in what order.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(1 << 12, 1 << 12,
                (in, out) -> {
                    byte[] b = new byte[in.remaining()];
                    in.get(b);
                    decoded.add(new String(b, StandardCharsets.US_ASCII));
                }));
        VideoRenderer renderer = new VideoRenderer(new BaseStreamingSession());
        // frames queued while the renderer is stopped (as between surfaceDestroyed and surfaceCreated)
        for (int id : new int[]{11, 10, 12}) {
            // Ids arrive as 11, 10, 12 while the renderer is stopped; the expected list below
            // shows they are fed to the codec as 10, 11, 12 once it starts.
            renderer.addRawFrame(id, ("f" + id).getBytes(StandardCharsets.US_ASCII), 3);
        }
        renderer.start(new SurfaceView(RuntimeEnvironment.getApplication()).getHolder(), false, 320, 180);
        try {
            waitFor(() -> decoded.size() == 3);
            // Id 5 is below 12, the last id decoded, so it is dropped; 13 is newer and becomes the
            // fourth entry.
            renderer.addRawFrame(5, "f05".getBytes(StandardCharsets.US_ASCII), 3); // older than the last decoded
            renderer.addRawFrame(13, "f13".getBytes(StandardCharsets.US_ASCII), 3);
            // If f05 had been decoded it would sit in the list, so the exact equality on the next
            // line fails instead of passing on size alone.
            waitFor(() -> decoded.size() >= 4);
            assertEquals(Arrays.asList("f10", "f11", "f12", "f13"), decoded);
            // lastDequeueFrameId holds the id of the newest frame handed to the codec, 13 here.
            assertEquals(13, renderer.lastDequeueFrameId);
        } finally {
            // Disposed in finally so the renderer is torn down even when a wait times out or an
            // assert fails.
            renderer.dispose();
        }
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void keyboardListenerTakesEachOrientationsOwnBaselineAfterARotation() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> seen = new ArrayList<>();
        SoftKeyboardListener.setListener(a, new SoftKeyboardListener.OnSoftKeyBoardChangeListener() {
            @Override public void keyBoardShow(int height) { seen.add("show " + height); }
            @Override public void keyBoardHide(int height) { seen.add("hide " + height); }
        });
        // The loop dispatches global layouts on the decor view's observer, the event the listener
        // reacts to.
        ViewTreeObserver layout = a.getWindow().getDecorView().getViewTreeObserver();
        // portrait, landscape, portrait again and landscape again, with no keyboard at any time
        for (String q : new String[]{"+port", "+land", "+port", "+land"}) {
            // Each qualifier swaps the 360x640 dp screen between portrait and landscape, changing
            // the visible height with no keyboard. A listener keeping a single baseline would read
            // that change as a keyboard show or hide. The second visit to each orientation checks
            // that it reuses that orientation's own baseline.
            RuntimeEnvironment.setQualifiers(q);
            layout.dispatchOnGlobalLayout();
        }
        assertEquals(Collections.emptyList(), seen);
    }

    /**
     * Polls every 5 ms and throws AssertionError after 10 s; the condition is tested before the
     * deadline, so one already true returns at once.
     */
    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10_000; !done.getAsBoolean(); Thread.sleep(5)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
        }
    }
}
