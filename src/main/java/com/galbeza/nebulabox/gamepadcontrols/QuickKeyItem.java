/*
 * Turns a view into a hold-to-press key: touching down sends a press of the current key value
 * through the NetMessager and flushes it at once, while lifting or cancelling sends the release,
 * and the background swaps between the pressed and released drawables. The key field is read on
 * each touch, so it can change after bindView.
 */
package com.galbeza.nebulabox.gamepadcontrols;

import android.view.MotionEvent;
import android.view.View;

import com.galbeza.nebulabox.NetMessager;
import com.galbeza.nebulabox.R;

public class QuickKeyItem {

    private NetMessager netMessager;
    public int key;
    public QuickKeyItem(NetMessager netMessager)
    {
        this.netMessager = netMessager;
    }
    public void bindView(View view)
    {
        view.setClickable(false);
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:{
                        // The byte cast keeps the low 8 bits, so key 300 sends 44.
                        netMessager.sendKeyPress((byte) key);
                        netMessager.flush();
                        view.setBackgroundResource(R.drawable.vkbd_button_pressed);
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:{
                        netMessager.sendKeyRelease((byte) key);
                        netMessager.flush();
                        view.setBackgroundResource(R.drawable.vkbd_button_release);
                        break;}
                }
                // Returning true consumes the down event, so the UP and CANCEL events for the same
                // gesture reach this listener.
                return true;
            }
        });
    }
}
