package com.galbeza.nebulabox.gamepadcontrols;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.galbeza.nebulabox.NetMessager;
import com.galbeza.nebulabox.R;
import com.galbeza.nebulabox.VideoFrameZone;
import com.galbeza.nebulabox.controls.DragFloatActionButton;
import com.galbeza.nebulabox.controls.WheelController;
import com.galbeza.nebulabox.streamingclient.BaseClient;
import com.galbeza.nebulabox.streamingclient.StreamingSession;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.channel.embedded.EmbeddedChannel;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// xhdpi: 1 dp = 2 px, so a missing dp conversion shows
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class ControlsRulesTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final EmbeddedChannel ch = new EmbeddedChannel();
    private NetMessager nm;
    private FrameLayout root;
    private LinearLayout quickKeys;

    private static String control(String name, int align, String margin, int w, int h, String extra) {
        return "{\"Name\":\"" + name + "\",\"Data\":{\"HorizontalAlignment\":" + align + ",\"Margin\":\"" + margin
                + "\",\"ImageName\":\"\",\"Width\":" + w + ",\"Height\":" + h + "," + extra + "}}";
    }

    private static final String PLAIN = control("GPComboKey", 0, "10.7,20,30,40", 150, 50, "\"Keys\":[17,67],\"Text\":\"复制\"");
    private static final String TILES = control("GPComboKey", 2, "0,0,5,6", 150, 50,
            "\"Keys\":[74,75,76],\"Text\":\"J|K|L\",\"IsTileMode\":true");
    private static final String STICKY = control("GPComboKey", 3, "41,0,0,0", 150, 50,
            "\"Keys\":[65,83,68],\"Text\":\"A|S|D\",\"IsTileMode\":true,\"IsSticky\":true");
    private static final String CROSS8 = control("GPCrossKey", 0, "0,0,0,0", 150, 150,
            "\"Up\":87,\"Down\":83,\"Left\":65,\"Right\":68,\"MaxDirections\":8");
    private static final String CROSS4 = control("GPCrossKey", 0, "0,0,0,0", 150, 150,
            "\"Up\":38,\"Down\":40,\"Left\":37,\"Right\":39,\"MaxDirections\":4");

    @Before
    public void wire() throws Exception {
        // the session PlayerActivity makes; its channel is the sink the tests read
        StreamingSession session = new StreamingSession(null, true, "127.0.0.1", 1, "o1", "u1");
        Field f = BaseClient.class.getDeclaredField("channel");
        f.setAccessible(true);
        f.set(session.primary, ch);
        nm = new NetMessager(new Handler(Looper.getMainLooper()));
        nm.setNetClient(session);
        root = new FrameLayout(context);
        quickKeys = new LinearLayout(context);
        new FrameLayout(context).addView(quickKeys);
    }

    /** Loads the layout as PlayerActivity.loadGamePad does and lays the pad out on a 2000x1000 px screen. */
    private void load(String... children) {
        new GPLayoutLoader(context, new VideoFrameZone(), new GPTouchPad(nm), quickKeys, root, nm).loadFromString(
                "{\"HaveInputButton\":false,\"Children\":[" + String.join(",", children)
                        + "],\"QuickKeys\":[{\"Key\":27,\"Text\":\"Esc\"}]}");
        root.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 2000, 1000);
    }

    private static boolean touch(View v, int action, float x, float y) {
        return v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /** A touch on a 300 px wheel at an angle (degrees clockwise from up), 80 px from its centre. */
    private static void touchAt(View v, int action, double degrees) {
        double r = Math.toRadians(degrees);
        touch(v, action, (float) (150 + 80 * Math.sin(r)), (float) (150 - 80 * Math.cos(r)));
    }

    /** The key down (201) / key up (202) messages sent so far, as hex. */
    private List<String> keys() {
        ch.flush();
        List<String> out = new ArrayList<>();
        for (ByteBuf b; (b = ch.readOutbound()) != null; b.release()) {
            String hex = ByteBufUtil.hexDump(b);
            if (hex.startsWith("00c9") || hex.startsWith("00ca")) out.add(hex);
        }
        return out;
    }

    private FrameLayout.LayoutParams params(int i) {
        return (FrameLayout.LayoutParams) root.getChildAt(i).getLayoutParams();
    }

    @Test
    public void marginsAndSizesBecomeLayoutParamsInPixels() throws Exception {
        // a control with a field missing stops the load there: earlier controls stay, the rest and the quick keys don't come
        load(TILES, control("GPComboKey", 0, "0,0,0,0", 150, 50, "\"Text\":\"no keys\""), CROSS8);
        assertEquals(1, root.getChildCount());
        assertEquals(0, quickKeys.getChildCount());
        load(PLAIN, TILES, STICKY);
        FrameLayout.LayoutParams p = params(0);
        assertArrayEquals(new int[]{300, 100, 20, 40, 60, 80, Gravity.BOTTOM},
                new int[]{p.width, p.height, p.leftMargin, p.topMargin, p.rightMargin, p.bottomMargin, p.gravity});
        assertEquals(Gravity.BOTTOM | Gravity.RIGHT, params(1).gravity);
        assertArrayEquals(new int[]{10, 12}, new int[]{params(1).rightMargin, params(1).bottomMargin});
        assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, params(2).gravity);
        assertEquals(40, params(2).leftMargin); // centred: half of 41 dp, truncated
        assertEquals(1, quickKeys.getChildCount());

        // a margin with fewer than four parts is refused by the control itself
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> new GPComboKey(nm,
                new JSONObject(control("GPComboKey", 0, "1,2,3", 150, 50, "\"Keys\":[65],\"Text\":\"A\"")).getJSONObject("Data")));
    }

    @Test
    public void comboKeyPlainTileAndStickyModes() {
        load(PLAIN, TILES, STICKY);
        View plain = root.getChildAt(0), tiles = root.getChildAt(1), sticky = root.getChildAt(2);
        touch(plain, MotionEvent.ACTION_DOWN, 10, 10);
        touch(plain, MotionEvent.ACTION_UP, 10, 10);
        assertEquals(Arrays.asList("00c9111d2e", "00ca111d2e"), keys()); // Ctrl+C: key 17, DIKs 29 and 46

        // three 100 px tiles J|K|L (DIK 36, 37, 38), sent under key 74
        touch(tiles, MotionEvent.ACTION_DOWN, 150, 10); // K down
        touch(tiles, MotionEvent.ACTION_MOVE, 160, 10); // same tile: nothing
        touch(tiles, MotionEvent.ACTION_MOVE, 250, 10); // K up, L down
        touch(tiles, MotionEvent.ACTION_MOVE, 350, 10); // past the last tile: nothing
        touch(tiles, MotionEvent.ACTION_UP, 350, 10);   // L up
        touch(tiles, MotionEvent.ACTION_DOWN, -5, 10);  // left of every tile: nothing, and nothing on up
        touch(tiles, MotionEvent.ACTION_UP, -5, 10);
        assertEquals(Arrays.asList("00c94a25", "00ca4a25", "00c94a26", "00ca4a26"), keys());

        // sticky A|S|D (DIK 30, 31, 32): tiles entered stay down, going back onto a held tile releases the
        // tile left, which stays off while the finger stays; lifting releases the rest in one message
        touch(sticky, MotionEvent.ACTION_DOWN, 50, 10);
        touch(sticky, MotionEvent.ACTION_MOVE, 150, 10);
        touch(sticky, MotionEvent.ACTION_MOVE, 250, 10);
        touch(sticky, MotionEvent.ACTION_MOVE, 150, 10);
        touch(sticky, MotionEvent.ACTION_MOVE, 160, 10);
        touch(sticky, MotionEvent.ACTION_UP, 160, 10);
        touch(sticky, MotionEvent.ACTION_DOWN, 150, 10); // a new gesture starts empty
        assertEquals(Arrays.asList("00c9411e", "00c9411f", "00c94120", "00ca4120", "00ca411e1f", "00c9411f"), keys());
    }

    @Test
    public void crossKeySectorsEightAndFourWays() {
        load(CROSS8, CROSS4);
        View eight = root.getChildAt(0), four = root.getChildAt(1);
        // W/S/A/D = 0x57/0x53/0x41/0x44 -> DIK 0x11/0x1f/0x1e/0x20; diagonals go under the vertical key
        touchAt(eight, MotionEvent.ACTION_DOWN, 20);  // up
        touchAt(eight, MotionEvent.ACTION_MOVE, 25);  // up-right
        touchAt(eight, MotionEvent.ACTION_MOVE, 60);  // still up-right: nothing
        touchAt(eight, MotionEvent.ACTION_MOVE, 180); // down
        touchAt(eight, MotionEvent.ACTION_MOVE, 225); // down-left
        touchAt(eight, MotionEvent.ACTION_MOVE, 350); // up
        touch(eight, MotionEvent.ACTION_UP, 0, 0);
        assertEquals(Arrays.asList("00c95711", "00ca5711", "00c9571120", "00ca571120", "00c9531f",
                "00ca531f", "00c9531f1e", "00ca531f1e", "00c95711", "00ca5711"), keys());

        // arrows 38/40/37/39 -> DIK 0xc8/0xd0/0xcb/0xcd; four 90-degree sectors centred on up/right/down/left
        touchAt(four, MotionEvent.ACTION_DOWN, 40);
        touchAt(four, MotionEvent.ACTION_MOVE, 50);
        touchAt(four, MotionEvent.ACTION_MOVE, 200);
        touchAt(four, MotionEvent.ACTION_MOVE, 300);
        touch(four, MotionEvent.ACTION_UP, 0, 0);
        assertEquals(Arrays.asList("00c926c8", "00ca26c8", "00c927cd", "00ca27cd", "00c928d0",
                "00ca28d0", "00c925cb", "00ca25cb"), keys());
    }

    @Test
    public void joystickKeepsItsBackgroundCrossKeyGetsItsOwnAndIgnoresCornerPress() throws Exception {
        load(control("GPJoystick", 0, "0,0,0,0", 150, 150, "\"StickType\":1,\"Up\":38,\"Down\":40,\"Left\":37,\"Right\":39,\"MaxDirections\":8"),
                control("GPCrossKey", 0, "0,0,0,0", 150, 150, "\"Up\":87,\"Down\":83,\"Left\":65,\"Right\":68,\"PressedKey\":32,\"MaxDirections\":8"));
        Field f = WheelController.class.getDeclaredField("bigCircle");
        f.setAccessible(true);
        int[] want = {R.drawable.joystick_back, R.drawable.small_direction_key};
        for (int i = 0; i < 2; i++)
            assertSame(((BitmapDrawable) context.getDrawable(want[i])).getBitmap(), f.get(root.getChildAt(i)));
        // a press in a corner, outside the dish, is refused by the wheel and no lift follows: no Space either
        assertFalse(touch(root.getChildAt(1), MotionEvent.ACTION_DOWN, 5, 5));
        assertEquals(0, keys().size());
    }

    @Test
    public void wheelReportsAngleDistanceAndThumbPosition() {
        WheelController wheel = new WheelController(context);
        // where nothing bounds it, the wheel takes 200 dp
        wheel.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        assertArrayEquals(new int[]{400, 400}, new int[]{wheel.getMeasuredWidth(), wheel.getMeasuredHeight()});
        FrameLayout pad = new FrameLayout(context); // touches come through the parent, as on screen
        pad.addView(wheel, 300, 300); // radius 150 px; the thumb travels 150 - 50 (25 dp light) = 100 px
        pad.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        pad.layout(0, 0, 300, 300);
        List<float[]> got = new ArrayList<>();
        wheel.setOnWheelViewMoveListener((angle, power, x, y) -> got.add(new float[]{angle, power, x, y}));
        touch(pad, MotionEvent.ACTION_DOWN, 210, 150); // right, inside the travel
        touch(pad, MotionEvent.ACTION_MOVE, 150, 20);  // up, past the travel: thumb held on its edge
        touch(pad, MotionEvent.ACTION_MOVE, 100, 200); // down-left
        touch(pad, MotionEvent.ACTION_UP, 100, 200);   // back to the centre
        assertFalse(touch(pad, MotionEvent.ACTION_DOWN, 5, 5)); // outside the dish: refused
        touch(pad, MotionEvent.ACTION_MOVE, 160, 150);
        touch(pad, MotionEvent.ACTION_DOWN, 210, 150);
        touch(pad, MotionEvent.ACTION_CANCEL, 210, 150); // a cancelled gesture recentres like a lift
        float[][] want = {{90, 3600, 0.6f, 0}, {0, 16900, 0, -1}, {225, 5000, -0.5f, 0.5f}, {0, 0, 0, 0},
                {90, 3600, 0.6f, 0}, {0, 0, 0, 0}};
        assertEquals(want.length, got.size());
        for (int i = 0; i < want.length; i++) assertArrayEquals("event " + i, want[i], got.get(i), 0.01f);
    }

    @Test
    public void dragButtonStaysInsideItsParent() {
        FrameLayout parent = new FrameLayout(context);
        DragFloatActionButton fab = new DragFloatActionButton(context, null);
        parent.addView(fab, 100, 100);
        parent.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        parent.layout(0, 0, 1000, 1000);
        fab.setY(800);
        touch(fab, MotionEvent.ACTION_DOWN, 50, 850);
        touch(fab, MotionEvent.ACTION_MOVE, 50, 1000); // a quick drag down stops at the bottom edge
        assertEquals(900, fab.getY(), 0);
        touch(fab, MotionEvent.ACTION_MOVE, 50, 50);   // and a quick drag up at the top
        assertEquals(0, fab.getY(), 0);
    }

    @Test
    public void touchPadDeltaAfterSecondFingerLiftsIsInFramePixels() {
        GPTouchPad pad = new GPTouchPad(nm);
        pad.frameZone = new VideoFrameZone();
        pad.frameZone.frameMarginLeft = 100;
        pad.frameZone.sourceScaleX = pad.frameZone.sourceScaleY = 2;
        pad.frameZone.sourceFrameWidth = 1280;
        pad.frameZone.sourceFrameHeight = 720;
        View window = new FrameLayout(context);
        MotionEvent.PointerProperties[] pp = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        pp[1].id = 1;
        MotionEvent.PointerCoords[] pc = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        pc[0].x = 500; pc[0].y = pc[1].y = 400; pc[1].x = 700; // frame pixels (200, 200) and (300, 200)
        pad.window_OnTouch(window, window, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 500, 400, 0));
        for (int action : new int[]{MotionEvent.ACTION_POINTER_DOWN, MotionEvent.ACTION_POINTER_UP})
            pad.window_OnTouch(window, window, MotionEvent.obtain(0, 0, action | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT,
                    2, pp, pc, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
        pad.window_OnTouch(window, window, MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 510, 400, 0));
        ch.flush();
        List<String> offsets = new ArrayList<>();
        for (ByteBuf b; (b = ch.readOutbound()) != null; b.release())
            if (ByteBufUtil.hexDump(b).startsWith("00dc")) offsets.add(ByteBufUtil.hexDump(b));
        assertEquals(Arrays.asList("00dc000500000000"), offsets); // the remaining finger moved 5 frame px right
    }
}
