/*
 * Binds one on-screen key to a touch listener that sends either a gamepad button value or a
 * keyboard key press and release through netMessager, configured from JSON. With dartle enabled, a
 * held keyboard key is released and pressed again in a loop of delayed posts on the view until the
 * finger lifts.
 */
package com.galbeza.nebulabox.gamepadcontrols;

import android.view.MotionEvent;
import android.view.View;

import com.galbeza.nebulabox.NetMessager;

import org.json.JSONException;
import org.json.JSONObject;

public class GPVirtualKey extends GPControl implements View.OnTouchListener {
    public boolean isGamepadButton;
    public boolean isDartle;
    public int key;
    public String text;

    private boolean darting = false;

    /**
     * Key and Text are required, since getInt and getString throw JSONException when they are
     * absent; the two flags default to false.
     */
    public GPVirtualKey(NetMessager messager, JSONObject data) throws JSONException {
        super(messager, data);
        if (data.has("IsGamePadButton")) {
            isGamepadButton = data.getBoolean("IsGamePadButton");
        }
        key = data.getInt("Key");
        text = data.getString("Text");

        if (data.has("IsDartle")) {
            isDartle = data.getBoolean("IsDartle");
        }
    }

    @Override
    public void bindView(View view) {
        // The listener returns true for every event, so the view consumes touches itself instead
        // of acting as a click target.
        view.setClickable(false);
        view.setOnTouchListener(this);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                if (isGamepadButton) {
                    // The gamepad button is sent with value 128 on down and 0 on up.
                    netMessager.sendJoystickButton2(key, 128);
                    netMessager.flush();
                }
                else {
                    netMessager.sendKeyPress((byte) key).flush();
                    if (isDartle) {
                        darting = true;
                        dartleStart(v);
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if (isGamepadButton) {
                    netMessager.sendJoystickButton2(key, 0);
                    netMessager.flush();
                }
                else {
                    // While darting, the loop already sends releases, so the lift skips its own.
                    // Clearing darting stops the loop, whose pending step still ends in a release.
                    if (!darting) {
                        netMessager.sendKeyRelease((byte) key).flush();
                    }
                    darting = false;
                }
                break;
        }
        return true;
    }

    /**
     * Releases the key 50 ms after each press and, if still darting, presses it again 50 ms later
     * and repeats, giving a 100 ms cycle.
     */
    private void dartleStart(View v) {
        v.postDelayed(() -> {
            netMessager.sendKeyRelease((byte) key).flush();
            if (darting) {
                v.postDelayed(() -> {
                    netMessager.sendKeyPress((byte) key).flush();
                    dartleStart(v);
                }, 50);
            }
        }, 50);
    }
}
