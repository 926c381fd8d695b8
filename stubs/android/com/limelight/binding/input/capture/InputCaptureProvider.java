// Stand-in for the external game-streaming client's InputCaptureProvider
// (com.limelight.binding.input.capture): pointer capture on a view through Android's own
// requestPointerCapture / releasePointerCapture, and the relative mouse axes of an event.
// Written from the project's callers; not the client's code.
package com.limelight.binding.input.capture;

import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

public class InputCaptureProvider {
    private final View view;

    public InputCaptureProvider(View view) {
        this.view = view;
    }

    public void enableCapture() {
        view.requestPointerCapture();
    }

    public void disableCapture() {
        view.releasePointerCapture();
    }

    public boolean eventHasRelativeMouseAxes(MotionEvent event) {
        return event.isFromSource(InputDevice.SOURCE_MOUSE_RELATIVE);
    }

    /** A captured (relative-source) event reports its deltas as X/Y. */
    public float getRelativeAxisX(MotionEvent event) {
        if (event.isFromSource(InputDevice.SOURCE_MOUSE_RELATIVE)) {
            return event.getX();
        }
        return event.getAxisValue(MotionEvent.AXIS_RELATIVE_X);
    }

    public float getRelativeAxisY(MotionEvent event) {
        if (event.isFromSource(InputDevice.SOURCE_MOUSE_RELATIVE)) {
            return event.getY();
        }
        return event.getAxisValue(MotionEvent.AXIS_RELATIVE_Y);
    }
}
