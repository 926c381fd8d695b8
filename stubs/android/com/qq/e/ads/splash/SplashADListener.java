// Stand-in for the ad SDK's SplashADListener (com.qq.e.ads.splash): the splash-ad callbacks
// SplashActivity implements. Written from the project's callers; not the SDK's code.
package com.qq.e.ads.splash;

import com.qq.e.comm.util.AdError;

public interface SplashADListener {
    void onADDismissed();

    void onNoAD(AdError error);

    void onADPresent();

    void onADClicked();

    void onADTick(long millisUntilFinished);

    void onADExposure();

    void onADLoaded(long expireTimestamp);
}
