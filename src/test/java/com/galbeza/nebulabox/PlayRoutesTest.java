/*
 * Robolectric tests that start the launcher activities against local servers made by
 * StandIns.start and check which route a QR code or the remote-connect dialog takes: direct,
 * backward, or through transit. They also check which extras each route hands to PlayerActivity.
 * Each test calls start with its server options; start also accepts the privacy setting and blocks
 * until the quick login has stored an account id. Static helpers drain the main looper while
 * polling a condition, match server log lines by regex, and read the newest showing dialog.
 * tearDown releases whatever a test managed to set up, in a fixed order.
 */
package com.galbeza.nebulabox;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.EditText;

import com.galbeza.nebulabox.streamingclient.StreamingServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.StandIns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 4 (play from a QR code: direct, backward, transit) and 5 (remote connect) against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class PlayRoutesTest {
    /**
     * Servers for the current test; stays null if the test failed before start, which tearDown
     * checks.
     */
    private StandIns s;
    private DispatchBoxActivity act;
    /**
     * Set only by startBackwardPlayer, so most tests leave it null and tearDown skips the player.
     */
    private ActivityController<PlayerActivity> player;

    @After
    public void tearDown() {
        // The player is destroyed first, then the centre client is closed, then the servers stop;
        // each step is guarded because a test can fail before its field is set.
        if (player != null) player.pause().stop().destroy();
        if (act != null && act.getClient() != null) act.getClient().close();
        if (s != null) s.stop();
    }

    /**
     * Each pass runs the main looper's queued work so posted callbacks and UI updates land, then
     * tests the condition. fail throws, which ends the loop after roughly 10 s. The 20 ms sleep
     * gives the server threads time between checks.
     */
    public static void waitFor(String what, BooleanSupplier cond) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    /**
     * Locks the list because server threads append to it while tests read. The regex is wrapped in
     * "(?s).*….*" so it can match anywhere in an entry, across newlines. A leading "^" still
     * anchors at the entry's start because the prefix ".*" can match empty, so "^POST /api/getip "
     * matches only entries that begin with it.
     */
    public static int count(List<String> log, String regex) {
        synchronized (log) {
            return (int) log.stream().filter(l -> l.matches("(?s).*" + regex + ".*")).count();
        }
    }

    public static boolean logged(List<String> log, String regex) {
        return count(log, regex) > 0;
    }

    /**
     * Returns null when no dialog exists or the latest one is dismissed, so an equality check
     * inside waitFor keeps polling instead of matching a stale dialog.
     */
    public static String dialogMessage() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d != null && d.isShowing() ? String.valueOf(shadowOf(d).getMessage()) : null;
    }

    /**
     * Returns the built activity typed as the requested subclass and keeps it in act for
     * nextStarted and tearDown.
     */
    private <T extends DispatchBoxActivity> T start(Class<T> cls, String... opts) throws Exception {
        s = StandIns.start(opts);
        // Written before the activity is built, so its setup already sees the agreement.
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit()
                .putBoolean("agreeServiceWithPrivacy", true).commit();
        T a = Robolectric.buildActivity(cls).setup().get();
        act = a;
        // An id of 0 is the default for a missing key, so any non-zero id means the quick login
        // answer was stored.
        waitFor("quick login answered", () -> a.getSharedPreferences("quickAccount", 0).getLong("id", 0) != 0);
        return a;
    }

    /**
     * The one-element array lets the lambda keep what it polled. Each poll takes one intent off
     * the started queue, so a later call sees only later starts. The target must be
     * PlayerActivity.
     */
    private Intent nextStarted(String what) throws InterruptedException {
        Intent[] got = new Intent[1];
        waitFor(what, () -> (got[0] = shadowOf(act).getNextStartedActivity()) != null);
        assertEquals(PlayerActivity.class.getName(), got[0].getComponent().getClassName());
        return got[0];
    }

    private static String refusedEndPoint() throws Exception {
        try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            return "127.0.0.1:" + ss.getLocalPort();
        }
    }

    @Test
    public void qrJsonCodeChecksAndUploadsSaveThenStartsPlayer() throws Exception {
        MainActivity main = start(MainActivity.class);
        // Member login for user u1; getLoginState() reaching 2 is what the wait treats as logged
        // in.
        new JSExternal(main).memberLogin("u1", "t1");
        waitFor("member login", () -> main.getClient().getLoginState() == 2);
        // The file name follows the sav_<user>_<game>.zip pattern for u1 and g1, so the app finds
        // a local save for this order. Its three bytes are arbitrary.
        File sav = new File(MyApplication.getUserDataDir(), "sav_u1_g1.zip");
        Files.write(sav.toPath(), new byte[]{1, 2, 3});
        // the LAN endpoint in its IPv4-mapped form: the save URLs must strip "::ffff:"
        String lan = "::ffff:127.0.0.1:" + s.worker.wsPort();
        // The WAN endpoint refuses, so the player must be started on the LAN endpoint the intent
        // later reports.
        main.startGameByQRCode("{\"OrderId\":\"o1\",\"GameName\":\"g1\",\"WanEndPoint\":\"" + refusedEndPoint()
                + "\",\"LanEndPoint\":\"" + lan + "\",\"Worker\":\"" + s.worker.deviceId()
                + "\",\"HttpSrvPort\":\"" + s.worker.httpPort() + "\"}");

        // The upload question appears only after the worker was asked for its latest save, which
        // the next assertion checks in the worker log.
        waitFor("upload question", () -> "发现本地游戏存档较新，是否上传？".equals(dialogMessage()));
        assertTrue(logged(s.worker.log, "GET /playersavelast \\{userId=\\[u1\\], game=\\[g1\\]\\}"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent i = nextStarted("player");
        // The upload carries the local file's own modification time as lastmodified.
        assertTrue(logged(s.worker.log, "POST /uploadplayersave .*lastmodified=\\[" + sav.lastModified() + "\\]"));
        assertEquals("::ffff:127.0.0.1", i.getStringExtra("serverIp"));
        assertEquals(s.worker.wsPort(), i.getIntExtra("serverPort", 0));
        assertTrue(i.getBooleanExtra("serverInLan", false));
        assertEquals(s.worker.httpPort(), i.getIntExtra("httpSrvPort", 0));
        assertEquals("o1", i.getStringExtra("orderId"));
        assertEquals("g1", i.getStringExtra("gameName"));
        assertEquals("u1", i.getStringExtra("userId"));
        assertEquals(s.worker.deviceId(), i.getStringExtra("workerDeviceId"));
        // A direct route, so transit is off; the default true makes a missing extra fail the
        // check.
        assertFalse(i.getBooleanExtra("useNetTransit", true));
        assertEquals(main.getClient().getTicket(), i.getStringExtra("palCentreTicket"));

        // a local save while the worker's save service can't be reached: told, then played without it
        main.startGameByQRCode("{\"OrderId\":\"o2\",\"GameName\":\"g1\",\"WanEndPoint\":\"" + refusedEndPoint()
                + "\",\"LanEndPoint\":\"" + lan + "\",\"Worker\":\"" + s.worker.deviceId()
                + "\",\"HttpSrvPort\":\"" + refusedEndPoint().substring(10) + "\"}");
        // Here the HTTP port is a refused one, so the save check cannot run. The player still
        // starts, and the toast reports the HTTP failure.
        assertEquals("o2", nextStarted("player without the save service").getStringExtra("orderId"));
        assertEquals("访问主机HTTP服务失败，无法进行存档操作", ShadowToast.getTextOfLatestToast());
    }

    /** A quick: code whose endpoints the centre makes refuse: /api/getip, then the player listens and asks back. */
    private Intent startBackwardPlayer() throws Exception {
        ((MainActivity) act).startGameByQRCode("quick:100200300+123456");
        Intent i = nextStarted("backward player");
        assertTrue(logged(s.http.log, "^POST /api/getip "));
        assertTrue(i.getBooleanExtra("isBackwardConnect", false));
        assertEquals("127.0.0.1", i.getStringExtra("externalAddress"));
        assertEquals(s.worker.deviceId(), i.getStringExtra("workerDeviceId"));
        // Built from the intent so its extras drive the backward setup. It is kept in player so
        // tearDown can destroy it.
        player = Robolectric.buildActivity(PlayerActivity.class, i).setup();
        ShadowSurfaceView.FakeSurfaceHolder h = shadowOf((SurfaceView) player.get().findViewById(R.id.surfaceView)).getFakeSurfaceHolder();
        // The callback list is copied so a callback that registers or removes callbacks does not
        // disturb the loop. surfaceCreated is what starts the player's listening.
        for (SurfaceHolder.Callback cb : new ArrayList<>(h.getCallbacks())) cb.surfaceCreated(h);
        waitFor("PleaseConnectPlayer", () -> logged(s.centre.log, "^102 " + s.worker.deviceId() + "#"
                + i.getStringExtra("orderId") + "#PleaseConnectPlayer#127.0.0.1:" + StreamingServer.ServerPort + "$"));
        return i;
    }

    @Test
    public void refusedEndpointsTakeTheBackwardRoute() throws Exception {
        // --refuse-direct makes the code's endpoints refuse, which forces the backward route.
        start(MainActivity.class, "--refuse-direct");
        Intent i = startBackwardPlayer();
        // the worker connected back to the player's server, took its play request there, and the player's
        // play-time beat for the answered login reaches the centre
        waitFor("play request over the backward link", () -> logged(s.worker.log, "2 play .*orderId=" + i.getStringExtra("orderId")));
        waitFor("play-time beat", () -> logged(s.centre.log, "^100 Player.PlayTimeBeats#" + s.worker.deviceId()));
    }

    @Test
    public void failedIpQueryAsksTheCentreForTransitWithAWaitDialog() throws Exception {
        start(MainActivity.class, "--refuse-direct");
        // Stopping the HTTP server makes the IP query fail. The app then goes straight to transit
        // and shows a wait dialog, whose title the next check finds among all shown dialogs.
        s.http.stop(); // /api/getip can't be reached
        ((MainActivity) act).startGameByQRCode("quick:100200300+123456");
        assertTrue(nextStarted("transit player").getBooleanExtra("useNetTransit", false));
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof AlertDialog
                && "尝试使用中转服务器".equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))));
    }

    @Test
    public void failedBackwardConnectGoesThroughTransit() throws Exception {
        // --back-conn-fail makes the worker's connect-back fail. The backward player finishes, a
        // 12 message with worker#order reaches the centre, and a transit player starts for the
        // same order on the worker's TCP port with a ticket and joint id.
        start(MainActivity.class, "--refuse-direct", "--back-conn-fail");
        Intent back = startBackwardPlayer();
        Intent i = nextStarted("transit player");
        assertTrue(player.get().isFinishing());
        assertTrue(logged(s.centre.log, "^12 " + s.worker.deviceId() + "#" + back.getStringExtra("orderId") + "$"));
        assertTrue(i.getBooleanExtra("useNetTransit", false));
        assertEquals("127.0.0.1", i.getStringExtra("serverIp"));
        assertEquals(s.worker.tcpPort(), i.getIntExtra("serverPort", 0));
        assertEquals(back.getStringExtra("orderId"), i.getStringExtra("orderId"));
        assertEquals(s.worker.deviceId(), i.getStringExtra("workerDeviceId"));
        assertNotNull(i.getStringExtra("ticket"));
        assertNotNull(i.getStringExtra("jointId"));
    }

    @Test
    public void transferNotFoundShowsConnectionFail() throws Exception {
        // With the transfer also not found, the connection-fail dialog shows and no further
        // activity starts.
        start(MainActivity.class, "--refuse-direct", "--back-conn-fail", "--transfer-not-found");
        startBackwardPlayer();
        waitFor("connection-fail dialog", () -> "您的串流服务端口可能未被允许通过防火墙，或者您的IP无法从外网访问".equals(dialogMessage()));
        assertNull(shadowOf(act).getNextStartedActivity());
    }

    @Test
    public void quickConnectDialogSends221AndShowsTheAnswers() throws Exception {
        // --run-fail makes the centre report that the worker failed to run, which the page hears
        // after the first 221.
        MainActivity main = start(MainActivity.class, "--run-fail");
        // Advances the clock 3 s so the splash ends and the floating menu exists.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNotNull("menu after the splash", main.fabActionMenu);
        // Sub-item 3 opens the remote-connect dialog used in this test.
        main.fabActionMenu.getSubActionItems().get(3).view.performClick();
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dlg.findViewById(R.id.txtRemoteAccount)).setText("100200300");
        dlg.findViewById(R.id.btnConnectRemotePC).performClick();
        // With only the id filled in, the click stops at a toast and sends nothing.
        assertEquals("用户名和密码不能为空", ShadowToast.getTextOfLatestToast());
        ((EditText) dlg.findViewById(R.id.txtRemotePassword)).setText("123456");
        dlg.findViewById(R.id.btnConnectRemotePC).performClick();
        // 221, then the id and password, then '#' and a 36-character token of hex digits and
        // dashes.
        String sent = "^221 100200300 123456#[0-9a-f-]{36}$";
        waitFor("221", () -> logged(s.centre.log, sent));

        // 12: the worker failed to run, the page hears it
        android.webkit.WebView page = (android.webkit.WebView) main.getWebView().getView();
        waitFor("onRunWorkerFail", () -> "onRunWorkerFail(1,\"远程电脑启动串流服务失败\")".equals(shadowOf(page).getLastEvaluatedJavascript()));

        // 13: the dialog again (id and password remembered) starts play at the worker it names
        s.centre.runFail = false;
        main.fabActionMenu.getSubActionItems().get(3).view.performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btnConnectRemotePC).performClick();
        Intent i = nextStarted("player");
        // Two 221 lines, one per filled-in click; the first click, with an empty password, added
        // none.
        assertEquals(2, count(s.centre.log, sent)); // the empty password sent nothing
        assertEquals(s.worker.deviceId(), i.getStringExtra("workerDeviceId"));
        assertEquals("127.0.0.1", i.getStringExtra("serverIp"));
        assertEquals(s.worker.wsPort(), i.getIntExtra("serverPort", 0));
        assertEquals(s.worker.httpPort(), i.getIntExtra("httpSrvPort", 0));
    }

    @Test
    public void jingleiCouldPastesIdAndPasswordAndShowsErrors() throws Exception {
        JingleiCouldActivity a = start(JingleiCouldActivity.class);
        EditText id = a.findViewById(R.id.txtRemoteAccount), pwd = a.findViewById(R.id.txtRemotePassword);
        // The clipboard text is split at '+' into id and password by the paste button.
        a.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("", "100200300+bad"));
        a.findViewById(R.id.btnPasteQuickAccount).performClick();
        waitFor("paste", () -> "bad".equals(pwd.getText().toString()));
        assertEquals("100200300", id.getText().toString());

        a.findViewById(R.id.btnConnectRemotePC).performClick();
        waitFor("wrong password dialog", () -> "账号或密码错误！".equals(dialogMessage()));
        // The wrong-password dialog follows a 221 carrying the pasted pair.
        assertTrue(logged(s.centre.log, "^221 100200300 bad#[0-9a-f-]{36}$"));

        // An id unknown to the centre leads to the offline dialog instead.
        id.setText("999");
        pwd.setText("123456");
        a.findViewById(R.id.btnConnectRemotePC).performClick();
        waitFor("unknown id dialog", () -> "远程电脑不在线！".equals(dialogMessage()));
    }
}
