/*
 * Forwards calls from the main page's script to MainActivity. Calls that touch the UI are posted
 * with runOnUiThread, so the script gets control back before they run, and posted calls run in the
 * order they were made. A few, including those that must act or answer before the call returns,
 * run directly on the bridge thread. Arguments are passed through unchanged, with no checks here.
 */
package com.galbeza.nebulabox;

import android.content.Intent;
import android.webkit.JavascriptInterface;

/**
 * 主页面的JS桥，以 external 与 shellapi 两个名字加入 MainActivity 的 WebView。
 * 网页调用在 JavaBridge 线程上到达，涉及界面的调用转到UI线程执行。
 */
public class JSExternal {
    private final MainActivity activity;

    public JSExternal(MainActivity activity) {
        this.activity = activity;
    }

    // 由注入脚本调用 ---------------------------------------------

    @JavascriptInterface
    public void setInputFileFilter(String filter) {
        // 直接设置，保证在随后的文件选择之前生效
        activity.setInputFileFilter(filter);
    }

    @JavascriptInterface
    public void showIAD(String adPosId) {
        // Called without a thread switch, so any thread handling is left to MainActivity.showIAD.
        activity.showIAD(adPosId);
    }

    @JavascriptInterface
    public void loadRetroGamePage5(String retroGameUrl, boolean replace, String eJSCore, String eJSOldCores,
                                   String eJSBios, String eJSGame, String eJSGameParent, String eJSGameName) {
        // Posted to the UI thread, so the script returns before the activity method runs.
        activity.runOnUiThread(() -> activity.loadRetroGamePage5(retroGameUrl, replace, eJSCore, eJSOldCores,
                eJSBios, eJSGame, eJSGameParent, eJSGameName));
    }

    // 由网页调用 -------------------------------------------------

    @JavascriptInterface
    public void startRetroGamePage(String retroGameUrl, boolean replace, String eJSCore, String eJSOldCores,
                                   String eJSBios, String eJSGame, String eJSGameParent, String eJSGameName,
                                   String codeInject) {
        activity.runOnUiThread(() -> activity.startRetroGamePage(retroGameUrl, replace, eJSCore, eJSOldCores,
                eJSBios, eJSGame, eJSGameParent, eJSGameName, codeInject));
    }

    @JavascriptInterface
    public void loadRetroGamePage4(String retroGameUrl, String gameLoaderUrl, String eJSGameName,
                                   String codeInject, boolean replace) {
        activity.runOnUiThread(() -> activity.loadRetroGamePage4(retroGameUrl, gameLoaderUrl, eJSGameName,
                codeInject, replace));
    }

    @JavascriptInterface
    public void setRewardVideoAd(String adPosId, String userId, String verifyString) {
        activity.runOnUiThread(() -> activity.setRewardVideoAd(adPosId, userId, verifyString));
    }

    @JavascriptInterface
    public void showRewardVideoAd(String adPosId) {
        activity.runOnUiThread(() -> activity.showRewardVideoAd(adPosId));
    }

    @JavascriptInterface
    public void removeRewardVideoAd(String adPosId) {
        activity.runOnUiThread(() -> activity.removeRewardVideoAd(adPosId));
    }

    @JavascriptInterface
    public void quickPlayGame(String orderId, String console, String gameName, String wanEndPoint,
                              String lanEndPoint, String workerDId, int httpSrvPort) {
        activity.runOnUiThread(() -> activity.quickPlayGame(orderId, console, gameName, wanEndPoint,
                lanEndPoint, workerDId, httpSrvPort));
    }

    @JavascriptInterface
    public void playGame(String orderId, String console, String gameName, String wanEndPoint,
                         String lanEndPoint, String workerDeviceId, int httpSrvPort) {
        activity.runOnUiThread(() -> activity.playGame(orderId, console, gameName, wanEndPoint,
                lanEndPoint, workerDeviceId, httpSrvPort));
    }

    @JavascriptInterface
    public void disablePullDownRefresh(boolean disable) {
        activity.runOnUiThread(() -> activity.disablePullDownRefresh(disable));
    }

    @JavascriptInterface
    public void setFullScreen(boolean value) {
        // Runs on the bridge thread; any UI work has to be moved to the UI thread by
        // MainActivity.setFullScreen itself.
        activity.setFullScreen(value);
    }

    @JavascriptInterface
    public int getClientVersion() {
        // Called directly rather than posted, because runOnUiThread can't hand a value back to the
        // script.
        return activity.getClientVersion();
    }

    @JavascriptInterface
    public void setNickName(String nickName) {
        // A static method, so it does not depend on this activity instance.
        MainActivity.setNickName(nickName);
    }

    @JavascriptInterface
    public void goMoonLight() {
        activity.runOnUiThread(() -> activity.goMoonLight());
    }

    @JavascriptInterface
    public void requestRunGameSendFailed() {
        activity.runOnUiThread(() -> activity.requestRunGameSendFailed());
    }

    @JavascriptInterface
    public void memberLogin(String userId, String ticket) {
        // Runs on the bridge thread, not the UI thread, like memberLogout below.
        activity.getClient().memberLogin(userId, ticket);
    }

    @JavascriptInterface
    public void memberLogout() {
        activity.getClient().memberLogout();
    }

    @JavascriptInterface
    public void startEmulatorGames(String url) {
        activity.runOnUiThread(() -> {
            // Opens EmulatorGamesActivity with the page's url as the url extra, started from the
            // UI thread.
            Intent intent = new Intent(activity, EmulatorGamesActivity.class);
            intent.putExtra("url", url);
            activity.startActivity(intent);
        });
    }
}
