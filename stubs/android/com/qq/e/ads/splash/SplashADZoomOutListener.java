// Stand-in for the ad SDK's SplashADZoomOutListener (com.qq.e.ads.splash): the splash
// callbacks plus the zoom-out ones SplashActivity implements. Written from the project's
// callers; not the SDK's code.
package com.qq.e.ads.splash;

public interface SplashADZoomOutListener extends SplashADListener {
    void onZoomOut();

    void onZoomOutPlayFinish();

    boolean isSupportZoomOut();
}
