// Stand-in for the ad SDK's SplashAD (com.qq.e.ads.splash). No ad is ever served here: every
// fetch answers the listener on the main thread with onNoAD. Written from the project's
// callers; not the SDK's code.
package com.qq.e.ads.splash;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import com.qq.e.comm.util.AdError;

public class SplashAD {
    private final SplashADListener listener;

    public SplashAD(Activity activity, String posId, SplashADListener listener, int fetchDelay) {
        this.listener = listener;
    }

    public void fetchAndShowIn(ViewGroup container) {
        answerNoAD();
    }

    public void fetchAdOnly() {
        answerNoAD();
    }

    /** Nothing is ever loaded, so there is nothing to show. */
    public void showAd(ViewGroup container) {
    }

    public String getECPMLevel() {
        return "";
    }

    private void answerNoAD() {
        new Handler(Looper.getMainLooper()).post(() -> listener.onNoAD(new AdError(5004, "no ad is served here")));
    }
}
