/*
 * Turns touches, mouse-device events and two-finger gestures on the video view into mouse messages
 * sent through the inherited netMessager. The four-argument window_OnTouch maps view pixels into
 * source-frame pixels using frameZone, clamps them into cursorPos and forwards them to the
 * six-argument overload. That overload dispatches on the masked action: second-finger down and up
 * handle two-finger taps and scrolling, down and up send button codes or run tap and long-press
 * gestures, and move sends absolute positions and relative offsets. Gesture state lives in fields
 * shared across events: origin and last positions, pressed flags, timestamps, the two-finger state
 * and Runnables posted on the window. Events must therefore arrive in order on the view's thread.
 * padForMouseRight_OnTouch drives a separate pad that holds code 213 while dragging around a point
 * near the frame center.
 */
package com.galbeza.nebulabox.gamepadcontrols;

import android.app.Activity;
import android.graphics.Point;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;

import com.limelight.binding.input.capture.InputCaptureProvider;
import com.galbeza.nebulabox.NetMessager;
import com.galbeza.nebulabox.VideoFrameZone;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import org.json.JSONException;
import org.json.JSONObject;

public class GPTouchPad extends GPControl {
    /**
     * Supplies margins, scale factors and source frame size for converting view pixels to frame
     * pixels; it is read on every touch, so it must be assigned before input arrives.
     */
    public VideoFrameZone frameZone;
    /**
     * With 0, absolute positions go out through sendMouseMove and button messages carry them; with
     * any other value, button messages carry 0,0, and with 1, per-move deltas go through
     * sendMouseMove and are zeroed after each move.
     */
    public int mouseMoveMode = 0;
    /**
     * 0: a touch held for a second presses the left button, a short tap clicks it.
     * 1: a second touch within 260 ms presses the left button.
     */
    public int mouseGestureOption = 0;
    /**
     * Filled from the MouseMode key; 255 makes the four-argument handler return false, and 2, or 1
     * with the cursor hidden, selects the gesture handling on touch down.
     */
    public int cameraMode = 0;
    public float mouseXScale = 1f;
    public float mouseYScale = 1f;
    public boolean cursorVisible = true;
    /**
     * When false, move events still drive two-finger scrolling and cancel pending taps, but send
     * no cursor motion.
     */
    public boolean allowPaddledMouseMove = true; // default true
    /**
     * Read only by padForMouseRight_OnTouch: when true, the origin is reset on each move, so the
     * sent position is the center plus the latest step only.
     */
    public boolean isRBPressedFixCursor = false; // default false

    /**
     * Starts true, but setData clears it unless the JSON sets it, so any configured pad defaults
     * to no long-touch right button.
     */
    private boolean isRButtonFromLongTouch = true;
    /**
     * In absolute mode, moves are sent relative to the frame center and the cursor is sent back to
     * the center on release.
     */
    private boolean isFixCursorAtCenter = false; // default false
    /**
     * Position of the current touch down; compared against later positions for the 15 px and 30 px
     * movement thresholds.
     */
    private Point mouseOriginPos = new Point();
    /**
     * Previous frame position; the difference from it gives the relative offset of the next move.
     */
    private Point lastMousePos = new Point();
    /**
     * Always kept inside the frame by setCursorPos.
     */
    private Point cursorPos = new Point();

    public Point getCursorPos() {
        return cursorPos;
    }

    /**
     * Clamps to the inclusive range 0..width and 0..height; with width 1920, x = 2000 becomes 1920
     * and x = -5 becomes 0.
     */
    public void setCursorPos(int x, int y) {
        if (x < 0) {
            x = 0;
        }
        if (x > frameZone.sourceFrameWidth) {
            x = frameZone.sourceFrameWidth;
        }

        if (y < 0) {
            y = 0;
        }
        if (y > frameZone.sourceFrameHeight) {
            y = frameZone.sourceFrameHeight;
        }

        cursorPos.x = x;
        cursorPos.y = y;
    }

    private InputCaptureProvider inputCaptureProvider = null;

    /**
     * Time of the last touch press, reset by moves over 15 px; the long-touch right button needs
     * more than 260 ms since then.
     */
    private long lastTouchTimeForMouseRButton;

    /**
     * Time of the previous touch down, used to detect a second tap within 260 ms in gesture option
     * 1.
     */
    private long lastTouchTimeForCombo;

    public void enableCapture() {
        if (inputCaptureProvider != null) {
            inputCaptureProvider.enableCapture();
        }
    }

    public void disableCapture() {
        if (inputCaptureProvider != null) {
            inputCaptureProvider.disableCapture();
        }
    }

    /**
     * Each flag records a mouse-device button already reported as pressed, so press and release
     * codes are each sent once per change of the button bits.
     */
    private boolean lastLeftButtonPressed = false;
    private boolean lastRightButtonPressed = false;
    private boolean lastMiddleButtonPressed = false;
    /**
     * True while a touch press is outstanding, so the release path knows to send code 212.
     */
    private boolean lastTouchPressed = true;

    /**
     * 0 means no second finger, 1 a second finger down that has moved 15 px or less, and 2 means
     * two-finger scrolling.
     */
    private int lastPointer2State = 0;
    private Point lastPointer2DownPoint;

    /**
     * True between a gesture-mode touch down and the long-press firing or a move over 15 px; while
     * set, lifting the finger produces a quick click.
     */
    private boolean canRaiseMouseClick = false;
    /**
     * The pending long-press action, kept so that a second finger, a large move or a quick release
     * can cancel it.
     */
    private Runnable fingerHotAction;
    /**
     * The pending job that zeros relative motion after moves; each move replaces it.
     */
    private Runnable mouseMoveZeroed;

    public GPTouchPad(NetMessager messager) {
        super(messager);
    }

    @Override
    public void bindView(View view) {
        Activity activity = (Activity) view.getContext();
        // The provider is used to toggle capture and to read relative axes from mouse devices
        // during moves.
        inputCaptureProvider = InputCaptureManager.getInputCaptureProvider(activity, view, null);
    }

    public void setData(JSONObject data) throws JSONException {
        // Keys absent from the JSON keep their current values, except this flag, which falls back
        // to false.
        isRButtonFromLongTouch = false;

        if (data.has("MouseMode")) {
            cameraMode = data.getInt("MouseMode");
        }
        if (data.has("AllowPaddledMouseMove")) {
            allowPaddledMouseMove = data.getBoolean("AllowPaddledMouseMove");
        }
        if (data.has("IsRBPressedFixCursor")) {
            isRBPressedFixCursor = data.getBoolean("IsRBPressedFixCursor");
        }
        if (data.has("IsRButtonFromLongTouch")) {
            isRButtonFromLongTouch = data.getBoolean("IsRButtonFromLongTouch");
        }
        if (data.has("IsFixCursorAtCenter")) {
            isFixCursorAtCenter = data.getBoolean("IsFixCursorAtCenter");
        }
        if (data.has("MouseXScale")) {
            mouseXScale = (float) data.getDouble("MouseXScale");
        }
        if (data.has("MouseYScale")) {
            mouseYScale = (float) data.getDouble("MouseYScale");
        }
    }

    /**
     * Returns false without consuming the event when cameraMode is 255; otherwise it always
     * returns the overload's result.
     */
    public boolean window_OnTouch(View window, View viewFingerHot, MotionEvent event) {
        if (cameraMode == 255) {
            return false;
        }

        // Removes the frame margin and divides by the scale; with x 200, marginLeft 40 and scaleX
        // 0.5 this gives 320.
        double pX = (event.getX() - frameZone.frameMarginLeft) / frameZone.sourceScaleX;
        double pY = (event.getY() - frameZone.frameMarginTop) / frameZone.sourceScaleY;
        setCursorPos((int) pX, (int) pY);

        return window_OnTouch(window, viewFingerHot, cursorPos.x, cursorPos.y, event, false);
    }
    /**
     * pX and pY are frame coordinates; isGPTriggerAndPad enables the long-touch right button on
     * release. The method returns true for every action, including ones it ignores.
     */
    public boolean window_OnTouch(View window, View viewFingerHot, float pX, float pY, MotionEvent event, boolean isGPTriggerAndPad) {
        int action = event.getAction();
        // Events from mouse sources use button bits and relative axes, while finger touches use
        // the tap and gesture logic.
        boolean isRelativeOrMouseDeviceEvent =
                (event.getSource() & InputDevice.SOURCE_MOUSE) == InputDevice.SOURCE_MOUSE ||
                (event.getSource() & InputDevice.SOURCE_MOUSE_RELATIVE) == InputDevice.SOURCE_MOUSE_RELATIVE;

        final float absMouseX;
        final float absMouseY;
        if (mouseMoveMode == 0) { // set abs mouse position when mouseMoveMode == 0
            absMouseX = pX;
            absMouseY = pY;
        } else {
            absMouseX = 0f;
            absMouseY = 0f;
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
                // Only the second finger counts; a third finger leaves the two-finger state alone.
                if (event.getPointerCount() == 2) {
                    // A second finger cancels the pending long press so that a two-finger gesture
                    // does not also press code 211.
                    window.removeCallbacks(fingerHotAction);
                    lastPointer2State = 1;
                    lastPointer2DownPoint = new Point((int) pX, (int) pY);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                if (event.getPointerCount() == 2) {
                    // A second finger lifted without scrolling is a two-finger tap: code 213 goes
                    // out now and 214 after 50 ms, with the first flush sending 213 without
                    // waiting.
                    if (lastPointer2State == 1) { // RButton
                        netMessager.sendMouseButtonState((short) 213, (short) absMouseX, (short) absMouseY);
                        window.postDelayed(() -> {
                            netMessager.sendMouseButtonState((short) 214, (short) absMouseX, (short) absMouseY);
                            netMessager.flush();
                        }, 50);
                        netMessager.flush();
                    }
                    // With two pointers, the finger still down is whichever index is not lifting.
                    int pointer2Index = event.getActionIndex() == 0 ? 1 : 0;
                    MotionEvent.PointerCoords lastPointerCoords = new MotionEvent.PointerCoords();
                    event.getPointerCoords(pointer2Index, lastPointerCoords);
                    // Re-bases lastMousePos on the remaining finger so the next one-finger move
                    // does not jump by the distance between fingers.
                    lastMousePos.x = (int) ((lastPointerCoords.x - frameZone.frameMarginLeft) / frameZone.sourceScaleX);
                    lastMousePos.y = (int) ((lastPointerCoords.y - frameZone.frameMarginTop) / frameZone.sourceScaleY);
                    lastPointer2State = 0;
                }
                break;

            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_BUTTON_PRESS: {
                // Both the origin and the last position start at the touch point for the threshold
                // and delta math.
                lastMousePos = new Point((int) pX, (int) pY);
                mouseOriginPos = new Point((int) pX, (int) pY);

                if (mouseMoveMode == 0) {
                    netMessager.sendMouseMove((short) pX, (short) pY);
                }

                // For mouse devices, only buttons newly set in the button state send press codes,
                // guarded by the pressed flags.
                if (isRelativeOrMouseDeviceEvent) {
                    if (!lastLeftButtonPressed && (event.getButtonState() & BUTTON_PRIMARY) != 0) {
                        lastLeftButtonPressed = true;
                        netMessager.sendMouseButtonState((short) 211, (short) absMouseX, (short) absMouseY);
                    }
                    if (!lastRightButtonPressed && (event.getButtonState() & BUTTON_SECONDARY) != 0) {
                        lastRightButtonPressed = true;
                        netMessager.sendMouseButtonState((short) 213, (short) absMouseX, (short) absMouseY);
                    }
                    if (!lastMiddleButtonPressed && (event.getButtonState() & BUTTON_TERTIARY) != 0) {
                        lastMiddleButtonPressed = true;
                        netMessager.sendMouseButtonState((short) 215, (short) absMouseX, (short) absMouseY);
                    }
                } else if (cameraMode == 2 ||
                        cameraMode == 1 && !cursorVisible) {
                    if (mouseGestureOption == 0) {
                        // Marks this touch as a potential tap until the long press fires or the
                        // finger moves over 15 px.
                        canRaiseMouseClick = true;
                        // Read now: the event is recycled once dispatch returns.
                        final int hotX = (int) event.getX(), hotY = (int) event.getY();
                        // After 1000 ms held, the long press shows the finger marker, sends code
                        // 211 and clears canRaiseMouseClick so the release does not click again;
                        // lastTouchPressed makes the release send 212.
                        window.postDelayed(fingerHotAction = () -> {
                            lastTouchPressed = true;
                            canRaiseMouseClick = false;
                            viewFingerHot.setVisibility(View.VISIBLE);
                            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) viewFingerHot.getLayoutParams();
                            // Offsets by half the marker size so the marker is centered on the
                            // touch point.
                            layoutParams.setMargins(hotX - viewFingerHot.getWidth() / 2, hotY - viewFingerHot.getHeight() / 2, 0, 0);
                            viewFingerHot.setLayoutParams(layoutParams);
                            // Fades to near zero and doubles in size around its center over 200
                            // ms, then the listener hides the marker.
                            AnimationSet aninationSet = new AnimationSet(true);
                            aninationSet.setDuration(200);
                            AlphaAnimation animationAlpha = new AlphaAnimation(1f, 0.01f);
                            animationAlpha.setDuration(200);
                            aninationSet.addAnimation(animationAlpha);
                            ScaleAnimation animationScale = new ScaleAnimation(1f, 2f, 1f, 2f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                            animationScale.setDuration(200);
                            aninationSet.addAnimation(animationScale);
                            aninationSet.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {

                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    viewFingerHot.setVisibility(View.INVISIBLE);
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {

                                }
                            });
                            viewFingerHot.startAnimation(aninationSet);

                            netMessager.sendMouseButtonState((short) 211, (short) absMouseX, (short) absMouseY);
                            netMessager.flush();
                        }, 1000);
                    } else if (mouseGestureOption == 1) {
                        // Double tap: a down within 260 ms of the previous down presses code 211;
                        // for example, downs at 1000 ms and 1200 ms differ by 200 ms, so the
                        // second one presses. The timestamp updates on every down.
                        if (System.currentTimeMillis() - lastTouchTimeForCombo < 260) {
                            lastTouchPressed = true;
                            lastTouchTimeForMouseRButton = System.currentTimeMillis();
                            netMessager.sendMouseButtonState((short) 211, (short) absMouseX, (short) absMouseY);
                        }
                        lastTouchTimeForCombo = System.currentTimeMillis();
                    }
                } else {
                    // In the remaining cases, every touch down presses code 211 at once and
                    // records the time for the long-touch check.
                    lastTouchPressed = true;
                    lastTouchTimeForMouseRButton = System.currentTimeMillis();
                    netMessager.sendMouseButtonState((short) 211, (short) absMouseX, (short) absMouseY);
                }
                netMessager.flush();
            }
            break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_BUTTON_RELEASE:
                // For mouse devices, release codes go out only for buttons whose bits have cleared
                // since they were reported pressed.
                if (isRelativeOrMouseDeviceEvent) {
                    if (lastLeftButtonPressed && (event.getButtonState() & BUTTON_PRIMARY) == 0)
                    {
                        lastLeftButtonPressed = false;
                        netMessager.sendMouseButtonState((short) 212, (short) absMouseX, (short) absMouseY);
                        netMessager.flush();
                    }
                    if (lastRightButtonPressed && (event.getButtonState() & BUTTON_SECONDARY) == 0)
                    {
                        lastRightButtonPressed = false;
                        netMessager.sendMouseButtonState((short) 214, (short) absMouseX, (short) absMouseY);
                        netMessager.flush();
                    }
                    if (lastMiddleButtonPressed && (event.getButtonState() & BUTTON_TERTIARY) == 0) {
                        lastMiddleButtonPressed = false;
                        netMessager.sendMouseButtonState((short) 216, (short) absMouseX, (short) absMouseY);
                        netMessager.flush();
                    }
                } else {
                    // A quick lift before the long press fires cancels it and sends a click: code
                    // 211 now and 212 after 50 ms.
                    if (canRaiseMouseClick) {
                        window.removeCallbacks(fingerHotAction);
                        netMessager.sendMouseButtonState((short) 211, (short) absMouseX, (short) absMouseY);
                        window.postDelayed(() -> {
                            netMessager.sendMouseButtonState((short) 212, (short) absMouseX, (short) absMouseY);
                            netMessager.flush();
                        }, 50);
                    }

                    // Releases the press made on touch down, by the long press or by a double tap.
                    if (lastTouchPressed) {
                        netMessager.sendMouseButtonState((short) 212, (short) absMouseX, (short) absMouseY);
                    }

                    // relative mouse to 0
                    netMessager.sendMouseOffset(0, 0, 0);
                    // Sends the zero offset together with any release codes.
                    netMessager.flush();

                    // Sends the cursor back to the frame center, for example 960,540 on a
                    // 1920x1080 frame.
                    if (mouseMoveMode == 0 && isFixCursorAtCenter) {
                        int absMouseX2 = frameZone.sourceFrameWidth / 2;
                        int absMouseY2 = frameZone.sourceFrameHeight / 2;
                        netMessager.sendMouseMove((short) absMouseX2, (short) absMouseY2);
                        netMessager.flush();
                    }

                    // A right button from a long touch needs a true isGPTriggerAndPad, the flag
                    // set, more than 260 ms since the press and a finger within 30 px of the
                    // origin. A move of (20, 20) gives 800, which is within 900 and fires; (25,
                    // 20) gives 1025 and does not.
                    if (lastTouchPressed) { // show long press RButton
                        lastTouchPressed = false;
                        if (isGPTriggerAndPad) {
                            if (isRButtonFromLongTouch && (System.currentTimeMillis() - lastTouchTimeForMouseRButton) > 260) {
                                float diff_x = pX - mouseOriginPos.x;
                                float diff_y = pY - mouseOriginPos.y;
                                if (diff_x * diff_x + diff_y * diff_y <= 900) { // 30 * 30
                                    netMessager.sendMouseButtonState((short) 213, (short) absMouseX, (short) absMouseY);
                                    window.postDelayed(() -> {
                                        netMessager.sendMouseButtonState((short) 214, (short) absMouseX, (short) absMouseY);
                                        netMessager.flush();
                                    }, 50);
                                    netMessager.flush();
                                }
                            }
                        }
                    }
                }
                break;

            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_HOVER_MOVE:

                // 2Finger Move > 15 px: Check Scroll
                if (lastPointer2State == 1) {
                    float diff_x = pX - lastPointer2DownPoint.x;
                    float diff_y = pY - lastPointer2DownPoint.y;
                    if (diff_x * diff_x + diff_y * diff_y > 15 * 15) { // fixed 15px
                        lastPointer2State = 2;
                    }
                }
                if (lastPointer2State == 2) { // Mouse Scroll started Move.
                    float diffY = pY - lastPointer2DownPoint.y;
                    // Sends the vertical step times 10 in the high 16 bits; a step of 3 px gives
                    // 30 << 16 = 1966080. The down point is then re-based so each message carries
                    // only the latest step.
                    netMessager.sendMouseOffsetZ((int) absMouseX, (int) absMouseY, (int) (diffY * 10) << 16);
                    lastPointer2DownPoint = new Point((int) pX, (int) pY);
                    lastMousePos = new Point((int) pX, (int) pY);
                    netMessager.flush();
                    // Returning here skips cursor motion and the wheel check while scrolling.
                    return true;
                }

                // Move > 15 px: Disable RButton_Press
                float diff_x = pX - mouseOriginPos.x;
                float diff_y = pY - mouseOriginPos.y;
                // Moving more than 15 px from the origin cancels the tap and the long press and
                // restarts the long-touch timer, so the 260 ms is counted from the last large
                // move.
                if (diff_x * diff_x + diff_y * diff_y > 15 * 15) { // fixed 15px
                    lastTouchTimeForMouseRButton = System.currentTimeMillis();
                    canRaiseMouseClick = false; // disable FingerHot LButton_Press
                    window.removeCallbacks(fingerHotAction);
                }

                if (allowPaddledMouseMove) { // move Cursor
                    if (mouseMoveMode == 0) { // set abs mouse position when mouseMoveMode == 0
                        // The cursor is the frame center plus the step since the previous event,
                        // because the origin is reset every move; a 5 px step on a 1920-wide frame
                        // sends x 965.
                        if (isFixCursorAtCenter) {
                            int absMouseX2 = ((int) pX - mouseOriginPos.x) + frameZone.sourceFrameWidth / 2;
                            int absMouseY2 = ((int) pY - mouseOriginPos.y) + frameZone.sourceFrameHeight / 2;
                            netMessager.sendMouseMove((short) absMouseX2, (short) absMouseY2);
                            mouseOriginPos = new Point((int) pX, (int) pY);
                        } else {
                            netMessager.sendMouseMove((short) pX, (short) pY);
                        }
                    }

                    int deltaDiffx1 = 0;
                    int deltaDiffy1 = 0;
                    // Mouse devices with relative axes use the provider's raw motion; otherwise
                    // the delta is the frame-pixel difference, so a 10 px move with scale 1.5
                    // gives 15.
                    if (isRelativeOrMouseDeviceEvent && inputCaptureProvider.eventHasRelativeMouseAxes(event)) {
                        deltaDiffx1 = (int) (inputCaptureProvider.getRelativeAxisX(event) * mouseXScale);
                        deltaDiffy1 = (int) (inputCaptureProvider.getRelativeAxisY(event) * mouseYScale);
                    } else {
                        deltaDiffx1 = (int) ((pX - lastMousePos.x) * mouseXScale);
                        deltaDiffy1 = (int) ((pY - lastMousePos.y) * mouseYScale);
                    }

                    // Stored after the delta is computed so the next move measures from here.
                    lastMousePos = new Point((int) pX, (int) pY);

                    if (mouseMoveMode == 1) {
                        netMessager.sendMouseMove((short) deltaDiffx1, (short) deltaDiffy1);
                    }

                    // Zero deltas are skipped; the scheduled job sends the zero offset instead.
                    if (deltaDiffx1 != 0 || deltaDiffy1 != 0) {
                        netMessager.sendMouseOffset(deltaDiffx1, deltaDiffy1, 0);
                    }
                    netMessager.flush();

                    // Reset the relative movement shortly after the last move
                    if (mouseMoveZeroed != null) {
                        // Cancels the previous zeroing job so the zero offset goes out only 10 ms
                        // after the last move, not between moves.
                        window.removeCallbacks(mouseMoveZeroed);
                    }
                    window.postDelayed(mouseMoveZeroed = new Runnable() {
                        @Override
                        public void run() {
                            if (mouseMoveMode == 1) {
                                netMessager.sendMouseMove((short) 0, (short) 0);
                            }

                            netMessager.sendMouseOffset(0, 0, 0);
                            netMessager.flush();
                        }
                    }, 10);
                }

                break;
        }

        // Runs once as a breakable block: only ACTION_SCROLL from mouse sources reaches the wheel
        // code.
        do {
            if (!isRelativeOrMouseDeviceEvent) break;

            // Mouse wheel
            if (action != MotionEvent.ACTION_SCROLL) {
                break;
            }

            // The vertical axis is negated here and again when sent, so an AXIS_VSCROLL of 1 sends
            // 120 << 16.
            float scrollY = -event.getAxisValue(MotionEvent.AXIS_VSCROLL);
            float scrollX = event.getAxisValue(MotionEvent.AXIS_HSCROLL);

            if (scrollY != 0 || scrollX != 0) {
                netMessager.sendMouseOffsetZ((int) absMouseX, (int) absMouseY, (int) (120 * -scrollY) << 16);
            }
        } while (false);

        return true;
    }

    /**
     * Coordinates are divided by the scale without removing the frame margins, unlike the main
     * handler.
     */
    public boolean padForMouseRight_OnTouch(View view, MotionEvent event) {
        float pX = event.getX() / frameZone.sourceScaleX;
        float pY = event.getY() / frameZone.sourceScaleY;
        switch (event.getAction()) {
            // 0
            case MotionEvent.ACTION_DOWN:
                lastMousePos = new Point((int) pX, (int) pY);
                mouseOriginPos = new Point((int) pX, (int) pY);
                // The press is made 12 px above the frame center; on a 1920x1080 frame that is
                // 960,528.
                int absMouseX2 = frameZone.sourceFrameWidth / 2;
                int absMouseY2 = frameZone.sourceFrameHeight / 2 - 12;
                netMessager.sendMouseMove((short) absMouseX2, (short) absMouseY2);
                netMessager.sendMouseButtonState((short) 213, (short) absMouseX2, (short) absMouseY2);
                netMessager.flush();
                break;

            // 1
            case MotionEvent.ACTION_UP:
                // no break;
            case MotionEvent.ACTION_CANCEL:
                // Releases code 213 at the center plus the offset of the finger from its origin.
                absMouseX2 = (int) pX - mouseOriginPos.x + frameZone.sourceFrameWidth / 2;
                absMouseY2 = (int) pY - mouseOriginPos.y + frameZone.sourceFrameHeight / 2 - 12;
                netMessager.sendMouseButtonState((short) 214, (short) absMouseX2, (short) absMouseY2);

                // relative mouse to 0
                netMessager.sendMouseOffset(0, 0, 0);

                netMessager.flush();
                break;

            // 2
            case MotionEvent.ACTION_MOVE:
                if (isRBPressedFixCursor) { // move to center
                    // With the origin reset each move, the position is the center plus the latest
                    // step; otherwise it is the center plus the total drag, so the cursor follows
                    // the drag from the center.
                    absMouseX2 = ((int) pX - mouseOriginPos.x) + frameZone.sourceFrameWidth / 2;
                    absMouseY2 = ((int) pY - mouseOriginPos.y) + frameZone.sourceFrameHeight / 2 - 12;
                    netMessager.sendMouseMove((short) absMouseX2, (short) absMouseY2);
                    mouseOriginPos = new Point((int) pX, (int) pY);
                } else {
                    absMouseX2 = ((int) pX - mouseOriginPos.x) + frameZone.sourceFrameWidth / 2;
                    absMouseY2 = ((int) pY - mouseOriginPos.y) + frameZone.sourceFrameHeight / 2 - 12;
                    netMessager.sendMouseMove((short) absMouseX2, (short) absMouseY2);
                }

                // Scaled difference from the previous event, computed for both branches.
                int deltaDiffx1 = (int) ((pX - lastMousePos.x) * mouseXScale);
                int deltaDiffy1 = (int) ((pY - lastMousePos.y) * mouseYScale);

                lastMousePos = new Point((int) pX, (int) pY);

                if (deltaDiffx1 != 0 || deltaDiffy1 != 0) {
                    // Writes a raw message of four shorts, code 220, both deltas and 0, straight
                    // to netMessager.
                    ByteBuf bb = Unpooled.buffer();
                    bb.writeShort((short) 220);
                    bb.writeShort((short) deltaDiffx1);
                    bb.writeShort((short) deltaDiffy1);
                    bb.writeShort((short) 0);
                    netMessager.write(bb);
                }
                netMessager.flush();
                break;

            default:
                break;
        }

        return true;
    }

    /**
     * Button bit masks tested against MotionEvent.getButtonState() in the mouse-device branches.
     */
    private static final int BUTTON_PRIMARY = MotionEvent.BUTTON_PRIMARY;
    private static final int BUTTON_SECONDARY = MotionEvent.BUTTON_SECONDARY;
    private static final int BUTTON_TERTIARY = MotionEvent.BUTTON_TERTIARY;
}
