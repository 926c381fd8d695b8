/*
 * Drives MainActivity under Robolectric against the servers that StandIns starts for each test. It
 * covers consent and splash handling, link routing in the shell page, update checks, member login
 * across a centre restart, the version-too-low path and the floating-menu entries. Each test
 * builds its activities through launch, which records them so tearDown can close their clients
 * before the servers stop. Work done on network threads is awaited with waitFor, which drains the
 * main looper between short real sleeps. Server-side effects are read from the centre's log lines
 * through centreGot.
 */
package com.galbeza.nebulabox;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.limelight.PcView;
import com.oguzdev.circularfloatingactionmenu.library.FloatingActionButton;
import com.oguzdev.circularfloatingactionmenu.library.FloatingActionMenu;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import standin.StandIns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** GUIDE jobs 1, 2, 3, 8 and 16 through MainActivity, against the server stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Servers for the current test; a test that restarts them reassigns this field, so tearDown
     * stops whichever instance is current.
     */
    private StandIns s;
    /**
     * Every activity a test built, kept so tearDown can close each one's client connection.
     */
    private final List<MainActivity> started = new ArrayList<>();

    @After
    public void tearDown() {
        // Clients are closed before the servers stop; an activity whose client is null is skipped.
        for (MainActivity a : started) {
            if (a.getClient() != null) a.getClient().close();
        }
        if (s != null) s.stop();
    }

    private static SharedPreferences settings() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    private MainActivity launch(boolean agreed) {
        // With false nothing is written, so whatever an earlier step stored still applies.
        if (agreed) settings().edit().putBoolean("agreeServiceWithPrivacy", true).commit();
        // setup drives the activity through create, start and resume before it is returned.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        started.add(a);
        return a;
    }

    private static void idle() {
        // Runs every task already due on the main looper, without moving the test clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until cond holds, for at most about 10 s (the test clock is Robolectric's). */
    private static void waitFor(String what, BooleanSupplier cond) throws InterruptedException {
        // 500 rounds with a 20 ms real sleep give a wall-clock limit of about 10 s; the looper is
        // idled before each check so callbacks posted from network threads can run.
        for (int i = 0; i < 500; i++) {
            idle();
            if (cond.getAsBoolean()) return;
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    private boolean centreGot(Predicate<String> line) {
        // The log is streamed under its own monitor, so appends made under the same lock cannot
        // interleave with the scan.
        synchronized (s.centre.log) {
            return s.centre.log.stream().anyMatch(line);
        }
    }

    private boolean centreGot(String prefix) {
        // Prefix form, used for example as centreGot("30 logout") for the logout line.
        return centreGot(l -> l.startsWith(prefix));
    }

    /** The system WebView the X5 WebView falls back to under Robolectric. */
    private static android.webkit.WebView page(MainActivity a) {
        return (android.webkit.WebView) a.getWebView().getView();
    }

    private static JSExternal bridge(MainActivity a) {
        // The object registered under the page name shellapi, cast to the bridge class so a test
        // can call its methods the way page script would.
        return (JSExternal) shadowOf(page(a)).getJavascriptInterface("shellapi");
    }

    private static FloatingActionButton fab(MainActivity a) {
        ViewGroup content = a.findViewById(android.R.id.content);
        // Only direct children of the content view are searched; null means the menu button is not
        // attached yet, which the first test uses to show that the splash still holds it back.
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof FloatingActionButton) return (FloatingActionButton) content.getChildAt(i);
        }
        return null;
    }

    /** Opens the floating menu with its button and clicks sub-button i (0 settings, 1 nav, 2 scan, 3 moonlight). */
    private static void clickMenu(MainActivity a, int i) {
        fab(a).performClick();
        // One second of test clock lets the menu finish opening, so the sub-buttons are attached
        // before one is clicked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        FloatingActionMenu.Item item = a.fabActionMenu.getSubActionItems().get(i);
        assertNotNull("sub-button shown", item.view.getParent());
        item.view.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Waits for this activity's quick login (23808) on its own connection, with a valid check code. */
    private void waitQuickLogin(MainActivity a) throws InterruptedException {
        // Requiring this activity's own channel address keeps another activity's login from
        // satisfying the wait, and the line must also carry the device id and end with
        // checkCode=ok.
        waitFor("quick login at the centre", () -> centreGot(l -> l.startsWith("23808 v1 id=")
                && l.endsWith(" localAddress=" + a.getClient().getChannel().localAddress() + " deviceId="
                        + DispatchBoxActivity.getDeviceId_2() + " checkCode=ok")));
    }

    @Test
    public void startShowsSplashConsentShellPageQuickLoginAndMenu() throws Exception {
        s = StandIns.start();
        // Disagree exits: the activity finishes and the process exit is asked for; nothing is stored.
        MainActivity first = launch(false);
        AlertDialog consent = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(shadowOf(consent).getView().findViewById(R.id.btnPrivacy));
        SecurityManager old = System.getSecurityManager();
        boolean exited = false;
        // A temporary security manager allows every permission but turns System.exit into a
        // SecurityException that carries the status, so the test survives the disagree path and
        // can check that the status was 0.
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission p) { }
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
        });
        try {
            consent.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            idle();
        } catch (SecurityException e) {
            // Any other status, for example exit 1, leaves exited false and fails the assertion
            // below.
            exited = e.getMessage().equals("exit 0");
        } finally {
            // Restored in finally so the replacement does not outlive this block, whether or not
            // exit was called.
            System.setSecurityManager(old);
        }
        assertTrue(exited);
        assertTrue(first.isFinishing());
        // contains, not getBoolean: disagreeing must not even write a false value.
        assertFalse(settings().contains("agreeServiceWithPrivacy"));

        // A second launch shows the consent dialog again, because the first launch stored nothing.
        MainActivity a = launch(false);
        consent = ShadowAlertDialog.getLatestAlertDialog();
        View splash = a.findViewById(R.id.splashLayout);
        assertEquals(View.VISIBLE, splash.getVisibility());
        // While consent is pending, the splash covers the page and the floating button is not yet
        // added.
        assertNull(fab(a));
        consent.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(settings().getBoolean("agreeServiceWithPrivacy", false));
        assertFalse(consent.isShowing());
        assertFalse(a.isFinishing());

        // The no-ad answer closes the splash after its 2 s minimum and brings the floating menu.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals(View.GONE, splash.getVisibility());
        assertNotNull(fab(a));
        // Four sub-buttons, in the order that clickMenu documents.
        assertEquals(4, a.fabActionMenu.getSubActionItems().size());

        // After consent, the WebView holds the shell index page of the configured host.
        assertEquals("http://www.boxcloud.example/home/shellindex", shadowOf(page(a)).getLastLoadedUrl());
        waitQuickLogin(a);
    }

    @Test
    public void loadOnlySplashCloseKeepsTheAppAndOnlyTrustedHostsStayInThePage() throws Exception {
        s = StandIns.start();
        // Agreement is stored before the build, so no consent dialog gets in the way.
        settings().edit().putBoolean("agreeServiceWithPrivacy", true).commit();
        // The load_ad_only extra selects the splash variant that has its own close button.
        MainActivity a = Robolectric.buildActivity(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                MainActivity.class).putExtra("load_ad_only", true)).setup().get();
        started.add(a);
        assertEquals(View.VISIBLE, a.findViewById(R.id.splash_load_ad_only).getVisibility());
        a.findViewById(R.id.splash_load_ad_close).performClick();
        // Closing that variant keeps the activity running and reveals the page and the menu, the
        // same end state as a normal splash.
        assertFalse(a.isFinishing());
        assertEquals(View.GONE, a.findViewById(R.id.splashLayout).getVisibility());
        assertNotNull(fab(a));

        android.webkit.WebViewClient client = shadowOf(page(a)).getWebViewClient();
        // false means the WebView keeps loading the url itself, as it does for the trusted host.
        assertFalse(client.shouldOverrideUrlLoading(page(a), "http://www.boxcloud.example/home/game"));
        // a trusted name in the path or as the start of another host is an outside link: the browser opens it
        for (String url : new String[]{"http://other.example/www.boxcloud.example", "http://www.boxcloud.example.other.example/"}) {
            assertTrue(url, client.shouldOverrideUrlLoading(page(a), url));
            // Each outside link starts an activity whose data is exactly that url;
            // getNextStartedActivity also consumes the intent, so each loop pass sees its own.
            assertEquals(url, shadowOf(a).getNextStartedActivity().getDataString());
        }
    }

    @Test
    public void updateCheckEnqueuesApkOnlyForNewerVersion() throws Exception {
        s = StandIns.start();
        MainActivity same = launch(true);
        // Both conditions are needed: the request showing up in the HTTP log does not mean the
        // answer was handled, so the wait also requires the activity's OkHttp dispatcher to have
        // no running call.
        waitFor("version answered", () -> s.http.log.toString().contains("/downloads/andversion.json")
                && same.okclient.dispatcher().runningCallsCount() == 0);
        // One more idle runs whatever the response handler posted to the main thread before the
        // downloads are counted.
        idle();
        ShadowDownloadManager dm = shadowOf((DownloadManager) same.getSystemService(Context.DOWNLOAD_SERVICE));
        // The default version answer is not newer, so no download is enqueued.
        assertEquals(0, dm.getRequestCount());

        // Raising the served version code before the next launch makes that launch's update check
        // see a newer build.
        s.http.versionCode = 2;
        MainActivity newer = launch(true);
        ShadowDownloadManager dm2 = shadowOf((DownloadManager) newer.getSystemService(Context.DOWNLOAD_SERVICE));
        waitFor("apk enqueued", () -> dm2.getRequestCount() == 1);
        // The enqueued request points at the apk path on the same host.
        assertEquals("http://www.boxcloud.example/downloads/app.apk",
                shadowOf(dm2.getRequest(0)).getUri().toString());
    }

    @Test
    public void memberLoginReachesPageSurvivesDropAndLogsOut() throws Exception {
        s = StandIns.start();
        MainActivity a = launch(true);
        waitQuickLogin(a);
        // Called directly, as the page would, and only after the quick login so that the
        // connection is up.
        bridge(a).memberLogin("u1", "t1");
        // Success comes back to the page as the evaluated call onShellLoginResult(true).
        waitFor("onShellLoginResult", () -> "onShellLoginResult(true)".equals(shadowOf(page(a)).getLastEvaluatedJavascript()));
        assertEquals(2, a.getClient().getLoginState());
        // Login line as the centre logs it: code 0 and v1, then user id, device id and ticket
        // joined by #.
        assertTrue(centreGot("0 v1 u1#" + DispatchBoxActivity.getDeviceId_2() + "#t1"));

        // The link drops; a new centre comes up and the client logs in again with its ticket.
        s.stop();
        s = StandIns.start();
        // The ticket part is left open: only user and device are matched, together with login
        // state 2.
        waitFor("re-login at the new centre", () -> centreGot("0 v1 u1#" + DispatchBoxActivity.getDeviceId_2() + "#")
                && a.getClient().getLoginState() == 2);
        // The quick login is checked again, this time against the new channel's local address.
        waitQuickLogin(a);

        bridge(a).memberLogout();
        // Logout shows at the centre as 30 logout and clears the client's user id.
        waitFor("logout at the centre", () -> centreGot("30 logout"));
        assertNull(a.getClient().getUserId());
    }

    @Test
    public void versionTooLowShowsDialogThatOpensDownloadPage() throws Exception {
        // This flag makes the centre answer the member login with a version-too-low result.
        s = StandIns.start("--version-too-low");
        MainActivity a = launch(true);
        waitQuickLogin(a);
        bridge(a).memberLogin("u1", "t1");
        waitFor("version dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "版本过低，登录失败！".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        // Login state -1 marks the refused login, where a successful one gives 2.
        assertEquals(-1, a.getClient().getLoginState());
        // The positive button opens the download page in a view intent and finishes the activity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://www.boxcloud.example/download", view.getDataString());
        assertTrue(a.isFinishing());
    }

    @Test
    public void navSettingsItemsOpenTheirScreens() throws Exception {
        s = StandIns.start();
        MainActivity a = launch(true);
        // 2100 ms of test clock passes the splash minimum, so the floating menu exists.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        // The expected target for each nav item in order; null marks the item that opens an
        // outside url instead of an activity.
        String[] screens = {SettingsActivity.class.getName(), null, ArchivesManagementActivity.class.getName(),
                X5DebugActivity.class.getName()};
        for (int i = 0; i < screens.length; i++) {
            // The menu is reopened each round, because choosing an item dismisses the nav dialog.
            clickMenu(a, 1);
            AlertDialog nav = ShadowAlertDialog.getLatestAlertDialog();
            // The nav dialog must offer exactly four items, one per array entry.
            assertEquals(4, shadowOf(nav).getItems().length);
            shadowOf(nav).clickOnItem(i);
            idle();
            Intent next = shadowOf(a).getNextStartedActivity();
            if (screens[i] == null) {
                assertEquals(Intent.ACTION_VIEW, next.getAction());
                assertEquals("https://space.bilibili.com/123456789", next.getDataString());
            } else {
                assertEquals(screens[i], next.getComponent().getClassName());
            }
            assertFalse(nav.isShowing());
        }
    }

    @Test
    public void quickConnectMoonlightEntryOpensPcView() throws Exception {
        s = StandIns.start();
        MainActivity a = launch(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        // Index 3 is the quick-connect entry; the tvMoonLightGo view in its dialog starts PcView
        // and closes the dialog.
        clickMenu(a, 3);
        AlertDialog quick = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(quick).getView().findViewById(R.id.tvMoonLightGo).performClick();
        idle();
        assertEquals(PcView.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertFalse(quick.isShowing());
    }
}
