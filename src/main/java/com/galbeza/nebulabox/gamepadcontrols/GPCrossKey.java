/*
 * Maps a WheelController's movement either to analog stick values or to held direction keys. For
 * the cross-key case each reported angle is bucketed into one of eight, or four, directions, each
 * direction becomes a ComboKey of one or two keys, and sendChangeDirection releases the old combo
 * and presses the new one, with lastDirection as the only direction state. When a centre key is
 * set, a touch listener sends it and a dead zone around the centre releases the direction.
 * bindView has to run before movement arrives, since it sets the density used for the dead zone
 * and thumb size.
 */
package com.galbeza.nebulabox.gamepadcontrols;

import android.view.MotionEvent;
import android.view.View;

import com.galbeza.nebulabox.KEYtoDIKEY;
import com.galbeza.nebulabox.NetMessager;
import com.galbeza.nebulabox.R;
import com.galbeza.nebulabox.controls.WheelController;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class GPCrossKey extends GPControl implements
        WheelController.OnWheelViewMoveListener, View.OnTouchListener
{
    /**
     * 8 gives 45 degree buckets; any other value uses the four straight directions.
     */
    public int maxDirections = 8;

    private int lastDirection = 0; // 0:none 1-8:direction
    private float dipDensity;
    /**
     * 0 sends direction keys; 1 and 2 send the stick position as analog axis values.
     */
    private int stickType = 0;
    private int dotRaduis;
    /**
     * Raw key codes; the JSON constructor replaces all four from the required Up, Down, Left and
     * Right fields.
     */
    private byte ctlUp = 87; // W
    private byte ctlDown = 83; // S
    private byte ctlLeft = 65; // A
    private byte ctlRight = 68; // D
    /**
     * 0 means no centre key: no touch listener, no dead zone and the larger wheel background.
     */
    private byte pressedKey = 0;

    private KEYtoDIKEY key2dikey = KEYtoDIKEY.getInst();

    public GPCrossKey(NetMessager netManager)
    {
        super(netManager);
    }

    public GPCrossKey(NetMessager netMessager, JSONObject data) throws JSONException
    {
        super(netMessager, data);

        if(data.has("StickType"))
        {
            this.stickType = data.getInt("StickType");
        }
        this.ctlUp = (byte)data.getInt("Up");
        this.ctlDown = (byte)data.getInt("Down");
        this.ctlLeft = (byte)data.getInt("Left");
        this.ctlRight = (byte)data.getInt("Right");
        if(data.has("PressedKey"))
        {
            this.pressedKey = (byte)data.getInt("PressedKey");
        }
        if(data.has("DishRadius"))
        {
            data.getInt("DishRadius");
        }
        if(data.has("DotRadius"))
        {
            this.dotRaduis = data.getInt("DotRadius");
        }
        // Narrowed through byte, so values above 127 wrap to negative.
        this.maxDirections = (byte)data.getInt("MaxDirections");
    }

    public void bindView(View view)
    {
        // Until this runs dipDensity is 0 and dip2px returns 0 for every input.
        dipDensity = view.getContext().getResources().getDisplayMetrics().density;
        if(view instanceof WheelController)
        {
            WheelController wc = (WheelController)view;
            wc.setOnWheelViewMoveListener(this);

            if(this.pressedKey != 0)
            {
                // Registered only when there is a centre key to send.
                view.setOnTouchListener(this);
            }

            if(this.dotRaduis != 0)
            {
                // Math.max lifts a negative radius to 1 dp.
                wc.setThumbCircleRadius(dip2px(Math.max(1, this.dotRaduis)));
            }

            // A joystick keeps the background the loader gave it along with its thumb image.
            if(wc.hasThumbImage())
                return;
            if(this.pressedKey == 0)
                wc.setBackground(R.drawable.wheel_back);
            else
                wc.setBackground(R.drawable.small_direction_key);
        }
    }

    /**
     * Directions run clockwise from 1 = up: 2 up+right, 3 right, 4 down+right, 5 down, 6
     * down+left, 7 left, 8 up+left. Diagonals use the vertical key as the ComboKey's key; anything
     * outside 1 to 8, including 0, gives null.
     */
    public ComboKey getKeysByDirection(int direction)
    {
        switch (direction)
        {
            case 1:
                return new ComboKey(this.ctlUp, key2dikey.get((int) this.ctlUp));
            case 2:
                return new ComboKey(this.ctlUp, key2dikey.get((int) this.ctlUp), key2dikey.get((int) this.ctlRight));
            case 3:
                return new ComboKey(this.ctlRight, key2dikey.get((int) this.ctlRight));
            case 4:
                return new ComboKey(this.ctlDown, key2dikey.get((int) this.ctlDown),key2dikey.get((int) this.ctlRight));
            case 5:
                return new ComboKey(this.ctlDown, key2dikey.get((int) this.ctlDown));
            case 6:
                return new ComboKey(this.ctlDown, key2dikey.get((int) this.ctlDown),key2dikey.get((int) this.ctlLeft));
            case 7:
                return new ComboKey(this.ctlLeft, key2dikey.get((int) this.ctlLeft));
            case 8:
                return new ComboKey(this.ctlUp, key2dikey.get((int) this.ctlUp),key2dikey.get((int) this.ctlLeft));
            default:
                return null;
        }
    }

    /**
     * Releases the previous combo before pressing the new one and flushes once, so moving from up
     * to up+right releases up and presses up and right in one batch.
     */
    void sendChangeDirection(int direction)
    {
        // Repeated reports of the same direction send nothing.
        if(this.lastDirection == direction) return;
        if(direction == 0)
        {
            ComboKey lastKeys = getKeysByDirection(this.lastDirection);
            if (lastKeys != null)
            {
                netMessager.sendKeyRelease(lastKeys.key, lastKeys.dikeysToBytes()).flush();
            }
            this.lastDirection = 0;
            return;
        }

        ComboKey lastKeys = getKeysByDirection(this.lastDirection);
        // newKeys is non-null for 1 to 8, the only nonzero values onValueChanged passes.
        ComboKey newKeys = getKeysByDirection(direction);

        if (lastKeys != null)
        {
            netMessager.sendKeyRelease(lastKeys.key, lastKeys.dikeysToBytes());
        }

        netMessager.sendKeyPress(newKeys.key, newKeys.dikeysToBytes());
        netMessager.flush();

        this.lastDirection = direction;
    }

    public int dip2px(float dpValue)
    {
        return (int) (dpValue * dipDensity + 0.5f);
    }

    /**
     * Called by the wheel on each move; for the stick types the axis ids 0 and 1, or 11 and 14, go
     * to sendJoystickMove2 as they stand.
     */
    @Override
    public void onValueChanged(float value, float length, float x, float y)
    {
        switch(this.stickType)
        {
            case 1:
                HashMap<Integer, Float> map1 = new HashMap<Integer, Float>();
                map1.put(0, x);
                map1.put(1, y);
                netMessager.sendJoystickMove2(map1);
                netMessager.flush();
                break;
            case 2:
                HashMap<Integer, Float> map2 = new HashMap<Integer, Float>();
                map2.put(11, x);
                map2.put(14, y);
                netMessager.sendJoystickMove2(map2);
                netMessager.flush();
                break;
            default: // Cross Key
                if(this.pressedKey != 0 && length != 0)
                {
                    // Dead zone is the dot radius squared, converted from dp: radius 5 at density
                    // 2 gives dip2px(25) = 50, so any length under 50 releases the direction.
                    if(length < dip2px(this.dotRaduis * this.dotRaduis))
                    {
                        sendChangeDirection(0);
                        break;
                    }
                }

                if(this.maxDirections == 8)
                {
                    int direction = 0;
                    if (length != 0)
                    {
                        // Shifting by half a bucket centres each 45 degree bucket on its
                        // direction: value 0 gives 22.5 and direction 1, 350 gives 12.5 and 1, 90
                        // gives 112.5 and 3.
                        double angle = value + 22.5;
                        angle %= 360;
                        direction = 1 + ((int)(angle / 45));
                        sendChangeDirection(direction);
                    }
                    else
                    {
                        sendChangeDirection(0);
                    }
                }
                else
                {
                    int direction = 0;
                    if (length != 0)
                    {
                        value += 45.0f;
                        value %= 360;
                        direction = 1 + ((int)(value / 90));
                        // Maps buckets 1 to 4 onto the straight directions 1, 3, 5, 7: value 100
                        // gives 145, bucket 2, direction 3.
                        direction = direction * 2 - 1;
                        sendChangeDirection(direction);
                    }
                    else
                    {
                        sendChangeDirection(0);
                    }
                }
                break;
        }
    }

    /**
     * Always returns false so the wheel's own touch handling still runs; without a centre key it
     * does nothing.
     */
    @Override
    public boolean onTouch(View v, MotionEvent me)
    {
        if(this.pressedKey == 0) return false;
        switch(me.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                // The wheel refuses a press outside its dish (radius half the width), and then no
                // release reaches this listener, so such a press sends nothing.
                int r = v.getWidth() / 2, rx = (int) me.getX() - r, ry = (int) me.getY() - r;
                if(rx * rx + ry * ry > r * r) break;
                netMessager.sendKeyPress(this.pressedKey).flush();
                break;
            case MotionEvent.ACTION_MOVE:
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                netMessager.sendKeyRelease(this.pressedKey).flush();
                break;
        }
        return false;
    }
}
