/*
 * Turns touches on a bound view into mouse messages sent through a NetMessager: a button press on
 * touch down, movement or wheel scrolling while the finger moves, and a release on lift or cancel.
 * Touch coordinates are divided by the frame zone's source scale, so all positions are in
 * source-frame units. When the window touch pad's mouseMoveMode is nonzero, only relative offsets
 * and coordinate-free button states are sent; when it is zero, an absolute cursor is dragged from
 * its position at touch down and stored back in the touch pad. MOVE and UP handling read the state
 * recorded on ACTION_DOWN, and setWindowTouchPad must be called before any touch arrives.
 */
package com.galbeza.nebulabox.gamepadcontrols;

import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;

import com.galbeza.nebulabox.NetMessager;
import com.galbeza.nebulabox.VideoFrameZone;

import org.json.JSONException;
import org.json.JSONObject;

public class GPMouse extends GPControl implements View.OnTouchListener {

    /* Properties */
    public int button;
    /**
     * These three flags come from required JSON keys and decide whether press, drag and release
     * messages are sent at all.
     */
    public boolean isMouseDown = true;
    public boolean isMouseUp = true;
    public boolean isMouseMove = true;
    /**
     * When true, press and release use the frame centre, and the drag origin is reset on every
     * move.
     */
    public boolean isFixCursorAtCenter = false;
    public boolean isCursorCenterStart = false;
    public VideoFrameZone frameZone = null;
    public String text;
    public float mouseXScale = 1.0f;
    public float mouseYScale = 1.0f;

    /**
     * Previous touch position in source units, used to compute per-move offsets.
     */
    private Point lastTouchPos = new Point();
    private Point touchOriginPos = new Point();
    /**
     * Despite its name, this holds the previous touch y in source units, used for wheel deltas.
     */
    private int lastMouseWheelDelta = 0;

    /**
     * Cursor position captured at touch down; absolute-mode drags are added to it.
     */
    private Point cursorPosAtDown = new Point();

    public void setWindowTouchPad(GPTouchPad windowTouchPad) {
        _windowTouchPad = windowTouchPad;
    }

    private GPTouchPad _windowTouchPad;

    /**
     * Button, IsMouseDown, IsMouseUp and IsMouseMove are required, because getInt and getBoolean
     * throw JSONException when a key is absent; the other keys keep their field defaults.
     */
    public GPMouse(NetMessager netMessager,
                   JSONObject jsonObject,
                   VideoFrameZone frameZone) throws JSONException {
        super(netMessager, jsonObject);
        this.frameZone = frameZone;
        button = jsonObject.getInt("Button");
        isMouseDown = jsonObject.getBoolean("IsMouseDown");
        isMouseUp = jsonObject.getBoolean("IsMouseUp");
        isMouseMove = jsonObject.getBoolean("IsMouseMove");
        if (jsonObject.has("IsFixCursorAtCenter")) {
            isFixCursorAtCenter = jsonObject.getBoolean("IsFixCursorAtCenter");
        }
        if (jsonObject.has("IsCursorCenterStart")) {
            isCursorCenterStart = jsonObject.getBoolean("IsCursorCenterStart");
        }
        if (jsonObject.has("Text")) {
            text = jsonObject.getString("Text");
        }
        if (jsonObject.has("MouseXScale")) {
            mouseXScale = (float) jsonObject.getDouble("MouseXScale");
        }
        if (jsonObject.has("MouseYScale")) {
            mouseYScale = (float) jsonObject.getDouble("MouseYScale");
        }
    }

    // Button-down command for the configured button; the matching release command is this value + 1
    private short getCommand() {
        // Any other button value yields 0, so its release command becomes 1.
        switch (button) {
            case 0:
                return 211;
            case 1:
                return 215;
            case 2:
                return 213;
            default:
                return 0;
        }
    }

    @Override
    public void bindView(View view) {
        view.setOnTouchListener(this);
    }

    // Resets the mouse offset shortly after the last move event
    private Runnable mouseMoveZeroed;

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // For example, with sourceScaleX 2, a touch at x 400 becomes 200.
        float x = event.getX() / frameZone.sourceScaleX;
        float y = event.getY() / frameZone.sourceScaleY;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                if (isFixCursorAtCenter || isCursorCenterStart) {
                    cursorPosAtDown = new Point(frameZone.sourceFrameWidth / 2, frameZone.sourceFrameHeight / 2);
                } else
                    cursorPosAtDown = new Point(_windowTouchPad.getCursorPos());
                lastTouchPos = new Point((int) x, (int) y);
                touchOriginPos = new Point((int) x, (int) y);
                lastMouseWheelDelta = (int) y;

                if (isMouseDown) {

                    // In relative mode the press carries no position, so it is sent with zeros.
                    if (_windowTouchPad.mouseMoveMode != 0) {
                        netMessager.sendMouseButtonState(getCommand(), (short) 0, (short) 0);
                    } else {
                        final int spx = cursorPosAtDown.x;
                        final int spy = cursorPosAtDown.y;

                        // The cursor is moved to the press point before the press, so the button
                        // goes down where the cursor is.
                        if (isMouseMove)
                            netMessager.sendMouseMove((short) spx, (short) spy);
                        netMessager.sendMouseButtonState(getCommand(), (short) spx, (short) spy);
                    }
                    netMessager.flush();
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (isMouseMove) {
                    if (button == 1) {
                        // For example, if y goes from 100 to 94 with mouseYScale 1, the wheel
                        // delta is -6.
                        int mouseWheelDelta = (int) ((y - lastMouseWheelDelta) * mouseYScale);
                        lastMouseWheelDelta = (int) y;
                        netMessager.sendMouseOffset(0, 0, mouseWheelDelta);
                        netMessager.flush();
                    } else if (_windowTouchPad.mouseMoveMode != 0) {
                        Point offset = new Point();
                        // For example, if x goes from 50 to 53 with mouseXScale 2, the offset is
                        // 6.
                        offset.x = (int) ((x - lastTouchPos.x) * mouseXScale);
                        offset.y = (int) ((y - lastTouchPos.y) * mouseYScale);
                        lastTouchPos = new Point((int) x, (int) y);

                        netMessager.sendMouseOffset(offset.x, offset.y, 0);
                        netMessager.sendMouseMove((short) offset.x, (short) offset.y);
                        netMessager.flush();
                    } else {
                        // For example, with the cursor at (300,200) on down, origin (100,100) and
                        // touch now (110,95), the cursor goes to (310,195).
                        int dx = cursorPosAtDown.x + (int) x - touchOriginPos.x;
                        int dy = cursorPosAtDown.y + (int) y - touchOriginPos.y;
                        _windowTouchPad.setCursorPos(dx, dy);
                        netMessager.sendMouseMove((short) dx, (short) dy);
                        // Resetting the origin makes the next move relative to this position
                        // rather than to the press point.
                        if (isFixCursorAtCenter) {
                            touchOriginPos = new Point((int) x, (int) y);
                        }
                        Point offset = new Point();
                        offset.x = (int) ((x - lastTouchPos.x) * mouseXScale);
                        offset.y = (int) ((y - lastTouchPos.y) * mouseYScale);
                        lastTouchPos = new Point((int) x, (int) y);
                        // A zero step sends no offset message.
                        if (offset.x != 0 || offset.y != 0) {
                            netMessager.sendMouseOffset(offset.x, offset.y, 0);
                        }
                        netMessager.flush();

                        // Each move cancels the pending reset and posts a new one 10 ms later, so
                        // a zero offset is sent only after moves stop for 10 ms.
                        if (mouseMoveZeroed != null)
                            view.removeCallbacks(mouseMoveZeroed);
                        mouseMoveZeroed = () -> {
                            netMessager.sendMouseOffset(0, 0, 0);
                            netMessager.flush();
                        };
                        view.postDelayed(mouseMoveZeroed, 10);
                    }
                } else if (isFixCursorAtCenter) {
                    touchOriginPos = new Point((int) x, (int) y);
                }
                break;
            }
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                if (isMouseUp) {
                    int dx, dy;
                    // The zero offset is queued before the release so that motion stops first.
                    netMessager.sendMouseOffset(0, 0, 0); // stop moving
                    if (_windowTouchPad.mouseMoveMode != 0) {
                        netMessager.sendMouseButtonState((short) (getCommand() + 1),
                                (short) 0, (short) 0);
                    } else {
                        dx = _windowTouchPad.getCursorPos().x;
                        dy = _windowTouchPad.getCursorPos().y;

                        // The release uses the same centre point as the press in these modes.
                        if (isFixCursorAtCenter || isCursorCenterStart) {
                            dx = frameZone.sourceFrameWidth / 2;
                            dy = frameZone.sourceFrameHeight / 2;
                        }
                        netMessager.sendMouseButtonState((short) (getCommand() + 1),
                                (short) dx, (short) dy);
                    }
                    netMessager.flush();
                }
                break;
            }
            default:
                break;
        }
        // Returning true consumes every event, so the view keeps receiving the rest of the
        // gesture.
        return true;
    }
}
