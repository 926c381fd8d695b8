package com.galbeza.nebulabox.controls;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * Game-pad button: shows the pressed drawable while a finger is down and its own background
 * otherwise. The switch is made in dispatchTouchEvent, ahead of the touch listener, because the
 * game-pad controls set listeners that consume every event.
 */
public class GamePadButtonView extends TextView {
    private int pressedResource = 0;
    private boolean showingPressed = false;
    private Drawable releasedBackground;

    public GamePadButtonView(Context context) {
        super(context);
    }

    public void setPressedResource(int resId) {
        pressedResource = resId;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (pressedResource != 0) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    if (!showingPressed) {
                        showingPressed = true;
                        releasedBackground = getBackground();
                        setBackgroundResource(pressedResource);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (showingPressed) {
                        showingPressed = false;
                        setBackground(releasedBackground);
                    }
                    break;
            }
        }
        return super.dispatchTouchEvent(event);
    }
}
