/*
 * Tests PlayerActivity's streaming session, menus, exit-dialog actions, save download, and log
 * view against the worker and centre servers from StandIns.start. setUp makes a
 * DispatchBoxActivity with a live centre client and stores three TCP channels. open builds the
 * player with direct-route extras; when stream is true it fires surfaceCreated to begin the
 * session, then waits for the record button to appear. Tests act through views, dialogs, and
 * Robolectric shadows, then poll the worker and centre logs by substring. upload places a save on
 * the worker's HTTP service for the download tests.
 */
package com.galbeza.nebulabox;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import standin.StandIns;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 14 (streaming against the worker stand-in) and 15 (exit dialog), the save-name and log rules; input in PlayerInputTest. */
@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    StandIns s;
    DispatchBoxActivity box;
    ActivityController<PlayerActivity> ctl;
    /**
     * The player from the last open; tearDown reads it only when ctl is set.
     */
    PlayerActivity p;

    @Before
    public void setUp() throws Exception {
        s = StandIns.start();
        // the launcher's centre connection, as MainActivity makes it
        box = Robolectric.buildActivity(DispatchBoxActivity.class).setup().get();
        box.initPalCentreClient();
        // Three channels is what makes the play request say channels=3 and three sub-channel
        // logins follow.
        Settings.getCurrent().edit().putInt("tcpChannels", 3).commit();
        waitFor(() -> has(s.centre.log, "23808"));
    }

    @After
    public void tearDown() {
        try {
            // Skipped when no player was opened or it is already destroyed. The finally closes the
            // client and stops the servers even if destroying throws.
            if (ctl != null && !p.isDestroyed()) ctl.pause().stop().destroy();
        } finally {
            box.getClient().close();
            s.stop();
        }
    }

    /** Starts the player with DispatchBoxActivity.startPlayerActivity's extras (direct WebSocket route). */
    void open(String user, String game, boolean stream) {
        // The httpSrvPort extra is the worker's HTTP port, which the save download uses.
        Intent i = new Intent(box, PlayerActivity.class)
                .putExtra("userId", user).putExtra("console", "pc").putExtra("orderId", "order1")
                .putExtra("gameName", game).putExtra("workerDeviceId", s.worker.deviceId())
                .putExtra("serverInLan", true).putExtra("serverIp", "127.0.0.1").putExtra("serverPort", s.worker.wsPort())
                .putExtra("httpSrvPort", s.worker.httpPort()).putExtra("useNetTransit", false)
                .putExtra("palCentreTicket", box.getClient().getTicket());
        ctl = Robolectric.buildActivity(PlayerActivity.class, i).setup();
        p = ctl.get();
        // Without a surface no session starts; the exit-dialog and save tests need only the
        // activity.
        if (!stream) return;
        // the system creates the surface: that is what starts the session
        ShadowSurfaceView.FakeSurfaceHolder h = shadowOf((SurfaceView) p.findViewById(R.id.surfaceView)).getFakeSurfaceHolder();
        // Copied so callbacks that change the list during the loop do not break iteration.
        for (SurfaceHolder.Callback c : new ArrayList<>(h.getCallbacks())) c.surfaceCreated(h);
        // 360 comes after the login answer, sizes, codec, audio and pad layout
        waitFor(() -> p.findViewById(R.id.ivRecordBtn).getVisibility() == View.VISIBLE);
    }

    /**
     * Up to 500 rounds, each advancing the looper clock 10 ms so timers fire and sleeping 20 ms
     * for server threads, about 15 s of real time in all. On timeout the failure message carries
     * both logs.
     */
    void waitFor(BooleanSupplier c) {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (c.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out; worker " + s.worker.log + " centre " + s.centre.log);
    }

    /**
     * Plain substring match, unlike the regex helpers in PlayRoutesTest.
     */
    static boolean has(List<String> log, String part) {
        return count(log, part) > 0;
    }

    static int count(List<String> log, String part) {
        synchronized (log) {
            return (int) log.stream().filter(l -> l.contains(part)).count();
        }
    }

    /**
     * Returns "" rather than null, so equals checks never throw. It does not check whether the
     * dialog is still showing.
     */
    static String message() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null ? "" : String.valueOf(shadowOf(d).getMessage());
    }

    /**
     * Idles afterwards so work the click handler posts runs before the test continues.
     */
    static void clickPositive() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Back opens the exit dialog; the given button id is clicked on it.
     */
    void exitDialogClick(int id) {
        p.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(id).performClick();
    }

    /**
     * getDeclaredField looks only at the object's runtime class, not its superclasses. Any
     * reflection failure becomes an AssertionError.
     */
    static Object field(Object o, String name) {
        try {
            java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * lastmodified 1600000000123 is the time the download test later expects on the written file.
     * The zip goes in the multipart field "file", and anything but HTTP 200 fails the test.
     */
    void upload(String user, String game, byte[] zip) throws IOException {
        HttpUrl url = new HttpUrl.Builder().scheme("http").host("127.0.0.1").port(s.worker.httpPort())
                .addPathSegment("uploadplayersave").addQueryParameter("userId", user).addQueryParameter("game", game)
                .addQueryParameter("lastmodified", "1600000000123").build();
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("file", "save.zip", RequestBody.create(MediaType.parse("application/zip"), zip)).build();
        try (Response r = new OkHttpClient().newCall(new Request.Builder().url(url).post(body).build()).execute()) {
            assertEquals(200, r.code());
        }
    }

    @Test
    public void loginSendsThePlayRequestThenSubChannelsLogIn() {
        open("u1", "g1", true);
        // The trailing space ends the deviceId value, so a longer id that merely starts with it
        // would not match.
        assertTrue(s.worker.log.toString(), has(s.worker.log, "] 2 play flag=1 mbps=10 channels=3 long=0 orderId=order1 userId=u1 deviceId="
                + DispatchBoxActivity.getDeviceId_2() + " "));
        // The play id is the worker's device id plus "-1".
        String playId = s.worker.deviceId() + "-1";
        // one sub channel per stored channel count, each logging in with the play id
        waitFor(() -> count(s.worker.log, "] 3 subLogin playId=" + playId + " rest=any") == 3);
        // the login answer starts the play-time beat at the centre
        waitFor(() -> has(s.centre.log, "100 Player.PlayTimeBeats#" + playId));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void jpegFrameIsReassembledAndShown() {
        open("u1", "g1", true);
        ImageView img = p.findViewById(R.id.jpegFrameImage);
        waitFor(() -> img.getDrawable() instanceof BitmapDrawable);
        Bitmap b = ((BitmapDrawable) img.getDrawable()).getBitmap();
        // 320×180 frame, pieced together from its parts before display.
        assertEquals(320, b.getWidth());
        assertEquals(180, b.getHeight());
        // the stand-in paints a dark blue background (24,48,96)
        int px = b.getPixel(4, 4);
        // The pixel is ARGB, so the low byte is blue and bits 16–23 are red. For the (24,48,96)
        // background, blue 96 > 70 and red 24 < 50; the loose bounds tolerate small decoder drift.
        assertTrue(Integer.toHexString(px), (px & 0xFF) > 70 && ((px >> 16) & 0xFF) < 50);
        waitFor(() -> img.getVisibility() == View.VISIBLE);
        // Once a frame shows, the log overlay is hidden.
        assertEquals(View.GONE, p.findViewById(R.id.layout_log).getVisibility());
    }

    @Test
    public void audioFramesReachTheAudioTrack() {
        // a pass-through AAC "decoder": the PCM written is the frame without its ADTS header
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(1024, 1024, (in, out) -> out.put(in)));
        List<byte[]> written = new CopyOnWriteArrayList<>();
        ShadowAudioTrack.OnAudioDataWrittenListener l = (track, data, format) -> written.add(data);
        ShadowAudioTrack.addAudioDataListener(l);
        try {
            open("u1", "g1", true);
            waitFor(() -> written.size() >= 2);
            // The second write is compared so that the first buffer is skipped.
            assertArrayEquals(new byte[]{0x01, 0x40, 0x20, 0x07}, written.get(1));
        } finally {
            ShadowAudioTrack.removeAudioDataListener(l);
        }
    }

    @Test
    public void menusSendBitrateMouseModeAndCommands() {
        open("u1", "g1", true);
        p.findViewById(R.id.btnBitrateMenuItem).performClick();
        // Bitrate item 1 sends mbps=20 fps=60, mouse item 1 sends mode=1, and function item 4
        // sends sys-restart.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        p.findViewById(R.id.btnMouseMenuItem).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        p.findViewById(R.id.btnFuncMenuItem).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
        waitFor(() -> has(s.worker.log, "] 60 bitrate mbps=20 fps=60") && has(s.worker.log, "] 61 mouseMode mode=1")
                && has(s.worker.log, "] 11 command cmd=sys-restart"));
        // The chosen bitrate is also saved as videoMbps.
        assertEquals(20, Settings.getCurrent().getSharedPref().getInt("videoMbps", 0));
    }

    @Test
    public void recordButtonStartsAndStopsRecordingAtTheWorker() {
        open("u1", "g1", true);
        ImageView rec = p.findViewById(R.id.ivRecordBtn);
        rec.performClick();
        clickPositive(); // state 3 asks first
        waitFor(() -> has(s.worker.log, "] 300 startRecording")
                && shadowOf(rec.getDrawable()).getCreatedFromResId() == R.drawable.record_stop_btn);
        rec.performClick(); // 361 gave state 0: stops without asking
        waitFor(() -> has(s.worker.log, "] 301 stopRecording")
                && shadowOf(rec.getDrawable()).getCreatedFromResId() == R.drawable.record_start_btn);
    }

    @Test
    public void kickedShowsTheReasonAndOkFinishes() {
        open("u1", "g1", true);
        // The worker sends a kick, and the dialog shows the reason it gave.
        s.worker.kick();
        waitFor(() -> message().equals("您被踢出了服务器，理由是：测试踢出"));
        clickPositive();
        // OK on the kick dialog finishes the player.
        assertTrue(p.isFinishing());
    }

    @Test
    public void droppedLinkReconnectsAndPlaysAgain() {
        open("u1", "g1", true);
        s.worker.dropLinks();
        // A second play request shows the player logged in again after the drop.
        waitFor(() -> count(s.worker.log, "] 2 play ") == 2);
        TextView warn = p.findViewById(R.id.tvConnWarn);
        waitFor(() -> warn.getVisibility() == View.INVISIBLE && warn.getText().toString().startsWith("正在重新连接..."));
        // the sub channels come back too
        waitFor(() -> count(s.worker.log, "] 3 subLogin ") >= 6);
    }

    @Test
    public void pauseResumeAndExitSendTheirMessages() {
        open("u1", "g1", true);
        String playId = s.worker.deviceId() + "-1";
        // Pausing and resuming the activity sends 18 and 19 to the worker.
        ctl.pause();
        ctl.resume();
        waitFor(() -> has(s.worker.log, "] 18 pause") && has(s.worker.log, "] 19 resume"));
        p.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btnExit).performClick();
        // Exit sends close to the worker, and PlayerClosing plus Player.Close to the centre,
        // before the player finishes.
        waitFor(() -> has(s.worker.log, "] 20 close")
                && has(s.centre.log, "102 " + s.worker.deviceId() + "#order1#PlayerClosing#")
                && has(s.centre.log, "100 Player.Close#" + playId) && p.isFinishing());
    }

    @Test
    public void saveDownloadWritesTheFileWithItsLastModifiedTime() throws Exception {
        // No stream is needed; the download goes over the worker's HTTP port from the intent.
        open("u1", "g1", false);
        exitDialogClick(R.id.btnDownloadPrefs);
        // Before any upload the worker has no save, and the dialog says so.
        waitFor(() -> message().equals("没有存档"));
        byte[] zip = {'P', 'K', 3, 4, 9, 8, 7};
        upload("u1", "g1", zip);
        exitDialogClick(R.id.btnDownloadPrefs);
        waitFor(() -> message().equals("下载完成"));
        File f = new File(MyApplication.getUserDataDir(), "sav_u1_g1.zip");
        assertArrayEquals(zip, Files.readAllBytes(f.toPath()));
        // The file time comes from the uploaded lastmodified value.
        assertEquals(1600000000123L, f.lastModified());
    }

    @Test
    public void saveNameClimbingOutOfTheUserFolderIsRefused() throws Exception {
        // the worker names the file sav_<user>_<game>.zip: here sav_u1_../../../evil.zip
        open("u1", "../../../evil", false);
        upload("u1", "../../../evil", new byte[]{1, 2, 3});
        exitDialogClick(R.id.btnDownloadPrefs);
        waitFor(() -> message().equals("下载失败，是否重试？"));
        // Neither the file nor its .tmp may appear in the parent of the user data folder.
        File outside = MyApplication.getUserDataDir().getParentFile();
        assertFalse(new File(outside, "evil.zip").exists());
        assertFalse(new File(outside, "evil.zip.tmp").exists());
    }

    @Test
    public void addCreditOpensGoodsWhosePaymentAnswersUnpaidToThePage() {
        // Waits until the ticket differs from "t0", so the login answer has replaced it.
        box.getClient().memberLogin("u1", "t0");
        waitFor(() -> !"t0".equals(box.getClient().getTicket()));
        open("u1", "g1", false);
        exitDialogClick(R.id.btnAddCredit);
        // Add-credit starts GoodsActivity with this user, the device id, and the current ticket.
        Intent goods = shadowOf(p).getNextStartedActivity();
        assertEquals(GoodsActivity.class.getName(), goods.getComponent().getClassName());
        assertEquals("u1", goods.getStringExtra("userId"));
        assertEquals(DispatchBoxActivity.getDeviceId_2(), goods.getStringExtra("deviceId"));
        assertEquals(box.getClient().getTicket(), goods.getStringExtra("ticket"));
        GoodsActivity g = Robolectric.buildActivity(GoodsActivity.class, goods).setup().get();
        android.webkit.WebView web = (android.webkit.WebView) g.getWebView().getView();
        ((GoodsActivity.GoodsJsInterface) shadowOf(web).getJavascriptInterface("shellapi")).pay("subject=credit");
        waitFor(() -> "onAlipayCallback(\"\",\"6001\")".equals(shadowOf(web).getLastEvaluatedJavascript()));
    }

    @Test
    public void exitDialogShowAdCancelAndLeave() {
        open("u1", "g1", false);
        exitDialogClick(R.id.btnShowAd);
        // Ads cannot load here, so the toast with the error code is the sign the ad was requested.
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("error code: 5004"));
        assertEquals("u1", field(field(p, "adManager"), "userId")); // the ad is for this user
        p.onBackPressed();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Cancel closes the dialog and keeps the player running.
        d.findViewById(R.id.btnCancel).performClick();
        assertFalse(d.isShowing());
        assertFalse(p.isFinishing());
        // leave finishes at once, without the closing messages
        exitDialogClick(R.id.btnLeave);
        assertTrue(p.isFinishing());
        box.getClient().sendToSrvCentre("Mark", "m"); // the centre link is ordered: anything leave sent arrives before it
        waitFor(() -> has(s.centre.log, "100 Player.Mark#m"));
        assertFalse(has(s.centre.log, "PlayerClosing"));
    }

    @Test
    public void addLogKeepsTheNewestFiveLines() {
        open("u1", "g1", false);
        // Eight lines go in; only the newest five remain, newest first and CRLF-separated, so
        // line1–line3 are gone.
        for (int i = 1; i <= 8; i++) p.addLog("line" + i);
        assertEquals("line8\r\nline7\r\nline6\r\nline5\r\nline4",
                ((TextView) p.findViewById(R.id.tvLog)).getText().toString().trim());
    }
}
