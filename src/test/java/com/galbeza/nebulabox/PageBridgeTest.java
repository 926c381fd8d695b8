/*
 * Exercises the parts of MainActivity that the web page reaches: QR scanning and the branch each
 * code kind takes, blob downloads from emulator pages, the staged retro-game page scripts with
 * request interception, and reward and interstitial ads when no ad is served. Every test but the
 * QR decoder test first calls startMain. It starts the StandIns servers, stores consent, builds
 * the activity, lets the splash close and waits for the quick login, then leaves the WebView and
 * its shellapi bridge in fields. Results are read from what the WebView last loaded or evaluated,
 * from toasts and dialogs, and from the servers' logs.
 */
package com.galbeza.nebulabox;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.StandIns;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 6, 10, 11, 12: the QR scan, blob downloads, retro-game pages and ads, through MainActivity and its JS bridge. */
@RunWith(RobolectricTestRunner.class)
public class PageBridgeTest {
    private StandIns s;
    private MainActivity a;
    /**
     * The system WebView behind the activity's web view; its shadow records loaded urls and
     * evaluated scripts.
     */
    private WebView web;
    /**
     * The object the page sees as shellapi; tests call it directly in place of page script.
     */
    private JSExternal api;

    private void startMain() throws Exception {
        s = StandIns.start();
        // Mode 0 is private mode; agreement is stored before the activity is built, so the consent
        // dialog is skipped.
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit()
                .putBoolean("agreeServiceWithPrivacy", true).commit();
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(3000); // no splash ad is served: the overlay closes
        web = (WebView) a.getWebView().getView();
        api = (JSExternal) shadowOf(web).getJavascriptInterface("shellapi");
        // 23808 marks the quick-login line, so the bridge's connection is up before the test body
        // runs.
        waitFor(() -> s.centre.log.stream().anyMatch(l -> l.startsWith("23808")));
    }

    @After
    public void stop() {
        // a stays null when a test never called startMain, as in the QR decode test, so the close
        // is skipped.
        if (a != null) a.getClient().close();
        if (s != null) s.stop();
    }

    @Test
    public void scanAsksCameraThenEachCodeKindTakesItsBranch() throws Exception {
        startMain();
        // Camera permission is not granted yet, so the first click asks for it instead of opening
        // the scanner.
        clickScan();
        ShadowActivity.PermissionsRequest pr = shadowOf(a).getLastRequestedPermission();
        assertEquals(100, pr.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, pr.requestedPermissions);
        // Robolectric carries the permission request as an activity started for result with this
        // action.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(a).getNextStartedActivityForResult().intent.getAction());
        // A denial is answered with a toast.
        a.onRequestPermissionsResult(100, pr.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("您未授予相机的权限，导至此功能无法使用！", ShadowToast.getTextOfLatestToast());
        // Granted from here on, so each scan call reaches the scanner.
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.CAMERA);

        scan("pals://game/7788");
        assertEquals("http://www.boxcloud.example/home/DeviceDiscovery?strict=false&type=game&keyword=pals://game/7788",
                shadowOf(web).getLastLoadedUrl());
        assertEquals("pals://game/7788", a.getSharedPreferences("lastScanQRLink", 0).getString("qrcode", null));

        // Text that starts like JSON but does not parse, and an empty result, each get their own
        // toast.
        scan("{broken");
        assertEquals("连接码错误", ShadowToast.getTextOfLatestToast());
        scan("");
        assertEquals("连接码为空", ShadowToast.getTextOfLatestToast());

        // A quick: code is split at + into 100200300 and pw9; the centre's 221 line carries both,
        // followed by # and a 36-character value of hex digits and hyphens.
        scan("quick:100200300+pw9");
        waitFor(() -> s.centre.log.stream().anyMatch(l -> l.matches("221 100200300 pw9#[-0-9a-f]{36}")));
        // The dialog that follows the centre's answer is awaited by its message.
        waitFor(() -> "账号或密码错误！".equals(latestMessage()));

        // JSON: play request; the route probe finds the worker and the save check asks its HTTP service
        api.memberLogin("u7", "t7");
        // Logging in as u7 first matters, because the save file is named from the user id and the
        // game, so this 3-byte file is the local save the check should find.
        File sav = new File(MyApplication.getUserDataDir(), "sav_u7_mario.zip");
        Files.write(sav.toPath(), new byte[]{1, 2, 3});
        // Both endpoints point at the worker's WebSocket port, so the route probe succeeds
        // whichever one it tries, and HttpSrvPort tells the app where to ask about saves.
        scan("{\"OrderId\":\"o1\",\"GameName\":\"mario\",\"WanEndPoint\":\"127.0.0.1:" + s.worker.wsPort()
                + "\",\"LanEndPoint\":\"127.0.0.1:" + s.worker.wsPort() + "\",\"Worker\":\"" + s.worker.deviceId()
                + "\",\"HttpSrvPort\":\"" + s.worker.httpPort() + "\"}");
        // The worker logs the save query with its parameters in brackets; user and game must match
        // the login and the JSON.
        waitFor(() -> s.worker.log.stream().anyMatch(l -> l.contains("http GET /playersavelast")
                && l.contains("userId=[u7]") && l.contains("game=[mario]")));
        // The upload question appears once the local save has been compared with the worker's
        // answer.
        waitFor(() -> "发现本地游戏存档较新，是否上传？".equals(latestMessage()));
    }

    @Test
    public void qrScanDecodesAPreviewFrame() throws Exception {
        // The preview size is read from the camera, so the synthetic frame below has the preview's
        // dimensions.
        Camera cam = Camera.open();
        Camera.Size size = cam.getParameters().getPreviewSize();
        cam.release();
        int w = size.width, h = size.height;
        QRScanActivity q = Robolectric.buildActivity(QRScanActivity.class).setup().get();

        // A YUV 4:2:0 frame holds w*h luminance bytes followed by half as many chroma bytes; a
        // 640x480 preview gives 307200 + 153600 = 460800 bytes.
        byte[] frame = new byte[w * h * 3 / 2];
        // 128 is neutral chroma, and the next line sets the luminance plane to 255, which is
        // white.
        Arrays.fill(frame, (byte) 128);
        Arrays.fill(frame, 0, w * h, (byte) 255);
        q.onPreviewFrame(frame, null); // a blank frame: keeps scanning
        assertFalse(q.isFinishing());

        String text = "quick:100200300+123456";
        // The code is h/2 pixels square, so it fits in both dimensions and can be centred.
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, h / 2, h / 2);
        // Centring offsets: with w 640, h 480 and a 240-pixel matrix, ox is 200 and oy is 120.
        int ox = (w - m.getWidth()) / 2, oy = (h - m.getHeight()) / 2;
        for (int y = 0; y < m.getHeight(); y++)
            for (int x = 0; x < m.getWidth(); x++)
                if (m.get(x, y)) frame[(oy + y) * w + ox + x] = 0;
        q.onPreviewFrame(frame, null);
        // A decoded code finishes the activity with RESULT_OK and puts the text under the qrcode
        // extra, the same key that scan() feeds back.
        assertTrue(q.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(q).getResultCode());
        assertEquals(text, shadowOf(q).getResultIntent().getStringExtra("qrcode"));
    }

    @Test
    public void blobDownloadWritesTheFileIntoTheUserDataFolder() throws Exception {
        startMain();
        // The listener is taken from the WebView and called directly, as the WebView would call it
        // for a blob link.
        android.webkit.DownloadListener dl = shadowOf(web).getDownloadListener();
        // The page url supplies the game name used when a download has no file name.
        a.getWebView().loadUrl("https://www.retrogames.cc/embed/40233?game=Super-Mario.nes");
        dl.onDownloadStart("blob:https://www.retrogames.cc/5f0c", "UA", "attachment", "application/octet-stream", 4);
        // With only attachment as the disposition, the name comes from the game query:
        // Super-Mario.nes becomes Super-Mario.state.
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("\"Super-Mario.state\""));

        // A disposition that carries its own file name takes precedence over the game query.
        dl.onDownloadStart("blob:https://www.retrogames.cc/5f0c", "UA", "attachment;filename=mario 50%.state",
                "application/octet-stream", 4);
        String js = shadowOf(web).getLastLoadedUrl();
        assertTrue(js, js.startsWith("javascript:(function() {"));
        // The blob url is embedded as a JSON-style string, with each / escaped as \/.
        assertTrue(js, js.contains("xhr.open('GET', \"blob:https:\\/\\/www.retrogames.cc\\/5f0c\""));
        // The file name is embedded with % written as %25, so mario 50%.state appears as mario
        // 50%25.state.
        assertTrue(js, js.contains("blobConvert.getBase64FromBlobData(reader.result, \"mario 50%25.state\")"));

        // the page's script hands back the data URL on the bridge's own thread
        DownloadBlobFileJSInterface blob = (DownloadBlobFileJSInterface) shadowOf(web).getJavascriptInterface("blobConvert");
        byte[] bytes = {0, 1, 2, (byte) 0xfe, (byte) 0xff};
        // A plain thread makes the page's call and join waits for it, so any work the call posts
        // to the main thread is queued before idle(0) runs it.
        Thread t = new Thread(() -> blob.getBase64FromBlobData(
                "data:application/octet-stream;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP), "mario 50%.state"));
        t.start();
        t.join();
        idle(0);
        // The saved file keeps the name with a plain %, sits in the user data folder and holds
        // exactly the decoded bytes.
        File f = new File(MyApplication.getUserDataDir(), "mario 50%.state");
        assertArrayEquals(bytes, Files.readAllBytes(f.toPath()));
        // The toast names the absolute path of the saved file.
        assertEquals("已保存到：" + f.getAbsolutePath(), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void retroGameBridgeBuildsPageScriptsAndFakePageIsIntercepted() throws Exception {
        startMain();
        String root = "https://www.retrogames.cc/embed/";
        WebViewClient c = shadowOf(web).getWebViewClient();
        // Bios url, game url, name and an extra script are given; the nulls leave their settings
        // out of the injected script.
        api.startRetroGamePage(root, false, "nes", null, "https://cdn.example/bios.bin", "https://cdn.example/mario.nes",
                null, "Mario", "window.custom=1");
        // The bridge navigates through a template literal; navigation returns that page url with
        // the game resolved to Mario.
        String page = navigation("location.href = `", "`;");

        // The client answers this page request itself, with a local HTML loading page.
        WebResourceResponse r = c.shouldInterceptRequest(web, request(page));
        assertEquals("text/html", r.getMimeType());
        assertTrue(body(r).contains("<h1>LOADING...</h1>"));
        // Requests to the emulatorjs ad page get an empty body.
        assertEquals("", body(c.shouldInterceptRequest(web, request("https://www.emulatorjs.com/ad.html?slot=1"))));
        // null lets the game file load from the network as usual.
        assertNull(c.shouldInterceptRequest(web, request("https://cdn.example/mario.nes")));

        // Page start shows the loading cover; page finish injects the emulator setup and hides the
        // cover again.
        c.onPageStarted(web, page, null);
        assertEquals(View.VISIBLE, a.findViewById(R.id.loadingCover).getVisibility());
        String js = pageFinished(c, page);
        // Each given setting appears as a quoted assignment, the extra script is appended with a
        // semicolon, and the script calls showIAD on the bridge and loads the emulator loader.
        for (String part : new String[]{"EJS_core=\"nes\";", "EJS_gameUrl=\"https://cdn.example/mario.nes\";",
                "EJS_gameName=\"Mario\";", "EJS_biosUrl=\"https://cdn.example/bios.bin\";", "window.custom=1;",
                "shellapi.showIAD(", "'https://www.emulatorjs.com/loader.js'"})
            assertTrue(part, js.contains(part));
        // No EJS_oldCore setting is written when that argument is null.
        assertFalse(js.contains("EJS_oldCore"));
        assertEquals(View.GONE, a.findViewById(R.id.loadingCover).getVisibility());

        // stage 4: a loader page in a frame, whose game url comes back through loadRetroGamePage5
        api.loadRetroGamePage4(root, "https://www.retrogames.cc/loader/mario.html", "Mario", null, true);
        // Later stages navigate with location.replace instead of assigning location.href.
        page = navigation("location.replace(`", "`);");
        js = pageFinished(c, page);
        assertTrue(js, js.contains("var gamesrc = 'https://www.retrogames.cc/loader/mario.html';"));
        // The core detected in the frame comes back through loadRetroGamePage5 with the same root,
        // and ?? null turns an unset core into null.
        assertTrue(js, js.contains("shellapi.loadRetroGamePage5('" + root + "', true, gameWindow.EJS_core ?? null,"));

        // The string "false" becomes the bare value false in EJS_oldCores, and a null bios url
        // drops EJS_biosUrl entirely.
        api.loadRetroGamePage5(root, true, "snes", "false", null, "https://cdn.example/m.sfc", null, "Mario");
        page = navigation("location.replace(`", "`);");
        js = pageFinished(c, page);
        assertTrue(js, js.contains("EJS_core=\"snes\";EJS_gameUrl=\"https://cdn.example/m.sfc\";"));
        assertTrue(js, js.contains("EJS_oldCores=false;"));
        assertFalse(js.contains("EJS_biosUrl"));

        // a name with an apostrophe stays one string in the navigation script
        api.startRetroGamePage(root, false, "nes", null, null, "https://cdn.example/k.nes", null, "Kirby's Adventure", null);
        // idle(50) runs the evaluation the bridge posts; navigation() is not used here because its
        // pattern only accepts Mario.
        idle(50);
        // The name is wrapped in double quotes inside encodeURIComponent, so the apostrophe cannot
        // close the string.
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().endsWith("?game=${encodeURIComponent(\"Kirby's Adventure\")}`;"));
    }

    @Test
    public void rewardAndInterstitialAdsWithNoAdReachThePage() throws Exception {
        startMain();
        // Registers reward ad rv1 for user u1; showing it first asks about ad permissions in a
        // dialog.
        api.setRewardVideoAd("rv1", "u1", "check");
        api.showRewardVideoAd("rv1");
        idle(0);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(ask.isShowing());
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // 下次再说: the ad is tried anyway
        idle(0);
        // With no ad served, the failure reaches the page as onAdVideoError with the ad id.
        assertEquals("onAdVideoError(\"rv1\")", shadowOf(web).getLastEvaluatedJavascript());

        api.showRewardVideoAd("rv1");
        idle(0);
        ask = ShadowAlertDialog.getLatestAlertDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // 开始询问
        idle(0);
        // Agreeing requests the ad permissions under code 1024, phone state among them, and
        // records that the question was asked.
        ShadowActivity.PermissionsRequest pr = shadowOf(a).getLastRequestedPermission();
        assertEquals(1024, pr.requestCode);
        assertTrue(Arrays.asList(pr.requestedPermissions).contains(Manifest.permission.READ_PHONE_STATE));
        assertTrue(a.getSharedPreferences("settings", 0).getBoolean("permissionForAdAsked", false));
        // Every requested permission is denied, one result per permission.
        int[] denied = new int[pr.requestedPermissions.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        a.onRequestPermissionsResult(1024, pr.requestedPermissions, denied);
        // A failed grant gives a toast and still ends with the ad error reaching the page.
        assertEquals("授予广告相关权限失败！", ShadowToast.getTextOfLatestToast());
        idle(0);
        assertEquals("onAdVideoError(\"rv1\")", shadowOf(web).getLastEvaluatedJavascript());

        api.showRewardVideoAd("rv1"); // asked once: no dialog again
        idle(0);
        // The latest dialog is still the instance from before, so no new question was shown.
        assertSame(ask, ShadowAlertDialog.getLatestAlertDialog());

        ShadowLog.clear();
        // The interstitial's no-ad outcome is read from the IADManager log tag, which was cleared
        // first so only this call's lines count.
        api.showIAD("iad1");
        idle(0);
        assertTrue(ShadowLog.getLogsForTag("IADManager").stream().anyMatch(l -> l.msg.startsWith("onNoAD")));
    }

    // helpers ------------------------------------------------------------------------------------------

    private void clickScan() {
        // Clicks the scan sub-button's view directly, without opening the menu first.
        a.fabActionMenu.getSubActionItems().get(2).view.performClick();
    }

    private void scan(String code) {
        clickScan();
        // The scanner is started for result with request code 100, the same code used for the
        // camera permission.
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(QRScanActivity.class.getName(), r.intent.getComponent().getClassName());
        assertEquals(100, r.requestCode);
        // Feeds the code back as the scanner does on success, under the qrcode extra.
        shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, new Intent().putExtra("qrcode", code));
        idle(0);
    }

    /** The navigation the bridge evaluated: returns the fake-action page url it leads to. */
    private String navigation(String prefix, String suffix) {
        idle(50);
        String nav = shadowOf(web).getLastEvaluatedJavascript();
        // Accepts only \w+ page names under the embed root and the Mario game, with the template
        // placeholder kept as literal text.
        Matcher m = Pattern.compile(Pattern.quote(prefix) + "(https://www\\.retrogames\\.cc/embed/\\w+)\\?game="
                + Pattern.quote("${encodeURIComponent(\"Mario\")}") + Pattern.quote(suffix)).matcher(nav);
        assertTrue(nav, m.matches());
        return m.group(1) + "?game=Mario";
    }

    private String pageFinished(WebViewClient c, String page) {
        c.onPageFinished(web, page);
        // 100 ms of test clock lets any injection posted with a short delay run before the last
        // loaded url is read.
        idle(100);
        String js = shadowOf(web).getLastLoadedUrl();
        assertTrue(js, js.startsWith("javascript:(function() {"));
        return js;
    }

    private static WebResourceRequest request(String url) {
        // A minimal main-frame GET with no headers, enough for shouldInterceptRequest to decide by
        // url.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    private static String body(WebResourceResponse r) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = r.getData();
        // Reads byte by byte to the end of the stream, then decodes the bytes as UTF-8.
        for (int b; (b = in.read()) != -1; ) out.write(b);
        return out.toString(StandardCharsets.UTF_8.name());
    }

    private static String latestMessage() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // null before any dialog exists; String.valueOf turns the CharSequence message into a
        // String that equals can compare.
        return d == null ? null : String.valueOf(shadowOf(d).getMessage());
    }

    private static void idle(long ms) {
        // Advances the test clock by ms, then runs everything due; idle(0) only drains what is due
        // now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier c) throws InterruptedException {
        // The 10 s deadline is on the wall clock, not the test clock, because the awaited work
        // runs on real threads.
        long end = System.currentTimeMillis() + 10000;
        while (!c.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Each round drains the main looper before a 20 ms sleep, so results that network
            // threads post become visible.
            idle(0);
            Thread.sleep(20);
        }
    }
}
