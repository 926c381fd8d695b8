/*
 * Input tests that reuse a PlayerActivityTest instance for its servers and a streaming player,
 * then drive the pad layer, quick-key bar, touch window, keyboard, and a game controller. Each
 * check goes through sends: it clears the worker log, runs the gesture, and waits until every
 * expected line appears. Static helpers build single-pointer touch events and mouse or joystick
 * events with a chosen source, button state, and scroll value.
 */
package com.galbeza.nebulabox;

import android.os.Looper;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 14's input: the pad layout's controls, touch pad, mouse, keyboard and game controller, read back at the worker. */
@RunWith(RobolectricTestRunner.class)
public class PlayerInputTest {
    /**
     * JUnit does not run lifecycle methods on a field's instance, so setUp and tearDown call them
     * directly.
     */
    final PlayerActivityTest t = new PlayerActivityTest(); // its stand-ins, centre client and player start
    PlayerActivity p;

    @Before
    public void setUp() throws Exception {
        t.setUp();
        t.open("u1", "g1", true);
        p = t.p;
    }

    @After
    public void tearDown() {
        t.tearDown();
    }

    void sends(Runnable gesture, String... lines) {
        // Cleared first so lines from the session start or an earlier gesture cannot satisfy this
        // wait.
        t.s.worker.log.clear();
        gesture.run();
        t.waitFor(() -> Arrays.stream(lines).allMatch(l -> PlayerActivityTest.has(t.s.worker.log, l)));
    }

    static void touch(View v, int action, float x, float y) {
        // A single-pointer event with zero times and meta state; dispatched straight to the view.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    static void tap(View v, float x, float y) {
        touch(v, MotionEvent.ACTION_DOWN, x, y);
        touch(v, MotionEvent.ACTION_UP, x, y);
    }

    /**
     * Tool type is mouse only for a mouse source. The event has one pointer, the given button
     * state, precision 1, device 0, and the given source, and the vertical scroll axis is set from
     * vscroll.
     */
    static MotionEvent ev(int action, int source, int buttons, float x, float y, float vscroll) {
        MotionEvent.PointerProperties pp = new MotionEvent.PointerProperties();
        pp.toolType = source == InputDevice.SOURCE_MOUSE ? MotionEvent.TOOL_TYPE_MOUSE : MotionEvent.TOOL_TYPE_UNKNOWN;
        MotionEvent.PointerCoords pc = new MotionEvent.PointerCoords();
        pc.x = x;
        pc.y = y;
        pc.setAxisValue(MotionEvent.AXIS_VSCROLL, vscroll);
        return MotionEvent.obtain(0, 0, action, 1, new MotionEvent.PointerProperties[]{pp},
                new MotionEvent.PointerCoords[]{pc}, 0, buttons, 1, 1, 0, 0, source, 0);
    }

    @Test
    public void padLayoutBuildsOneControlOfEachTypeAndEachTouchSends() {
        ViewGroup pad = p.findViewById(R.id.gamePadLayer);
        StringBuilder kinds = new StringBuilder();
        // Records each child's class and its tag's class, or "-" when untagged, to check order and
        // type together.
        for (int i = 0; i < pad.getChildCount(); i++) {
            View v = pad.getChildAt(i);
            kinds.append(v.getClass().getSimpleName()).append(':')
                    .append(v.getTag() == null ? "-" : v.getTag().getClass().getSimpleName()).append(' ');
        }
        assertEquals("ScreenView:- TextView:GPButton GamePadTileView:GPComboKey WheelController:GPCrossKey "
                + "WheelController:GPCrossKey GamePadButtonView:GPVirtualKey GamePadButtonView:GPMouse ", kinds.toString());
        ViewGroup quick = p.findViewById(R.id.quickKeyBar); // the input button, then the two quick keys
        assertEquals(3, quick.getChildCount());
        assertEquals("Esc", ((TextView) quick.getChildAt(1)).getText().toString());

        // New views have zero size until a layout pass, and the taps below use their widths.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // a layout pass sizes the new views
        View combo = pad.getChildAt(2), cross = pad.getChildAt(3), stick = pad.getChildAt(4);
        View vkey = pad.getChildAt(5), mouse = pad.getChildAt(6), win = p.findViewById(R.id.touchWindow);
        assertTrue(combo.getWidth() > 0 && cross.getWidth() > 0 && stick.getWidth() > 0);
        // tile mode: the middle of J|K|L presses K's DIKEY under the first key
        sends(() -> tap(combo, combo.getWidth() / 2f, 5), "201 keyDown key=74 dikeys=37",
                "200 pad entries(index,state,0): (37,128,0)", "202 keyUp key=74 dikeys=37", "200 pad entries(index,state,0): (37,0,0)");
        // Top-middle of the cross at y 4 gives key 87 with DIKEY 17.
        sends(() -> tap(cross, cross.getWidth() / 2, 4), "201 keyDown key=87 dikeys=17", "202 keyUp key=87 dikeys=17");
        // stick type 1: full left is X -1, release centres it
        sends(() -> tap(stick, 4, stick.getWidth() / 2), "198 joystick entries(index,state,0): (0,-32767,0)",
                "198 joystick entries(index,state,0): (0,0,0) (4,0,0)");
        sends(() -> tap(vkey, 5, 5), "198 joystick entries(index,state,0): (48,128,0)", "198 joystick entries(index,state,0): (48,0,0)");
        // A tap on the mouse control sends position, left down/up, the button-12 entries, and a
        // zero offset.
        sends(() -> tap(mouse, 5, 5), "210 mousePos", "211 mouseLeftDown", "199 mouse entries(index,value,0): (12,128,0)",
                "220 mouseOffset dx=0 dy=0 click=0", "212 mouseLeftUp", "199 mouse entries(index,value,0): (12,0,0)");
        // Quick-key child 1 is Esc: key 27, DIKEY 1.
        sends(() -> tap(quick.getChildAt(1), 5, 5), "201 keyDown key=27 dikeys=1", "202 keyUp key=27 dikeys=1");
        // Down, move, and up on the touch window send a left click and a zero offset.
        sends(() -> {
            touch(win, MotionEvent.ACTION_DOWN, 50, 50);
            touch(win, MotionEvent.ACTION_MOVE, 90, 80);
            touch(win, MotionEvent.ACTION_UP, 90, 80);
        }, "210 mousePos", "211 mouseLeftDown", "212 mouseLeftUp", "220 mouseOffset dx=0 dy=0 click=0");
        // a mouse on the touch window: its three buttons, then the wheel (one notch = 120 << 16)
        int all = MotionEvent.BUTTON_PRIMARY | MotionEvent.BUTTON_SECONDARY | MotionEvent.BUTTON_TERTIARY;
        sends(() -> {
            win.dispatchTouchEvent(ev(MotionEvent.ACTION_DOWN, InputDevice.SOURCE_MOUSE, all, 30, 30, 0));
            win.dispatchTouchEvent(ev(MotionEvent.ACTION_UP, InputDevice.SOURCE_MOUSE, 0, 30, 30, 0));
            // A vscroll of 1f is one notch, 120 × 65536 = 7864320.
            win.dispatchGenericMotionEvent(ev(MotionEvent.ACTION_SCROLL, InputDevice.SOURCE_MOUSE, 0, 30, 30, 1f));
        }, "211 mouseLeftDown", "213 mouseRightDown", "215 mouseMiddleDown", "212 mouseLeftUp", "214 mouseRightUp",
                "216 mouseMiddleUp", "z=7864320");
    }

    @Test
    public void keyboardKeysAndGameControllerSendTheirs() {
        sends(() -> {
            // A maps to key 65 and DIKEY 30; Enter, sent only down, maps to 13 and 28.
            p.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
            p.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
            p.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        }, "201 keyDown key=65 dikeys=30", "202 keyUp key=65 dikeys=30", "201 keyDown key=13 dikeys=28");

        // a game controller: its button B (device with gamepad sources), then its stick's X axis
        InputDevice pad = new InputDevice.Builder().setId(77).setName("pad")
                .setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK).build();
        sends(() -> {
            for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
                // Device id 77 with gamepad source; setDevice attaches the built device so its
                // gamepad and joystick sources can be read.
                KeyEvent k = new KeyEvent(0, 0, action, KeyEvent.KEYCODE_BUTTON_B, 0, 0, 77, 0, 0, InputDevice.SOURCE_GAMEPAD);
                shadowOf(k).setDevice(pad);
                p.dispatchKeyEvent(k);
            }
            // Stick X at 1f is sent as axis 0 at 32767.
            p.dispatchGenericMotionEvent(ev(MotionEvent.ACTION_MOVE, InputDevice.SOURCE_JOYSTICK, 0, 1f, 0, 0));
        }, "198 joystick entries(index,state,0): (49,128,0)", "198 joystick entries(index,state,0): (49,0,0)",
                "198 joystick entries(index,state,0): (0,32767,0)");
        // the first controller button hides the on-screen pad
        assertEquals(View.INVISIBLE, p.findViewById(R.id.gamePadLayer).getVisibility());
    }
}
