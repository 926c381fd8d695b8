/*
 * View that replaces the mouse pointer with a custom bitmap cursor and its hot spot whenever
 * cursorImg is set, and falls back to the default pointer while cursorImg is null.
 */
package com.galbeza.nebulabox.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.PointerIcon;
import android.view.View;

public class ScreenView extends View {
    private int cursorHotSpotX = 0, cursorHotSpotY = 0;
    private Bitmap cursorImg = null;

    public ScreenView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PointerIcon onResolvePointerIcon(MotionEvent event, int pointerIndex) {
        if( null == cursorImg )
        {
            return super.onResolvePointerIcon(event, pointerIndex);
        }
        return PointerIcon.create(cursorImg, cursorHotSpotX, cursorHotSpotY);
    }
}
