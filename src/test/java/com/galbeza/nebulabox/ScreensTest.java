package com.galbeza.nebulabox;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;

import com.tencent.smtt.sdk.CookieManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import standin.StandIns;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * Started lazily by openSettings and stopped in tearDown; null when a test never opens
     * settings.
     */
    private StandIns s;
    /**
     * Kept across openSettings calls in one test, so a login made through it carries over to later
     * settings screens.
     */
    private MainActivity main;

    @After
    public void tearDown() {
        if (main != null) main.getClient().close();
        if (s != null) s.stop();
    }

    /**
     * Robolectric's paused main looper runs posted tasks only when advanced; idleFor runs every
     * task due within ms of fake time.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Depth-first search returning the first android.webkit.WebView at or below v, or null; the
     * views passed in may be containers holding it.
     */
    private static android.webkit.WebView sysWebView(View v) {
        if (v instanceof android.webkit.WebView) return (android.webkit.WebView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                android.webkit.WebView w = sysWebView(((ViewGroup) v).getChildAt(i));
                if (w != null) return w;
            }
        }
        return null;
    }

    /** The next activity a started whose class is c (earlier starts of other classes are skipped). */
    private static Intent started(Activity a, Class<?> c) {
        // Every intent read is consumed, including skipped ones, so a later call or
        // getNextStartedActivity cannot see them and call order matters.
        Intent i;
        while ((i = shadowOf(a).getNextStartedActivity()) != null) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(c.getName())) return i;
        }
        throw new AssertionError("not started: " + c.getSimpleName());
    }

    /** MainActivity started against the stand-ins; its settings entry gives the SettingsActivity intent. */
    private SettingsActivity openSettings(boolean loggedIn) throws Exception {
        if (main == null) {
            s = StandIns.start();
            main = Robolectric.buildActivity(MainActivity.class).setup().get();
            idle(100);
        }
        if (loggedIn) {
            JSExternal page = (JSExternal) shadowOf(sysWebView(MainActivity.currentWebView)).getJavascriptInterface("external");
            page.memberLogin(s.centre.accountId + "", "ticket");
        }
        // Under Robolectric the start is only recorded, so the screen is built from that recorded
        // intent and gets the same extras, such as userId.
        main.startSettingsActivity();
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class, started(main, SettingsActivity.class)).setup().get();
        idle(100);
        return a;
    }

    @Test
    public void settingsStoreWhereReadAndOpenTheirPages() throws Exception {
        SettingsActivity a = openSettings(false);
        // The screen's settings must be the "settings" preferences instance, so reads through sp
        // see what the switches and spinner write.
        SharedPreferences sp = RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE);
        assertSame(sp, Settings.getCurrent().getSharedPref());

        Switch cookies = a.findViewById(R.id.disabledCookiesSwitch);
        // The switch shows cookies as disabled, so each click must flip acceptCookie to the
        // opposite of the new checked state; two clicks test both directions and restore the
        // start.
        assertEquals(!CookieManager.getInstance().acceptCookie(), cookies.isChecked());
        cookies.performClick();
        assertEquals(!cookies.isChecked(), CookieManager.getInstance().acceptCookie());
        cookies.performClick();
        assertEquals(!cookies.isChecked(), CookieManager.getInstance().acceptCookie());

        ((Switch) a.findViewById(R.id.switchFrameFitXY)).performClick();
        assertTrue(sp.getBoolean("gameFrameFitXY", false));
        ((Switch) a.findViewById(R.id.quickStartSwitch)).performClick();
        assertTrue(sp.getBoolean("isQuickStart", false));
        ((Switch) a.findViewById(R.id.quickStartSwitch)).performClick();
        assertFalse(sp.getBoolean("isQuickStart", true));

        Spinner tcp = a.findViewById(R.id.spinerTcpChannels);
        assertEquals(0, tcp.getSelectedItemPosition());
        // Position 2 stores 30, which the reopened screen maps back through value/10-1: 30/10-1 =
        // 2. The spinner's listener runs on the looper, hence the idle before reading.
        tcp.setSelection(2);
        idle(100);
        assertEquals(30, sp.getInt("tcpChannels", 0));

        // Each link must start its own page; started throws if it did not.
        a.findViewById(R.id.tvServicePotocol).performClick();
        started(a, ServiceProtocolActivity.class);
        a.findViewById(R.id.tvPrivacyPolicy).performClick();
        started(a, PrivacyPolicyActivity.class);
        a.findViewById(R.id.btnDebugTbs).performClick();
        started(a, X5DebugActivity.class);

        // The cache clear must reach the main page's WebView and include disk files.
        a.findViewById(R.id.btnClearWebViewCache).performClick();
        assertTrue(shadowOf(sysWebView(MainActivity.currentWebView)).wasClearCacheCalled());
        assertTrue(shadowOf(sysWebView(MainActivity.currentWebView)).didClearCacheIncludeDiskFiles());

        // no user id: every ad control is hidden
        assertEquals(View.GONE, a.findViewById(R.id.btnStartADActivity).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.btnGoAuthorized).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.tvWarnOfPermissionForAd).getVisibility());

        // the stored count is shown again when the screen reopens (value/10-1)
        SettingsActivity again = openSettings(false);
        assertEquals(2, ((Spinner) again.findViewById(R.id.spinerTcpChannels)).getSelectedItemPosition());
        assertTrue(((Switch) again.findViewById(R.id.switchFrameFitXY)).isChecked());
        assertFalse(((Switch) again.findViewById(R.id.quickStartSwitch)).isChecked());
    }

    @Test
    public void rewardAdButtonWithUserIdRetriesThenReenables() throws Exception {
        SettingsActivity a = openSettings(true);
        assertEquals(s.centre.accountId + "", a.getIntent().getStringExtra("userId"));
        Button ad = a.findViewById(R.id.btnStartADActivity);
        assertEquals(View.VISIBLE, ad.getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.btnGoAuthorized).getVisibility());

        // The count taken before the click makes the later check cover only toasts from this
        // attempt.
        int toasts = ShadowToast.shownToastCount();
        ad.performClick();
        // the stand-in answers each load with onError: the first load and three reloads keep the button off
        assertFalse(ad.isEnabled());
        // Runs main-looper tasks one at a time and counts them; the cap of 100 ends the loop if
        // the button never re-enables. At least 4 tasks matches the first load plus three reloads,
        // each failing with onError.
        int tasks = 0;
        while (!ad.isEnabled() && tasks < 100) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            tasks++;
        }
        assertTrue(ad.isEnabled());
        assertTrue("re-enabled after " + tasks + " tasks", tasks >= 4);
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("error code: 5004"));

        a.findViewById(R.id.btnGoAuthorized).performClick();
        // The authorize button is expected to open the system page showing this app's details.
        Intent perm = shadowOf(a).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, perm.getAction());

        // both permissions granted: the 30-coin offer, no warning
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_COARSE_LOCATION);
        SettingsActivity granted = openSettings(false);
        assertEquals("看广告 +30 金币 ", ((Button) granted.findViewById(R.id.btnStartADActivity)).getText().toString());
        assertEquals(View.GONE, granted.findViewById(R.id.tvWarnOfPermissionForAd).getVisibility());
    }

    private static File save(String name) throws Exception {
        File f = new File(MyApplication.getUserDataDir(), name);
        // createNewFile must return true, so a file already present under that name fails the test
        // here instead of skewing the list counts.
        assertTrue(f.createNewFile());
        return f;
    }

    private static ListView list(Activity a) {
        // The activity's content view is the ListView itself, the first child of
        // android.R.id.content.
        return (ListView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void archivesListFilterReadModeAndDelete() throws Exception {
        // Name order is b.state, c.state, sav_1_game.zip, xstate. xstate has no dot, so the
        // *.state filter leaves it out, and dir.state is a directory, which neither list shows.
        save("b.state");
        File c = save("c.state");
        save("sav_1_game.zip");
        save("xstate");
        new File(MyApplication.getUserDataDir(), "dir.state").mkdir();

        Intent read = new Intent(RuntimeEnvironment.getApplication(), ArchivesManagementActivity.class)
                .putExtra("mode", "read").putExtra("fileFilter", "*.state");
        ArchivesManagementActivity a = Robolectric.buildActivity(ArchivesManagementActivity.class, read).setup().get();
        ListView lv = list(a);
        assertEquals(2, lv.getAdapter().getCount());
        assertEquals("b.state", lv.getAdapter().getItem(0));
        assertEquals("c.state", lv.getAdapter().getItem(1));
        // In read mode a tap on position 1 (c.state) returns that file's Uri as an OK result and
        // finishes.
        lv.performItemClick(null, 1, 1);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(Uri.fromFile(c), shadowOf(a).getResultIntent().getData());
        assertTrue(a.isFinishing());

        // Without extras the screen manages files instead of picking one, listing all four regular
        // files.
        ArchivesManagementActivity m = Robolectric.buildActivity(ArchivesManagementActivity.class).setup().get();
        lv = list(m);
        assertEquals(4, lv.getAdapter().getCount());
        // Position 2 is sav_1_game.zip; the confirmation names it, and the negative button keeps
        // the file.
        lv.performItemClick(null, 2, 2);
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dlg).getMessage().toString().contains("sav_1_game.zip"));
        dlg.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(10);
        assertTrue(new File(MyApplication.getUserDataDir(), "sav_1_game.zip").exists());
        // Position 1 is c.state; confirming deletes it and the list shrinks from 4 to 3, while the
        // screen sets no result and stays open.
        lv.performItemClick(null, 1, 1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
        assertFalse(c.exists());
        assertEquals(3, lv.getAdapter().getCount());
        assertFalse(m.isFinishing());
        assertNull(shadowOf(m).getResultIntent());
    }

    private EmulatorGamesActivity emu(String url) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), EmulatorGamesActivity.class).putExtra("url", url);
        return Robolectric.buildActivity(EmulatorGamesActivity.class, i).setup().get();
    }

    @Test
    public void emulatorStartBarStartsDirectPlayerAndBack() throws Exception {
        // The url extra is loaded into the platform WebView inside webViewContainer, and the start
        // bar begins hidden.
        EmulatorGamesActivity a = emu("https://www.retrogames.cc/nes-games/contra.html");
        android.webkit.WebView web = sysWebView(a.findViewById(R.id.webViewContainer));
        assertEquals("https://www.retrogames.cc/nes-games/contra.html", shadowOf(web).getLastLoadedUrl());
        View bar = a.findViewById(R.id.startGameBar);
        assertEquals(View.GONE, bar.getVisibility());

        EmuGameJsInterface page = (EmuGameJsInterface) shadowOf(web).getJavascriptInterface("shellapi");
        // The bridge method is called off the main thread, as JavaScript would call it; join makes
        // sure it returned before idle runs the UI change it posted.
        Thread js = new Thread(page::showStartGame);
        js.start();
        js.join();
        idle(10);
        assertEquals(View.VISIBLE, bar.getVisibility());

        // The click hides the bar at once, and the script it loads within 100 ms targets the
        // page's fullscreen iframe and game-area. Playing stays in this activity: no activity
        // starts and the floating button is hidden.
        bar.performClick();
        assertEquals(View.GONE, bar.getVisibility());
        idle(100);
        String script = shadowOf(web).getLastLoadedUrl();
        assertTrue(script.startsWith("javascript:"));
        assertTrue(script.contains("iframe[allowfullscreen=true]") && script.contains("game-area"));
        assertEquals(View.GONE, a.findViewById(R.id.fabGalbeZa).getVisibility());
        assertNull(shadowOf(a).getNextStartedActivity());

        // back: goes back in the page while it can, then leaves
        shadowOf(web).pushEntryToHistory("https://www.retrogames.cc/");
        shadowOf(web).pushEntryToHistory("https://www.retrogames.cc/nes-games/contra.html");
        a.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    private static final String LOADER = "https://www.emulatorjs.com/loader.js";

    /**
     * Only the URL varies; the other fields are fixed and are enough for shouldInterceptRequest.
     */
    private static android.webkit.WebResourceRequest request(String url) {
        return new android.webkit.WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public java.util.Map<String, String> getRequestHeaders() { return new java.util.HashMap<>(); }
        };
    }

    @Test
    public void emulatorLoaderBlockedUntilDirectPlayerAndFabLeaves() throws Exception {
        EmulatorGamesActivity a = emu("https://emulatorgames.online/games/mario");
        android.webkit.WebView web = sysWebView(a.findViewById(R.id.webViewContainer));
        // before the direct player, the page's emulator loader is blocked and offers the start bar instead
        assertNotNull(shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request(LOADER)));
        idle(10);
        assertEquals(View.VISIBLE, a.findViewById(R.id.startGameBar).getVisibility());
        a.findViewById(R.id.startGameBar).performClick();
        idle(100);
        String script = shadowOf(web).getLastLoadedUrl();
        assertTrue(script.startsWith("javascript:"));
        // After the click the script builds the direct player on #emu and loads LOADER itself, so
        // the same request, checked again below, must now pass. The order matters: the second
        // check has to come after the click.
        assertTrue(script.contains("EJS_player=\"#emu\""));
        // the direct player's own loader request goes through
        assertNull(shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request(LOADER)));
        assertTrue(script.contains(LOADER));
        assertFalse(script.contains("iframe[allowfullscreen=true]"));

        // The floating button leaves the emulator page by finishing the activity.
        a.findViewById(R.id.fabGalbeZa).performClick();
        assertTrue(a.isFinishing());
    }
}
