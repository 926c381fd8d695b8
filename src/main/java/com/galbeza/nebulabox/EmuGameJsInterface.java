/*
 * Passes the emulator games page's two shellapi calls straight to its activity on the bridge
 * thread they arrive on; neither returns anything to the page.
 */
package com.galbeza.nebulabox;

import android.webkit.JavascriptInterface;

/**
 * EmulatorGamesActivity 的JS桥（shellapi），供其注入脚本调用；
 * 被调用的活动方法自己转到UI线程。
 */
public class EmuGameJsInterface {
    private final EmulatorGamesActivity activity;

    public EmuGameJsInterface(EmulatorGamesActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public void showStartGame() {
        activity.showStartGame();
    }

    @JavascriptInterface
    public void showIAD(String posId) {
        activity.showIAD(posId);
    }
}
