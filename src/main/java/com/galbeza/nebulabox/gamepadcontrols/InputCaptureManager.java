package com.galbeza.nebulabox.gamepadcontrols;

import android.app.Activity;
import android.os.Build;
import android.view.View;

import com.limelight.binding.input.capture.InputCaptureProvider;

public class InputCaptureManager {

    /** The provider that captures the pointer on view; a listener, when given, receives the captured events. */
    public static InputCaptureProvider getInputCaptureProvider(Activity activity, View view,
                                                               View.OnCapturedPointerListener listener) {
        if (listener != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            view.setOnCapturedPointerListener(listener);
        }
        return new InputCaptureProvider(view);
    }
}
