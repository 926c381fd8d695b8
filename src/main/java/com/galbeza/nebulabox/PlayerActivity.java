/*
 * Runs a remote-play screen: it opens a streaming connection to a remote machine, shows incoming
 * frames as JPEG images or as decoded video on a surface, plays audio, and turns touches, gamepad,
 * keyboard and on-screen buttons into input messages sent through one NetMessager. onCreate reads
 * settings and intent extras and wires the views, but the streaming session is only created once
 * the video surface exists. Public methods such as setSourceRenderSize, setFrameData and
 * addAudioFrame feed it frame sizes, frames and audio. Frame layout state lives in one
 * VideoFrameZone that the touch pad and gamepad loader share, and a videoScaleX of zero marks it
 * for recomputation on the next frame. Exiting sends closing notices before the activity finishes,
 * and releaseRes then shuts down the session, renderers, audio player and UPnP service.
 */
package com.galbeza.nebulabox;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.galbeza.nebulabox.controls.DragFloatActionButton;
import com.galbeza.nebulabox.gamepadcontrols.GPCrossKey;
import com.galbeza.nebulabox.gamepadcontrols.GPLayoutLoader;
import com.galbeza.nebulabox.gamepadcontrols.GPTouchPad;
import com.galbeza.nebulabox.nboxclient.NBoxClientInst;
import com.galbeza.nebulabox.streamingclient.BaseStreamingSession;
import com.galbeza.nebulabox.streamingclient.StreamingServer;
import com.galbeza.nebulabox.streamingclient.StreamingSession;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import jpegkit.JpegImageView;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import okio.BufferedSink;
import okio.Okio;
import okio.Sink;

import org.fourthline.cling.UpnpService;
import org.fourthline.cling.UpnpServiceImpl;
import org.fourthline.cling.android.AndroidUpnpServiceConfiguration;
import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.model.types.UnsignedIntegerFourBytes;
import org.fourthline.cling.model.types.UnsignedIntegerTwoBytes;
import org.fourthline.cling.registry.Registry;
import org.fourthline.cling.support.igd.PortMappingListener;
import org.fourthline.cling.support.model.PortMapping;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that is also the touch, click and generic-motion listener for many of its own views;
 * the onTouch, onClick and onGenericMotion switches below pick the action by view id.
 */
public class PlayerActivity extends Activity implements View.OnClickListener, View.OnTouchListener, View.OnGenericMotionListener {
    /**
     * Static handle to the most recently constructed instance, read through getCurrent; releaseRes
     * clears it only when it still points at the instance being released, so a newer instance is
     * never unset by an older one.
     */
    private static PlayerActivity _current;
    /**
     * Result callback for download; its methods run on the OkHttp callback thread, so the
     * implementation in downloadPlayerSave moves each one onto the UI thread before touching
     * dialogs.
     */
    public static interface DownloadCallback {
        void onMessage(String html);
        void onFailure();
        void onSuccess();
    }
    /**
     * Publishes this instance as the current one as soon as it is constructed, before onCreate
     * runs.
     */
    public PlayerActivity() {
        _current = this;
    }
    public int getVideoMbps() {
        return _videoMbps;
    }
    public int getVideoMaxFPS() {
        return _videoMaxFPS;
    }
    /**
     * Channel count loaded from preferences in onCreate; no setter exists here, so it only changes
     * through the stored preference.
     */
    public int getTcpChannels() { return _tcpChannels; }
    /**
     * Updates the in-memory bitrate and persists it under "videoMbps" with a synchronous commit,
     * so onCreate of a later session starts from the same value. The remote side is told
     * separately by sendBitRateChanged in the bitrate menu.
     */
    public void setVideoMbps(int value){
        _videoMbps = value;
        SharedPreferences.Editor edit = Settings.getCurrent().edit();
        edit.putInt("videoMbps", value);
        edit.commit();
    }
    /**
     * Same pattern as setVideoMbps for the frame-rate cap, stored under "videoMaxFPS"; the FPS
     * menu sends the new value to the remote side after calling this.
     */
    public void setVideoMaxFPS(int value){
        _videoMaxFPS = value;
        SharedPreferences.Editor edit = Settings.getCurrent().edit();
        edit.putInt("videoMaxFPS", value);
        edit.commit();
    }
    /**
     * May return null after releaseRes has run for the current instance.
     */
    public static PlayerActivity getCurrent() {
        return _current;
    }
    private TextView tvConnWarn;
    private TextView tvLog;
    private JpegImageView jpegFrameImage;
    private SurfaceView vidFrameImage;
    private FrameLayout layoutLog;
    /**
     * Must run before anything touches tvConnWarn, tvLog, layoutLog or the two frame views;
     * onCreate calls it before hiding tvConnWarn.
     */
    private void initBindView(){
        layoutLog = findViewById(R.id.layout_log);
        tvConnWarn = findViewById(R.id.tvConnWarn);
        tvLog = findViewById(R.id.tvLog);
        jpegFrameImage = findViewById(R.id.jpegFrameImage);
        vidFrameImage = findViewById(R.id.surfaceView);
    }
    /**
     * Main-thread handler used for delayed work such as re-entering full screen, heartbeats and
     * key releases; releaseRes sets it to null, after which posts through it would fail.
     */
    private Handler handler = new Handler();
    private final KEYtoDIKEY key2dikey = KEYtoDIKEY.getInst();
    /**
     * All input messages go through this messager; its network client is attached in
     * createStreamingSession, and onTouch ignores input until that has happened.
     */
    private final NetMessager netMessager = new NetMessager(handler);
    /**
     * Shares the same messager, so its output reaches the same streaming connection as every other
     * control.
     */
    private final GPCrossKey crossKey = new GPCrossKey(netMessager);
    /**
     * Created in onCreate rather than here so it exists before the views are bound to it.
     */
    private GPTouchPad touchPad = null;
    /**
     * Shared layout state: the view scale, source frame size and margins; the touch pad and the
     * gamepad loader receive the same instance.
     */
    private final VideoFrameZone frameZone = new VideoFrameZone();
    /**
     * Current size of gameLayoutRoot, refreshed by the global layout listener; zero until the
     * first layout pass, which setFrameData treats as "not measured yet".
     */
    private int frameViewWidth = 0,frameViewHeight = 0;
    /**
     * Last seen layout size, compared on each layout pass so only a real size change resets the
     * frame scale.
     */
    private int lastFrameViewWidth = 0,lastFrameViewHeight = 0;

    private String orderId;
    private String gameName;

    private String serverIp;
    private int serverPort;
    private boolean useNetTransit;
    /**
     * When true the phone listens and the remote machine connects to it (StreamingServer);
     * otherwise this side connects out with StreamingSession.
     */
    private boolean isBackwardConnect;
    /**
     * Null until the video surface is first created; many menu actions and key paths dereference
     * it, so they assume the surface has appeared.
     */
    private BaseStreamingSession streamingSession;
    private String userId;
    private String workerDeviceId;
    /**
     * Starts at 3, the same value setWorkerRecorderState treats as ready-but-not-recording, so the
     * first tap on the record button asks for confirmation.
     */
    private int workerRecorderState = 3;

    private VideoRenderer videoRenderer;
    /**
     * Defaults used only if no stored preference exists; onCreate overwrites all three from
     * preferences.
     */
    private int _videoMbps = 10;
    private int _videoMaxFPS = 60;
    private int _tcpChannels = 10;
    /**
     * Set by the first call to setFrameData; after that the connection log is hidden and addLog
     * stops writing.
     */
    private boolean firstFrameReceived = false;
    /**
     * Size of the last frame laid out; a mismatch with the renderer's current size triggers a new
     * scale calculation.
     */
    private int lastFrameWidth = 0,lastFrameHeight = 0;
    /**
     * Read whenever the video renderer starts, so setVideoCodecInfo must run before the renderer
     * is started for the flag to apply.
     */
    private boolean isHevc = false;
    /**
     * Set by close; streamingSession_reconnectionFailure checks it so a reconnect prompt never
     * appears while the screen is already exiting.
     */
    public  boolean hasExited = false;
    /**
     * Builds the screen. The order matters: startUpnpMapping picks StreamingServer.ServerPort
     * before any session exists, initBindView precedes the first use of bound views, and the
     * streaming session itself is only created later from the surface callback.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);

        // Hides the status bar at the window level; setFullScreen below additionally hides the
        // navigation bar through system UI flags.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Created before the intent extras are read further down, so the userId is taken from the
        // intent here.
        adManager = new ADManager(this, getIntent().getStringExtra("userId"));
        // Ad managers are created before any button that shows ads is bound; releaseRes destroys
        // only the interstitial one.
        iadManager = new com.galbeza.nebulabox.IADManager(this);
        // Chooses the listening port and starts asking the router for a TCP mapping to it; it runs
        // in every session, including ones that connect outward.
        startUpnpMapping();

        touchPad = new GPTouchPad(netMessager);

        setFullScreen(this);
        // When the system bars come back, full screen is reapplied after 1.5 seconds; the handler
        // check skips this after releaseRes has cleared the handler.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                if(handler != null && visibility == View.SYSTEM_UI_FLAG_VISIBLE){
                    handler.postDelayed(()-> setFullScreen(PlayerActivity.this), 1500);
                }
            }
        });
        // Restores the stored session settings; the fit-to-screen flag also decides the initial
        // label of the full-screen menu button.
        SharedPreferences pref = Settings.getCurrent().getSharedPref();
        _tcpChannels = pref.getInt("tcpChannels", 10);
        _videoMaxFPS = pref.getInt("videoMaxFPS", 60);
        _videoMbps = pref.getInt("videoMbps", 10);
        frameZone.isFrameFitXY = pref.getBoolean("gameFrameFitXY", false);
        Button btn = findViewById(R.id.btnFullScreenMenuItem);
        if(frameZone.isFrameFitXY) {
            btn.setText("还原");
        }else{
            btn.setText("全屏");
        }

        initBindView();
        initDefaultLeftSideButton();
        tryBindTouch(R.id.ivHideLeftSideBar, R.id.ivShowLeftSideBar);

        tvConnWarn.setVisibility(View.INVISIBLE);

        // Starts the audio player thread now, so addAudioFrame can decode frames as soon as the
        // session delivers them.
        aacPlayer.start();

        ViewGroup gameLayoutRoot = findViewById(R.id.gameLayoutRoot);
        // Runs after every layout pass; only a change of the root size resets videoScaleX to 0,
        // forcing setFrameData to recompute the frame scale for the new size, for example after a
        // rotation.
        gameLayoutRoot.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                frameViewWidth = gameLayoutRoot.getWidth();
                frameViewHeight = gameLayoutRoot.getHeight();
                if(lastFrameViewWidth != frameViewWidth || lastFrameViewHeight != frameViewHeight){
                    lastFrameViewWidth = frameViewWidth;
                    lastFrameViewHeight = frameViewHeight;
                    frameZone.videoScaleX = 0;
                }
            }
        });
        // Connection parameters come from the launching intent; httpSrvPort defaults to 32980 when
        // absent and is only used for the save download URL.
        Intent intent = this.getIntent();
        isBackwardConnect = intent.getBooleanExtra("isBackwardConnect", false);
        userId = intent.getStringExtra("userId");
        gameName = intent.getStringExtra("gameName");
        // The console extra is read but its value is not kept.
        intent.getStringExtra("console");
        serverIp = intent.getStringExtra("serverIp");
        serverPort = intent.getIntExtra("serverPort", 0);
        useNetTransit = intent.getBooleanExtra("useNetTransit", false);
        orderId = intent.getStringExtra("orderId");
        workerDeviceId = intent.getStringExtra("workerDeviceId");
        httpSrvPort = intent.getIntExtra("httpSrvPort", 32980);
        palCentreTicket = intent.getStringExtra("palCentreTicket");

        // The touch pad gets the shared frame zone so its coordinate mapping follows the same
        // scale as the picture.
        touchPad.frameZone = this.frameZone;
        gamePadFrame = findViewById(R.id.gamePadFrame);

        // The gamepad layout is looked up by resource name at run time and inflated into
        // gamePadFrame; loadGamePad later fills its gamePadLayer.
        int padResId = this.getResources().getIdentifier("gamepad_x", "layout", this.getPackageName());
        FrameLayout.inflate(this, padResId, gamePadFrame);

        fingerHotView = findViewById(R.id.ivFingerHot);
        // The record button stays hidden until showRecordGameUI is called; taps on it go to
        // startRecording.
        findViewById(R.id.ivRecordBtn).setVisibility(View.GONE);
        findViewById(R.id.ivRecordBtn).setOnClickListener((v) -> startRecording());

        tryBindTouch(R.id.btnHideController);

        View winLayer = findViewById(R.id.touchWindow);
        // Pointer capture needs API 26; on those versions the touch window can take focus and
        // captured mouse events go straight to the touch pad, which is what enableCapture relies
        // on.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            winLayer.setFocusable(true);
            winLayer.setDefaultFocusHighlightEnabled(false);
            winLayer.setOnCapturedPointerListener(new View.OnCapturedPointerListener() {
                @Override
                public boolean onCapturedPointer(View view, MotionEvent motionEvent) {
                    return touchPad.window_OnTouch(view, fingerHotView, motionEvent);
                }
            });
        }
        // The touch pad binds its own handling to the window layer; the activity then also
        // registers itself as touch and generic-motion listener on both touch windows and forwards
        // those events back to the touch pad.
        touchPad.bindView(winLayer);
        tryBindTouch(R.id.touchWindow, R.id.touchWindow2);

        tryBindGenericMotion(R.id.touchWindow,R.id.touchWindow2);

        // Ties rendering to the surface lifetime: a recreated surface restarts an existing
        // renderer with size 0x0, and the first surface creation also opens the streaming session,
        // so no session exists until the SurfaceView is on screen.
        vidFrameImage.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {
                if (videoRenderer != null) {
                    videoRenderer.start(surfaceHolder, isHevc, 0, 0);
                }
                if(streamingSession == null) {
                    createStreamingSession(surfaceHolder);
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                // Stops decoding when the surface goes away, for example while the activity is in
                // the background; surfaceCreated restarts it.
                if(videoRenderer != null) {
                    videoRenderer.stop();
                }
            }
        });
        // Menu and virtual keyboard listeners are bound last, after the views they look up have
        // been inflated.
        new FabMenuOnClickListener().bindMenuItem();
        new CustomVirtualKeyboard().bindVkButton();
    }

    private UpnpService upnpService;
    /**
     * Picks a random listening port and keeps a UPnP TCP mapping for it with a 180-second lease.
     * Math.random()*1000 gives 0 to 999 after the cast, so the port lies between 37801 and 38800;
     * the value is also stored in StreamingServer.ServerPort, which createStreamingSession later
     * puts into the address sent to the worker.
     */
    private void startUpnpMapping(){
        String ip = getWifiIpString();
        if(ip == null) {
            ip = "0.0.0.0";
        }
        int randPort = StreamingServer.ServerPort = (int)(Math.random() * 1000 ) + 37801;
        PortMapping desiredMapping = new PortMapping(
                true,
                new UnsignedIntegerFourBytes(180), //秒
                null,
                new UnsignedIntegerTwoBytes(randPort),
                new UnsignedIntegerTwoBytes(randPort),
                ip,
                PortMapping.Protocol.TCP,
                "Streaming Player");

        upnpService = new UpnpServiceImpl(new AndroidUpnpServiceConfiguration());
        // Each gateway device found triggers deviceAdded; the current Wi-Fi address is fetched
        // again at that moment, and the mapping is only requested when Wi-Fi has an address.
        upnpService.getRegistry().addListener(new PortMappingListener(desiredMapping) {
            @Override
            public synchronized void deviceAdded(Registry registry, Device device) {
                String nowIp = getWifiIpString();
                if(nowIp != null) {
                    desiredMapping.setInternalClient(nowIp);
                    super.deviceAdded(registry, device);
                }
            }
        });
        // Starts discovery; mappings are created asynchronously as gateways answer, and shutdown
        // in releaseRes ends the service.
        upnpService.getControlPoint().search();
    }
    /**
     * Returns the Wi-Fi IPv4 address as the raw int from WifiManager, or null when Wi-Fi is off or
     * the service is unavailable.
     */
    private Integer getWifiIp() {
        @SuppressLint("WifiManagerLeak")
        WifiManager wifiManager = (WifiManager) this.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null && wifiManager.isWifiEnabled()) {
            return wifiManager.getConnectionInfo().getIpAddress();
        } else {
            return null;
        }
    }
    private String getWifiIpString() {
        Integer wifiIp = getWifiIp();
        if(wifiIp != null) {
            // wifiIp are represented little-endian
            return ((wifiIp & 0xFF) + "." +
                    ((wifiIp >> 8 ) & 0xFF) + "." +
                    ((wifiIp >> 16 ) & 0xFF) + "." +
                    ( wifiIp >> 24 & 0xFF));
        } else {
            return null;
        }
    }
    /**
     * Pointer capture is dropped when the window loses focus, so in mouse mode 1 it is requested
     * again each time focus returns.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if(touchPad.mouseMoveMode == 1 && hasFocus){
            touchPad.enableCapture();
        }
    }
    /**
     * Chooses the session type from the intent: a listening StreamingServer for backward
     * connections, a relayed StreamingSession with ticket and joint id when a relay is used, and
     * otherwise a direct StreamingSession with a LAN flag that defaults to true.
     */
    private void createStreamingSession(SurfaceHolder holder){
        Intent intent = this.getIntent();
        if (isBackwardConnect){
            streamingSession = new StreamingServer(this, orderId, userId);
        }else{
            if (useNetTransit) {
                String ticket = intent.getStringExtra("ticket");
                String jointId = intent.getStringExtra("jointId");
                streamingSession = new StreamingSession(this, serverIp, serverPort, orderId, userId, ticket, jointId);
            } else {
                boolean inLan = intent.getBooleanExtra("serverInLan",true);
                streamingSession = new StreamingSession(this, inLan, serverIp, serverPort, orderId, userId);
            }
        }
        // Callbacks are attached before start so no state change can be missed; each one only
        // posts UI work.
        streamingSession.disconnected = ()-> streamingSession_Disconnected();
        streamingSession.reconnecting = (attempts)-> streamingSession_Reconnecting(attempts);
        streamingSession.reconnectionSuccess = ()-> streamingSession_reconnectionSuccess();
        streamingSession.reconnectionFailure = ()-> streamingSession_reconnectionFailure();


        // From here on, every input path that sends through netMessager reaches this session.
        netMessager.setNetClient(streamingSession);

        // start returns false when the session cannot begin; the dialog then closes the activity
        // on dismiss.
        if (streamingSession.start()) {
            if (isBackwardConnect){
                String externalAddress = intent.getStringExtra("externalAddress");
                if(externalAddress.contains(":")){
                    externalAddress = "[" + externalAddress + "]:" + StreamingServer.ServerPort;
                }else{
                    externalAddress = externalAddress + ":" + StreamingServer.ServerPort;
                }
                DispatchBoxActivity.getCurrent().getClient().sendToWorker(workerDeviceId, orderId, "PleaseConnectPlayer", externalAddress);
                addLog("开始尝试反向连接远程主机");
            }else{
                addLog("开始连接远程主机");
            }
        }else{
            Log.e("Player", "StreamingSession 启动失败");
            new AlertDialog.Builder(this).setMessage("启动失败").setNegativeButton("确定", null).setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    runOnUiThread(()-> PlayerActivity.this.finish());
                }
            }).show();
        }
    }
    /**
     * Extra channels apply only to an outgoing StreamingSession; with a StreamingServer the call
     * does nothing.
     */
    public void addSubChannel(String host){
        if(streamingSession instanceof StreamingSession) {
            ((StreamingSession) streamingSession).addSubChannel(host);
        }
    }
    /**
     * Acts on the last state reported through setWorkerRecorderState; the first start asks for
     * confirmation, later toggles send their command at once. Any other state value makes the tap
     * do nothing.
     */
    public void startRecording(){ //开始录制和停止录制
        if(workerRecorderState == 3){ //已启动未开始
            new AlertDialog.Builder(this).setTitle("录制视频").setMessage("本功能是在电脑端对游戏进行录屏和存储，确定启动吗？").setPositiveButton("确定", (dialog, which)->{
                streamingSession.sendStartRecording();
            }).setNegativeButton("取消", null).show();
        }
        else if(workerRecorderState == 0){ //已录制未存储
            streamingSession.sendStopRecording();
        }else if(workerRecorderState == 2){ //已停止未录制
            streamingSession.sendStartRecording();
        }
    }
    public void showRecordGameUI(){
        runOnUiThread(()-> findViewById(R.id.ivRecordBtn).setVisibility(View.VISIBLE));
    }
    /**
     * Both the state change and the icon change run on the UI thread, so startRecording, which
     * also runs there, sees them in order; values other than 3, 0 and 2 are stored but leave the
     * icon as it was.
     */
    public void setWorkerRecorderState(int value){
        runOnUiThread(() -> {
            workerRecorderState = value;
            ImageView btn = findViewById(R.id.ivRecordBtn);
            switch (workerRecorderState) {
                case 3: //启动未开始
                    btn.setImageResource(R.drawable.record_ready_btn);
                    break;
                case 0: //已录制未存储
                    btn.setImageResource(R.drawable.record_stop_btn);
                    break;
                case 2: //已停止未录制
                    btn.setImageResource(R.drawable.record_start_btn);
                    break;
            }
        });
    }
    /**
     * Mode 2 makes showInput open a text dialog instead of toggling the virtual keyboard.
     */
    public int getInputControlMode(){
        return _inputControlMode;
    }

    /**
     * Modes 1 and 2 hide the function-menu button; mode 0 and any unknown value leave it as it is.
     * Nothing here shows the button again.
     */
    public void setInputControlMode(int inputControlMode){
        _inputControlMode = inputControlMode;
        switch (inputControlMode){
            default:
            case 0: //手柄
                break;
            case 1: //鼠标
                findViewById(R.id.btnFuncMenuItem).setVisibility(View.GONE);
                break;
            case 2: //键盘模式
                findViewById(R.id.btnFuncMenuItem).setVisibility(View.GONE);
                break;
        }
    }
    private int _inputControlMode;
    private com.galbeza.nebulabox.IADManager iadManager;
    private ADManager adManager;
    public void showIAD(){ //插页式广告
        iadManager.showIAD("YOUR_IAD_PLACEMENT_ID");
    }

    /**
     * The four session callbacks post to the UI thread, so the session may call them from any
     * thread.
     */
    private void streamingSession_Disconnected(){
        runOnUiThread(()-> {
            tvConnWarn.setVisibility(View.VISIBLE);
            tvConnWarn.setText("链接断开");
        });
    }
    /**
     * The attempt count from the session is appended to the warning text, so the user sees it grow
     * with each retry.
     */
    private void streamingSession_Reconnecting(int attempts){
        runOnUiThread(()-> {
            tvConnWarn.setVisibility(View.VISIBLE);
            tvConnWarn.setText("正在重新连接..." + attempts);
        });
    }
    private void streamingSession_reconnectionSuccess(){
        runOnUiThread(()-> {
            tvConnWarn.setVisibility(View.INVISIBLE);
        });
    }
    /**
     * Offers reconnect or exit. Reconnect sets result code 1314 before close, letting the
     * launching activity tell the two choices apart; both paths go through close.
     */
    private void streamingSession_reconnectionFailure(){
        if(hasExited)return;
        runOnUiThread(()-> {
            new AlertDialog.Builder(this).setMessage("发现连接已断开，是否重新连接").setPositiveButton("重新连接", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    setResult(1314);
                    close();
                }
            }).setNegativeButton("退出", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    close();
                }
            }).show();
        });
    }
    /**
     * Sends the pause notice before the activity is paused; resume is only sent when the channel
     * is active, while pause is sent whenever a session exists.
     */
    @Override
    protected void onPause() {
        if (streamingSession != null) {
            streamingSession.sendPlayerPauseAndFlush();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        if (streamingSession != null && streamingSession.getChannel() != null && streamingSession.getChannel().isActive()) {
            streamingSession.sendPlayerResumeAndFlush();
        }
        super.onResume();
    }

    /**
     * Releases everything the activity owns. It can run twice (from onStop while finishing and
     * again from onDestroy); each resource is nulled after release so the second run skips it.
     * Clearing beatPlayerPlayTime makes any queued heartbeat run return without rescheduling.
     */
    private void releaseRes(){
        if(this == _current) {
            _current = null;
        }
        beatPlayerPlayTime = null;
        handler = null;
        if(iadManager != null){
            iadManager.Destroy();
            iadManager = null;
        }
        if (streamingSession != null) {
            streamingSession.close();
            streamingSession = null;
        }
        if (videoRenderer != null) {
            videoRenderer.dispose();
            videoRenderer = null;
        }
        if (jpegRenderer != null) {
            jpegRenderer.close();
            jpegRenderer = null;
        }
        if(aacPlayer != null){
            aacPlayer.close();
            aacPlayer = null;
        }
        if(upnpService != null){
            upnpService.shutdown();
            upnpService = null;
        }
    }
    /**
     * Releases early when the activity is finishing, so the connection closes without waiting for
     * onDestroy.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if(this.isFinishing()){
            releaseRes();
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseRes();
    }

    /**
     * Sets immersive flags that hide both the status and navigation bars and lay content out
     * behind them; the listener in onCreate reapplies them when the bars reappear.
     */
    public static void setFullScreen(Activity p) {
        View decorView = p.getWindow().getDecorView();
        int option = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE;
        decorView.setSystemUiVisibility(option);
    }
    private FrameLayout gamePadFrame;
    /**
     * Builds on-screen controls from a layout definition string: the loader fills the gamepad
     * layer and the quick-key bar, and gets the frame zone, touch pad and messager so the new
     * controls map positions and send input the same way as the built-in ones.
     */
    public void loadGamePad(String layoutDefine){
        ViewGroup viewRoot = (ViewGroup)this.gamePadFrame.findViewById(R.id.gamePadLayer);
        ViewGroup viewRoot2 = (ViewGroup)this.findViewById(R.id.quickKeyBar);

        GPLayoutLoader loader = new GPLayoutLoader(PlayerActivity.this, frameZone, touchPad, viewRoot2, viewRoot, netMessager);
        loader.loadFromString(layoutDefine);
    }

    /**
     * Unlike tryBindGenericMotion it does not check for null, so every id passed must exist in the
     * inflated layout. Clickable is turned off so only the touch listener reacts.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void tryBindTouch(int... resIds){
        for (int id : resIds) {
            View o = findViewById(id);
            o.setClickable(false);
            o.setOnTouchListener(this);
        }
    }
    /**
     * Missing views are skipped, so ids may be absent from the current layout.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void tryBindGenericMotion(int... resIds){
        for (int id : resIds) {
            View o = findViewById(id);
            if(o != null) {
                o.setOnGenericMotionListener(this);
            }
        }
    }
    private View fingerHotView;
    public void setCursorVisible(boolean visible){
        touchPad.cursorVisible=visible;
    }
    /**
     * Sizes a frame view to the scaled frame and gives both touch windows the same size, so touch
     * positions line up with the picture. touchWindow2 receives the same LayoutParams object as
     * touchWindow.
     */
    private void setFrameViewSize(View view, int width, int height){
        ViewGroup.LayoutParams l = view.getLayoutParams();
        l.width = (int)(width * frameZone.videoScaleX);
        l.height = (int)(height * frameZone.videoScaleY);
        view.setLayoutParams(l);

        View winLayer = findViewById(R.id.touchWindow);
        if(winLayer != null){
            l = winLayer.getLayoutParams();
            l.width = (int)(width * frameZone.videoScaleX);
            l.height = (int)(height * frameZone.videoScaleY);
            findViewById(R.id.touchWindow).setLayoutParams(l);
            if(findViewById(R.id.touchWindow2) != null) {
                findViewById(R.id.touchWindow2).setLayoutParams(l);
            }
        }
    }
    private JpegRenderer jpegRenderer;
    /**
     * Called for each incoming frame. The first call hides the connection log. JPEG frames go to a
     * lazily started JpegRenderer and the layout check is posted to the UI thread; video frames go
     * to videoRenderer, which must already exist from setSourceRenderSize, and the check runs on
     * the calling thread.
     */
    public void setFrameData(int frameId, byte[] frameImage,int frameDataLength, boolean isJpeg){
        if(!firstFrameReceived){
            firstFrameReceived = true;
            runOnUiThread(()->layoutLog.setVisibility(View.GONE));
        }
        // A null frame still counts as the first frame for hiding the log.
        if(frameImage == null)return;
        if(isJpeg){
            if(jpegRenderer == null){
                jpegRenderer = new JpegRenderer();
                jpegRenderer.setJpegImageView(jpegFrameImage);
                jpegRenderer.start();
            }
            jpegRenderer.addRawFrame(frameId, frameImage, frameDataLength);
            jpegFrameImage.post(() -> {
                // The scale is recomputed when the layout has been measured and videoScaleX was
                // reset to 0, when the JPEG view is not yet the visible one, or when the decoded
                // size changed; otherwise nothing is resized.
                if(!((frameViewWidth == 0 || frameZone.videoScaleX != 0)
                        && jpegFrameImage.getVisibility() == View.VISIBLE
                        && (lastFrameWidth == jpegRenderer.getWidth() && lastFrameHeight == jpegRenderer.getHeight())
                )) {
                    vidFrameImage.setVisibility(View.INVISIBLE);
                    jpegFrameImage.setVisibility(View.VISIBLE);
                    final int frameWidth = jpegRenderer.getWidth(), frameHeight = jpegRenderer.getHeight();
                    lastFrameWidth = frameWidth;
                    lastFrameHeight = frameHeight;
                    // JPEG frames always keep their aspect ratio, whatever isFrameFitXY says.
                    // Example: a 2340x1080 view with a 1920x1080 frame gives scaleX 1.21875 and
                    // scaleY 1.0, so both become 1.0 and the view is 1920x1080.
                    float scaleX = frameViewWidth / (float) lastFrameWidth;
                    float scaleY = frameViewHeight / (float) lastFrameHeight;
                    frameZone.videoScaleX = Math.min(scaleX, scaleY);
                    frameZone.videoScaleY = Math.min(scaleX, scaleY);
                    frameZone.frameMarginLeft = 0;
                    frameZone.frameMarginTop = 0;
                    // sourceScale maps the remote source size to the displayed size. Example: a
                    // 1280-wide decoded frame shown at 1.5 for a 1920-wide source gives
                    // 1280*1.5/1920 = 1.0.
                    frameZone.sourceScaleX = (frameWidth * frameZone.videoScaleX) / frameZone.sourceFrameWidth;
                    frameZone.sourceScaleY = (frameHeight * frameZone.videoScaleY) / frameZone.sourceFrameHeight;
                    // Resizing is posted again so it runs after the current UI pass; frameWidth
                    // and frameHeight are final copies so later frames cannot change the size
                    // used.
                    jpegFrameImage.post(() -> {
                        setFrameViewSize(jpegFrameImage, frameWidth, frameHeight);
                    });
                }
            });
        }
        else {
            //-----------更新图像素
            videoRenderer.addRawFrame(frameId, frameImage, frameDataLength);
            // Same trigger as the JPEG branch, checked against the video renderer's reported size
            // and the surface view's visibility.
            if(!((frameViewWidth == 0 || frameZone.videoScaleX != 0)
                &&
                 vidFrameImage.getVisibility() == View.VISIBLE
                 &&
                 (lastFrameWidth == videoRenderer.getVideoWidth() && lastFrameHeight == videoRenderer.getVideoHeight()
            ))){
                vidFrameImage.setVisibility(View.VISIBLE);
                jpegFrameImage.setVisibility(View.INVISIBLE);
                final int frameWidth = videoRenderer.getVideoWidth(), frameHeight = videoRenderer.getVideoHeight();
                lastFrameWidth = frameWidth;
                lastFrameHeight = frameHeight;
                float scaleX = frameViewWidth / (float) frameWidth;
                float scaleY = frameViewHeight / (float) frameHeight;
                //填充显示
                if(frameZone.isFrameFitXY) {
                    // Fit mode stretches each axis on its own. With a 2340x1080 view and a
                    // 1920x1080 frame the scales are 1.21875 and 1.0 and the picture fills the
                    // view; the else branch uses 1.0 for both.
                    frameZone.videoScaleX = scaleX;
                    frameZone.videoScaleY = scaleY;
                }else{
                    frameZone.videoScaleX = Math.min(scaleX, scaleY);
                    frameZone.videoScaleY = Math.min(scaleX, scaleY);
                }
                frameZone.frameMarginLeft = 0;
                frameZone.frameMarginTop = 0;
                frameZone.sourceScaleX = (frameWidth * frameZone.videoScaleX) / frameZone.sourceFrameWidth;
                frameZone.sourceScaleY = (frameHeight * frameZone.videoScaleY) / frameZone.sourceFrameHeight;
                vidFrameImage.post(() -> {
                    setFrameViewSize(vidFrameImage, frameWidth, frameHeight);
                });
            }
        }
    }
    /**
     * Reads the renderer's last dequeued frame id; valid only after setSourceRenderSize has
     * created the renderer.
     */
    public int getLastDequeueFrameId(){
        return videoRenderer.lastDequeueFrameId;
    }

    /**
     * Only the codec flag is kept; it takes effect the next time the renderer starts.
     */
    public void setVideoCodecInfo(boolean isH265, int stride){
        this.isHevc = isH265;
    }

    /**
     * Records the remote frame size used by the sourceScale calculations and creates the renderer
     * once, starting it on the existing surface with that size. Later calls only update the size
     * fields.
     */
    public void setSourceRenderSize(int width, int height) {
        frameZone.sourceFrameWidth = width;
        frameZone.sourceFrameHeight = height;
        if(videoRenderer == null) {
            videoRenderer = new VideoRenderer(streamingSession);
            videoRenderer.setSizeChangedListener((w, h) -> {
            });
            videoRenderer.start(vidFrameImage.getHolder(), isHevc, width, height);
        }
    }
    /**
     * Created with the activity and started in onCreate; releaseRes closes it and sets it to null.
     */
    private AACThreadPlayer aacPlayer = new AACThreadPlayer();
    public void startAudioPlayer(int port, String codecName){
    }
    /**
     * Hands each audio frame to the player to decode.
     */
    public void addAudioFrame(byte[] data, int length){
        aacPlayer.decode(data, length);
    }
    /**
     * Exit path used after a failed reconnection: marks the activity as exiting, tells the remote
     * player window and the worker that the player is closing, stops the heartbeat and reports
     * "Close" with the play-time id. After 600 ms it dismisses the wait dialog and calls the base
     * back handler, which finishes the activity without showing the exit dialog again.
     */
    private void close(){
        hasExited = true;
        if(streamingSession != null){
            streamingSession.sendPlayerWindowClose();
        }
        NBoxClientInst.get().sendPlayerClosing(workerDeviceId, orderId);
        beatPlayerPlayTime = null;
        NBoxClientInst.get().sendToSrvCentre("Close",playTimeId);
        AlertDialog dialog = new AlertDialog.Builder(this).setMessage("正在退出中...").setCancelable(false).show();
        // Uses handler, so this must run before releaseRes clears it.
        handler.postDelayed(()->{
            dialog.dismiss();
            super.onBackPressed();
        }, 600);
    }
    /**
     * Back opens a custom exit dialog instead of leaving at once. Download, add-credit and ad
     * buttons keep the session running; only Leave and Exit end it.
     */
    @Override
    public void onBackPressed() {
        View view = LayoutInflater.from(this).inflate(R.layout.exit_player_dialog, null, false);
        AlertDialog alertDialog = new AlertDialog.Builder(this).setView(view).create();
        view.findViewById(R.id.btnDownloadPrefs).setOnClickListener((v)->{
            alertDialog.dismiss();
            downloadPlayerSave();
        });
        view.findViewById(R.id.btnAddCredit).setOnClickListener((v)->{
            alertDialog.dismiss();

            Intent intent = new Intent(this, GoodsActivity.class);
            intent.putExtra("userId", this.userId);
            intent.putExtra("deviceId", DispatchBoxActivity.getDeviceId_2());
            intent.putExtra("ticket", palCentreTicket);
            startActivity(intent);
        });
        view.findViewById(R.id.btnShowAd).setOnClickListener((v)->{
            alertDialog.dismiss();
            adManager.showAd();
        });
        // Leave finishes right away without sending any closing notices or the play-time "Close".
        view.findViewById(R.id.btnLeave).setOnClickListener((v)->{
            this.finish();
        });
        // Exit repeats the notification and delayed-exit steps of close before leaving.
        view.findViewById(R.id.btnExit).setOnClickListener((v)-> {
            alertDialog.dismiss();
            if(streamingSession != null){
                streamingSession.sendPlayerWindowClose();
            }
            NBoxClientInst.get().sendPlayerClosing(workerDeviceId, orderId);
            beatPlayerPlayTime = null;
            NBoxClientInst.get().sendToSrvCentre("Close",playTimeId);
            AlertDialog dialog = new AlertDialog.Builder(this).setMessage("正在退出中...").setCancelable(false).show();
            handler.postDelayed(()->{
                dialog.dismiss();
                super.onBackPressed();
            }, 600);
        });
        view.findViewById(R.id.btnCancel).setOnClickListener((v)->alertDialog.dismiss());
        alertDialog.show();
    }
    /**
     * Hides the on-screen gamepad and side bar and shows the second layer; showGamepadAll does the
     * reverse. onKeyDown calls this on the first physical gamepad button press.
     */
    private void hideGamepadAll(){
        ViewGroup viewRoot = (ViewGroup)this.findViewById(R.id.gamePadLayer);
        ViewGroup viewRoot2 = (ViewGroup)this.findViewById(R.id.gamePadLayer2);
        View leftSideBar = this.findViewById(R.id.leftSideBar);
        View ivShowLeftSideBar = this.findViewById(R.id.ivShowLeftSideBar);

        viewRoot.setVisibility(View.INVISIBLE);
        viewRoot2.setVisibility(View.VISIBLE);
        leftSideBar.setVisibility(View.GONE);
        ivShowLeftSideBar.setVisibility(View.INVISIBLE);
    }
    private void showGamepadAll(){
        ViewGroup viewRoot = (ViewGroup)this.findViewById(R.id.gamePadLayer);
        ViewGroup viewRoot2 = (ViewGroup)this.findViewById(R.id.gamePadLayer2);
        View leftSideBar = this.findViewById(R.id.leftSideBar);
        View ivShowLeftSideBar = this.findViewById(R.id.ivShowLeftSideBar);

        viewRoot.setVisibility(View.VISIBLE);
        viewRoot2.setVisibility(View.INVISIBLE);
        leftSideBar.setVisibility(View.VISIBLE);
        ivShowLeftSideBar.setVisibility(View.INVISIBLE);
    }
    /**
     * Ticket from the intent, passed on to GoodsActivity from the exit dialog.
     */
    private String palCentreTicket;
    private int httpSrvPort;
    private void downloadPlayerSave(){
        AlertDialog waitDlg = new AlertDialog.Builder(this).setMessage("正在下载中...").setCancelable(false).show();
        download(
                "http://" + (serverIp.indexOf("::ffff:")!=-1?serverIp.substring(7):serverIp) + ":"+ httpSrvPort +"/playersave?userid=" + userId + "&game=" + Uri.encode(gameName),
                new DownloadCallback() {
            @Override
            public void onMessage(String html) {
                runOnUiThread(()-> {
                    waitDlg.dismiss();
                    new AlertDialog.Builder(PlayerActivity.this).setMessage(html).setPositiveButton("确定", null).show();
                });
            }

            @Override
            public void onFailure() {
                runOnUiThread(()-> {
                    waitDlg.dismiss();
                    new AlertDialog.Builder(PlayerActivity.this).setMessage("下载失败，是否重试？").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            downloadPlayerSave();
                        }
                    }).setNegativeButton("取消", null).show();
                });
            }

            @Override
            public void onSuccess() {
                runOnUiThread(()-> {
                    waitDlg.dismiss();
                    new AlertDialog.Builder(PlayerActivity.this).setMessage("下载完成").setPositiveButton("确定", null).show();
                });
            }
        });
    }
    /**
     * One client shared by all downloads of this activity.
     */
    private OkHttpClient okClient = new OkHttpClient.Builder().build();
    /**
     * Name and modification time read from the response's Content-Disposition header.
     */
    private static class AttachFileInfo{
        public String filename;
        public long lastModified;
    }
    /**
     * Starts an asynchronous GET; exactly one of the callback's methods runs for each request, on
     * the OkHttp thread. A non-200 status reports failure, a JSON body reports its "msg" field,
     * and any other body is saved as a file in the user data directory.
     */
    public void download(String url, DownloadCallback doneCallback){
        long startTime = System.currentTimeMillis();
        Log.i("DOWNLOAD","startTime=" + startTime);
        Request request = new Request.Builder().url(url).build();
        okClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                doneCallback.onFailure();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The response is closed here because this path does not read the body.
                if(response.code() != 200) {
                    response.close();
                    onFailure(call, null);
                    return;
                }
                // A JSON body carries a message instead of a file; if it cannot be parsed,
                // onMessage receives null.
                if(response.header("Content-Type").equals("application/json")){
                    String msg = null;
                    try {
                        JSONObject obj = new JSONObject(response.body().string());
                        msg = obj.getString("msg");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    doneCallback.onMessage(msg);
                    return;
                }
                // Tracks the open sink so the finally block can close it if writing fails part
                // way.
                BufferedSink sink = null;
                try {
                    String dirName = MyApplication.getUserDataDir().getAbsolutePath();
                    Log.i("DOWNLOAD",dirName);
                    AttachFileInfo attachFileInfo = getAttachFileName(response);
                    // The body is written to a ".tmp" file first; the existing save is only
                    // deleted and replaced after the whole body has been written, so a failed
                    // download leaves it untouched.
                    File tmpFile = resolveInDir(new File(dirName), attachFileInfo.filename +".tmp");

                    // writeAll copies the whole body; sink is set to null afterwards so the
                    // finally block does not close it a second time.
                    Sink sinkA = Okio.sink(tmpFile);
                    sink = Okio.buffer(sinkA);
                    sink.writeAll(response.body().source());
                    sink.close();
                    sinkA.close();
                    sink = null;

                    // The target is deleted first because renameTo may not overwrite an existing
                    // file; the rename result is only logged.
                    File needFile = resolveInDir(new File(dirName), attachFileInfo.filename);
                    if(needFile.exists()){
                        needFile.delete();
                    }
                    Log.i("DOWNLOAD","rename " + tmpFile.renameTo(needFile));
                    Log.i("DOWNLOAD","download success");
                    Log.i("DOWNLOAD","totalTime="+(System.currentTimeMillis() - startTime));
                    needFile = new File(dirName, attachFileInfo.filename);
                    // Restores the server's modification time on the saved file.
                    needFile.setLastModified(attachFileInfo.lastModified);
                    doneCallback.onSuccess();
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.i("DOWNLOAD","download failed");
                    doneCallback.onFailure();
                } finally {
                    if (sink != null) {
                        sink.close();
                    }
                }
            }
        });
    }
    /**
     * Resolves a name inside a directory and rejects names that land outside it. Both paths are
     * made canonical, then the parents of the target are walked upward until the base is met. For
     * "save.dat" the first parent is the base; for "../save.dat" the target sits beside the base,
     * the walk reaches the root and then null, and an IOException is thrown.
     */
    private static File resolveInDir(File dir, String name) throws IOException {
        File base = dir.getCanonicalFile();
        File target = new File(base, name).getCanonicalFile();
        File p = target.getParentFile();
        while (p != null && !p.equals(base)) {
            p = p.getParentFile();
        }
        if (p == null) {
            throw new IOException("Invalid file name: " + name);
        }
        return target;
    }
    /**
     * Parses parts of Content-Disposition separated by "; ". Each part is lowercased, so the file
     * name is lowercased too. For example, filename="My%20Save.DAT"; lastModified=12345 gives the
     * name "my save.dat" after quote removal and URL decoding, and lastModified 12345. Returns
     * null when the header is missing or empty.
     */
    private static AttachFileInfo getAttachFileName(Response response) throws UnsupportedEncodingException {
        String contentDispositionHeader = response.header("Content-Disposition");
        if (!TextUtils.isEmpty(contentDispositionHeader)) {
            String[] modelArr = contentDispositionHeader.split("; ");
            AttachFileInfo res = new AttachFileInfo();
            for (String s : modelArr) {
                s = s.trim().toLowerCase();
                if(s.startsWith("filename")){
                    res.filename = s.replace("filename=", "").replace("\"", "");
                    res.filename = URLDecoder.decode(res.filename, "utf-8");
                }else if(s.startsWith("lastmodified")){
                    s = s.replace("lastmodified=", "");
                    res.lastModified = Long.parseLong(s);
                }
            }
            return res;
        }
        return null;
    }

    /**
     * Bottom-left keys: the show-input button uses a touch listener so it can show pressed and
     * released backgrounds, the others send a single key on click.
     */
    private void initDefaultLeftSideButton() {
        //-----左下角--
        findViewById(R.id.btnShowInput).setOnTouchListener(this::onBtnShowInput);
        findViewById(R.id.btnKeyTab).setOnClickListener(this::onBtnKeyTab);
        findViewById(R.id.btnKeyDelete).setOnClickListener(this::onBtnKeyDelete);
        findViewById(R.id.btnKeyEnter).setOnClickListener(this::onBtnKeyEnter);
        findViewById(R.id.btnKeyEsc).setOnClickListener((sender)->onBtnKeyEsc());
    }

    /**
     * Acts on press rather than release, and returns true to consume the whole gesture so no click
     * is fired afterwards.
     */
    private boolean onBtnShowInput(View sender, MotionEvent event){
        switch (event.getAction()){
            case MotionEvent.ACTION_DOWN:
                showInput();
                sender.setBackgroundResource(R.drawable.vkbd_button_pressed);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                sender.setBackgroundResource(R.drawable.vkbd_button_release);
                break;
        }
        return true;
    }
    /**
     * In keyboard mode 2 a text dialog collects a whole string and sends it in one message; in
     * other modes the button toggles the on-screen virtual keyboard.
     */
    private void showInput(){
        if(this.getInputControlMode() == 2){
            EditText editText = new EditText(this);
            AlertDialog dlg = new AlertDialog.Builder(this).setView(editText).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The message is a 16-bit type followed by the raw UTF-8 text, with no length
                    // field, written straight to the channel rather than through netMessager.
                    ByteBuf buffer = Unpooled.buffer();
                    buffer.writeShort(0xe6); //输入字符串
                    buffer.writeCharSequence(editText.getText().toString(), StandardCharsets.UTF_8);
                    streamingSession.getChannel().writeAndFlush(buffer);
                }
            }).create();
            // The soft keyboard is requested only once the dialog is shown, because the EditText
            // cannot take focus before then.
            dlg.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    //设置显示软键盘
                    editText.requestFocus();
                    InputMethodManager imm = (InputMethodManager) PlayerActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
                }
            });
            dlg.show();
        }else {
            boolean visible = findViewById(R.id.layoutVirtualKeyboard).getVisibility() == View.VISIBLE;
            findViewById(R.id.layoutVirtualKeyboard).setVisibility(visible ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * These four helpers send one key code each and flush at once, so every tap goes out
     * immediately.
     */
    public void onBtnKeyTab(View sender){
        netMessager.sendKeyCode((byte)'\t').flush();
    }
    public void onBtnKeyDelete(View sender){
        netMessager.sendKeyCode((byte)'\b').flush();
    }
    public void onBtnKeyEnter(View sender){
        netMessager.sendKeyCode((byte)'\r').flush();
    }
    public void onBtnKeyEsc(){
        netMessager.sendKeyCode((byte)0x1b).flush();
    }

    /**
     * On-screen keyboard: each key view stores its key code as a Byte tag, and one shared touch
     * listener sends a press on touch-down and a release on touch-up or cancel.
     */
    private class CustomVirtualKeyboard implements View.OnTouchListener {
        /**
         * Keys are found by generated resource names. Digits use btnVkD0 to btnVkD9 with codes 48
         * to 57, letters btnVkA to btnVkZ with 65 to 90, and the loop from 0x70 to 0x7b names
         * btnVkF1 to btnVkF12 (0x72 gives btnVkF3 with code 0x72). A name missing from the layout
         * yields a null view and initButton fails.
         */
        public void bindVkButton(){
            findViewById(R.id.btnHideVirtualKeyboard).setOnClickListener((v)->{
                findViewById(R.id.layoutVirtualKeyboard).setVisibility(View.GONE);
            });
            for(char i = '0'; i < '0' + 10 ; i++) {
                int resId = getResId("btnVkD" + i);
                initButton(findViewById(resId), (byte) (i - '0' + 48));
            }
            for(char i = 'A'; i <= 'Z' ; i++) {
                int resId = getResId("btnVk" + i);
                initButton(findViewById(resId), (byte) (i - 'A' + 65));
            }
            for(char i = 0x70; i <= 0x7b ; i++) {
                int resId = getResId("btnVkF" + (i - 0x70 + 1));
                initButton(findViewById(resId), (byte) i);
            }
            // The remaining codes are fixed per button; values above 127 are written as negative
            // bytes because of the byte cast, so -64 is the unsigned value 192.
            initButton(findViewById(R.id.btnVkOemtilde), (byte) -64);
            initButton(findViewById(R.id.btnVkEsc), (byte) 27);
            initButton(findViewById(R.id.btnVkLMenu), (byte) -92);
            initButton(findViewById(R.id.btnVkRMenu), (byte) -91);
            initButton(findViewById(R.id.btnVkOemMinus), (byte) -67);
            initButton(findViewById(R.id.btnVkOemplus), (byte) -69);
            initButton(findViewById(R.id.btnVkBack), (byte) 8);
            initButton(findViewById(R.id.btnVkTab), (byte) 9);
            initButton(findViewById(R.id.btnVkOem5), (byte) -36);
            initButton(findViewById(R.id.btnVkCapsLock), (byte) 20);
            initButton(findViewById(R.id.btnVkReturn), (byte) 13);
            initButton(findViewById(R.id.btnVkLShiftKey), (byte) -96);
            initButton(findViewById(R.id.btnVkRShiftKey), (byte) -95);
            initButton(findViewById(R.id.btnVkLControlKey), (byte) -94);
            initButton(findViewById(R.id.btnVkRControlKey), (byte) -93);
            initButton(findViewById(R.id.btnVkSpace), (byte) 32);
            initButton(findViewById(R.id.btnVkOemOpenBrackets), (byte) -37);
            initButton(findViewById(R.id.btnVkOem6), (byte) -35);
            initButton(findViewById(R.id.btnVkOemcomma), (byte) -68);
            initButton(findViewById(R.id.btnVkOemPeriod), (byte) -66);
            initButton(findViewById(R.id.btnVkOem1), (byte) -70);
            initButton(findViewById(R.id.btnVkOem7), (byte) -34);
            initButton(findViewById(R.id.btnVkOemQuestion), (byte) -65);
        }
        /**
         * Stores the code as the view's tag and gives every key the released background and a 1 dp
         * padding.
         */
        private void initButton(View btn, byte keyCode){
            btn.setOnTouchListener(this);
            btn.setBackgroundResource(R.drawable.vkbd_button_release);
            btn.setTag(keyCode);
            int paddingSize = DensityUtil.dp2px(PlayerActivity.this, 1.0F);
            btn.setPadding(paddingSize, paddingSize, paddingSize, paddingSize);
        }
        private int getResId(String name){
            return PlayerActivity.this.getResources().getIdentifier( name, "id", PlayerActivity.this.getPackageName());
        }
        /**
         * Every press and release is flushed on its own, so the remote side sees them in touch
         * order.
         */
        private void sendKey(byte keyCode, boolean isDown){
            if (isDown) {
                netMessager.sendKeyPress(keyCode);
            } else {
                netMessager.sendKeyRelease(keyCode);
            }
            netMessager.flush();
        }
        /**
         * The tag must be the Byte set by initButton; a view without a tag is only logged.
         */
        public void touchView(View btn, boolean isDown){
            if(btn.getTag() != null){
                sendKey((Byte) btn.getTag(), isDown);
            }else{
                Log.i("touch VKeyboard:","not found:" + btn.getTag());
            }
        }
        /**
         * Returns true for every event so the key keeps receiving the rest of its gesture,
         * including the up or cancel that sends the release.
         */
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()){
                case MotionEvent.ACTION_DOWN:
                    touchView(v, true);
                    v.setBackgroundResource(R.drawable.vkbd_button_pressed);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    touchView(v, false);
                    v.setBackgroundResource(R.drawable.vkbd_button_release);
                    break;
            }
            return true;
        }
    }
    /**
     * Toggles the mouse-right key groups; keyFuncGroup decides the direction, or mouseRBMove when
     * that group is absent, and each optional group follows only if the layout contains it.
     */
    public void onBtnInvisibleMouseRight(){
        View key = findViewById(R.id.keyFuncGroup);
        if(key == null){
            key = findViewById(R.id.mouseRBMove);
        }
        if(key.getVisibility() == View.VISIBLE) {
            key.setVisibility(View.INVISIBLE);
            if(findViewById(R.id.keyNumGroup) != null) {
                findViewById(R.id.keyNumGroup).setVisibility(View.INVISIBLE);
            }

            if(findViewById(R.id.btnKeySpace) != null) {
                findViewById(R.id.btnKeySpace).setVisibility(View.INVISIBLE);
            }

            if(findViewById(R.id.keyFuncGroup) != null) {
                findViewById(R.id.keyFuncGroup).setVisibility(View.INVISIBLE);
            }
        }else{
            key.setVisibility(View.VISIBLE);
            if(findViewById(R.id.keyNumGroup) != null) {
                findViewById(R.id.keyNumGroup).setVisibility(View.VISIBLE);
            }
            if(findViewById(R.id.btnKeySpace) != null) {
                findViewById(R.id.btnKeySpace).setVisibility(View.VISIBLE);
            }
            if(findViewById(R.id.keyFuncGroup) != null) {
                findViewById(R.id.keyFuncGroup).setVisibility(View.VISIBLE);
            }
        }
    }
    /**
     * Flips the wheel controller between visible and invisible; the layout must contain it.
     */
    public void onBtnInvisibleWheel(){
        View wheel = findViewById(R.id.wheelController);
        if(wheel.getVisibility() == View.VISIBLE){
            wheel.setVisibility(View.INVISIBLE);
        }else{
            wheel.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Id of the current play-time record, sent with each heartbeat and with the final "Close"
     * report.
     */
    String playTimeId = null;
    Runnable beatPlayerPlayTime = null;
    /**
     * Reports "PlayTimeBeats" once at once and then every 60 seconds. A call with the same id
     * while a heartbeat runs does nothing; a different id removes the pending run and starts a new
     * chain. The lambda captures the id passed in, so each chain keeps reporting its own id.
     */
    public void startBeatPlayerPlayTime(String playTimeId){
        if(this.playTimeId != null && !this.playTimeId.equals(playTimeId)){
            handler.removeCallbacks(beatPlayerPlayTime);
            beatPlayerPlayTime = null;
        }
        if(beatPlayerPlayTime != null){
            return;
        }
        this.playTimeId = playTimeId;
        beatPlayerPlayTime = ()->{
            // stops once the beat runnable has been cleared
            if(beatPlayerPlayTime == null) return;
            NBoxClientInst.get().sendToSrvCentre("PlayTimeBeats", playTimeId);
            // Reschedules itself through the field, so once the field is cleared by close, the
            // exit dialog or releaseRes, the next run returns early and the chain ends.
            handler.postDelayed(beatPlayerPlayTime, 60000L);
        };
        beatPlayerPlayTime.run();
    }

    /**
     * Floating menu: the drag button toggles the sub-menu and rotates the main icon by 45 degrees;
     * each item opens a choice dialog or toggles a setting, then the sub-menu closes.
     */
    public class FabMenuOnClickListener implements View.OnClickListener {
        /**
         * Controller last announced to the remote side, so choosing the same controller again does
         * not resend the switch message.
         */
        private int lastUseController = 0;
        /**
         * Index preselected the next time the controller dialog opens.
         */
        private int controllerMenuSelected = 0;
        private void bindMenuItem(){
            findViewById(R.id.btnMouseMenuItem).setOnClickListener(this);
            findViewById(R.id.btnBitrateMenuItem).setOnClickListener(this);
            findViewById(R.id.btnFuncMenuItem).setOnClickListener(this);
            findViewById(R.id.btnFullScreenMenuItem).setOnClickListener(this);
            findViewById(R.id.btnShowControllerMenuItem).setOnClickListener(this);
            findViewById(R.id.btnVideoFpsMenuItem).setOnClickListener(this);
            findViewById(R.id.btnShowVKbdMenuItem).setOnClickListener(this);
            DragFloatActionButton fab =  findViewById(R.id.fabMenuShowSwitch);
            fab.setCustomOnClickListener((v)->{
                View fabSubMenu =  findViewById(R.id.fabSubMenu);
                if(fabSubMenu.getVisibility() == View.VISIBLE){
                    fabSubMenu.setVisibility(View.GONE);
                    findViewById(R.id.fabMainMenu).setRotation(0);
                }else{
                    fabSubMenu.setVisibility(View.VISIBLE);
                    findViewById(R.id.fabMainMenu).setRotation(45);
                }
            });
        }
        @Override
        public void onClick(View v) {
            int id = v.getId();
            switch (id){
                case R.id.btnBitrateMenuItem:
                    showBitrateList();
                    break;
                case R.id.btnMouseMenuItem:
                    showMouseModeList();
                    break;
                case R.id.btnFuncMenuItem:
                    showFuncMenuList();
                    break;
                case R.id.btnShowControllerMenuItem:
                    showControllerMenuList();
                    break;
                case R.id.btnVideoFpsMenuItem:
                    showVideoFpsList();
                    break;
                // Flipping the fit mode resets videoScaleX to 0, so the next video frame
                // recomputes its scale with the new mode.
                case R.id.btnFullScreenMenuItem:
                    if(frameZone.isFrameFitXY){
                        frameZone.isFrameFitXY = false;
                        frameZone.videoScaleX = 0;
                        ((Button)findViewById(R.id.btnFullScreenMenuItem)).setText("全屏");
                    }else {
                        frameZone.isFrameFitXY = true;
                        frameZone.videoScaleX = 0;
                        ((Button)findViewById(R.id.btnFullScreenMenuItem)).setText("还原");
                    }
                    break;
                case R.id.btnShowVKbdMenuItem:
                    findViewById(R.id.layoutVirtualKeyboard).setVisibility(View.VISIBLE);
                    break;
            }
            // Runs after every item, including ones that only open a dialog, so the sub-menu is
            // always closed.
            findViewById(R.id.fabSubMenu).setVisibility(View.GONE);
            findViewById(R.id.fabMainMenu).setRotation(0);
        }
        /**
         * System shortcuts: items 0 to 3 press their keys in order, flush, and send the releases
         * in the same order 60 ms later; items 4 and 5 send text commands instead. An unknown
         * index falls back to item 0.
         */
        private void showFuncMenuList() {
            String[] array = new String[]{"Ctrl+Alt+Del", "切换程序", "任务管理器", "返回桌面", "重启", "关机"};
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which){
                        default:
                        case 0:
                            netMessager.sendKeyPress((byte) -94);
                            netMessager.sendKeyPress((byte) -92);
                            netMessager.sendKeyPress((byte) 46);
                            netMessager.flush();
                            handler.postDelayed(()->{
                                netMessager.sendKeyRelease((byte) -94);
                                netMessager.sendKeyRelease((byte) -92);
                                netMessager.sendKeyRelease((byte) 46);
                                netMessager.flush();
                            }, 60);
                            break;
                        case 1:
                            netMessager.sendKeyPress((byte) 91);
                            netMessager.sendKeyPress((byte) 9);
                            netMessager.flush();
                            handler.postDelayed(()->{
                                netMessager.sendKeyRelease((byte) 91);
                                netMessager.sendKeyRelease((byte) 9);
                                netMessager.flush();
                            }, 60);
                            break;
                        case 2:
                            netMessager.sendKeyPress((byte) -94);
                            netMessager.sendKeyPress((byte) -96);
                            netMessager.sendKeyPress((byte) 27);
                            netMessager.flush();
                            handler.postDelayed(()->{
                                netMessager.sendKeyRelease((byte) -94);
                                netMessager.sendKeyRelease((byte) -96);
                                netMessager.sendKeyRelease((byte) 27);
                                netMessager.flush();
                            }, 60);
                            break;
                        case 3:
                            netMessager.sendKeyPress((byte) 91);
                            netMessager.sendKeyPress((byte) 68);
                            netMessager.flush();
                            handler.postDelayed(()->{
                                netMessager.sendKeyRelease((byte) 91);
                                netMessager.sendKeyRelease((byte) 68);
                                netMessager.flush();
                            }, 60);
                            break;
                        case 4: //重启
                            streamingSession.sendCommand("sys-restart");
                            break;
                        case 5: //关机
                            streamingSession.sendCommand("sys-shutdown");
                            break;
                    }
                    dialog.dismiss();
                }
            };
            new AlertDialog.Builder(PlayerActivity.this).setItems(array, listener).show();
        }
        /**
         * Items 0 and 1 announce the controller only when it differs from the last one sent; if
         * the channel is not open yet the dialog closes without recording the choice, so the
         * message is tried again next time. Item 2 only hides the gamepad and leaves
         * lastUseController unchanged.
         */
        private void showControllerMenuList() {
            String[] array = new String[]{"默认控制器", "虚拟游戏手柄", "隐藏控制器"};
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ViewGroup viewRoot = (ViewGroup) findViewById(R.id.gamePadLayer);
                    controllerMenuSelected = which;
                    switch (which) {
                        case 0:
                            if(lastUseController != which){
                                Channel channel = streamingSession.getChannel();
                                if(channel == null){
                                    dialog.dismiss();
                                    return;
                                }
                                ByteBuf buffer = Unpooled.buffer();
                                buffer.writeShort(0xf0);
                                channel.writeAndFlush(buffer);
                                lastUseController = which;
                            }
                            if(viewRoot.getVisibility() != View.VISIBLE){
                                showGamepadAll();
                            }
                            break;
                        case 1:
                            if(lastUseController != which){
                                Channel channel = streamingSession.getChannel();
                                if(channel == null){
                                    dialog.dismiss();
                                    return;
                                }
                                ByteBuf buffer = Unpooled.buffer();
                                buffer.writeShort(0xf1);
                                buffer.writeCharSequence("defaultGamepad", StandardCharsets.UTF_8);
                                channel.writeAndFlush(buffer);
                                lastUseController = which;
                            }
                            if(viewRoot.getVisibility() != View.VISIBLE){
                                showGamepadAll();
                            }
                            break;
                        case 2:
                            if (viewRoot.getVisibility() == View.VISIBLE) {
                                hideGamepadAll();
                            }
                            break;
                    }
                    dialog.dismiss();
                }
            };
            new AlertDialog.Builder(PlayerActivity.this).setSingleChoiceItems(array, controllerMenuSelected, listener).show();
        }
        /**
         * The mouse mode index doubles as the preselected item, so touchPad.mouseMoveMode must be
         * 0 or 1 here.
         */
        private void showMouseModeList() {
            String[] array = new String[]{"本地鼠标", "远程鼠标"};
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    setMouseMoveMode(which);
                    dialog.dismiss();
                }
            };
            new AlertDialog.Builder(PlayerActivity.this).setSingleChoiceItems(array, touchPad.mouseMoveMode, listener).show();
        }

        /**
         * Offered bitrates depend on the session's connection mode: four choices in mode 1, three
         * in modes 2 and 3, and no dialog in mode 4.
         */
        private void showBitrateList() {
            String[] array = null;
            switch (streamingSession.streamingConnectionMode){
                case 1:
                    array = new String[]{"10Mbps", "20Mbps", "30Mbps", "40Mbps"};
                    break;
                case 2:
                case 3:
                    array = new String[]{"10Mbps", "20Mbps", "30Mbps"};
                    break;
                case 4:
                    return;
            }
            // Each choice saves the new bitrate and sends it to the remote side together with the
            // current FPS cap.
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which){
                        default:
                        case 0:
                            setVideoMbps(10);
                            break;
                        case 1:
                            setVideoMbps(20);
                            break;
                        case 2:
                            setVideoMbps(30);
                            break;
                        case 3:
                            setVideoMbps(40);
                            break;
                    }
                    streamingSession.sendBitRateChanged(getVideoMbps(), getVideoMaxFPS());
                    dialog.dismiss();
                }
            };
            // Maps the stored bitrate to its list position; any value other than 10, 20, 30 or 40
            // preselects the first item.
            int selected = 0;
            switch (getVideoMbps()){
                default:
                case 10:
                    selected = 0;
                    break;
                case 20:
                    selected = 1;
                    break;
                case 30:
                    selected = 2;
                    break;
                case 40:
                    selected = 3;
                    break;
            }
            new AlertDialog.Builder(PlayerActivity.this).setSingleChoiceItems(array, selected, listener).show();
        }
        /**
         * Same flow as the bitrate list: a choice saves the FPS cap and resends both values. An
         * unknown index stores 60, while an unknown stored value preselects the 30 entry.
         */
        private void showVideoFpsList(){
            String[] array = new String[]{"30", "60","90"};
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which){
                        case 0:
                            setVideoMaxFPS(30);
                            break;
                        default:
                        case 1:
                            setVideoMaxFPS(60);
                            break;
                        case 2:
                            setVideoMaxFPS(90);
                            break;
                    }
                    streamingSession.sendBitRateChanged(getVideoMbps(), getVideoMaxFPS());

                    dialog.dismiss();
                }
            };
            int selected = 0;
            switch (getVideoMaxFPS()){
                default:
                case 30:
                    selected = 0;
                    break;
                case 60:
                    selected = 1;
                    break;
                case 90:
                    selected = 2;
                    break;
            }
            new AlertDialog.Builder(PlayerActivity.this).setSingleChoiceItems(array, selected, listener).show();
        }
    }

    /**
     * Mode 1 asks for pointer capture after 500 ms, giving the dialog time to close first; any
     * other mode releases it. The new mode is also sent to the remote side, so a session must
     * exist.
     */
    public void setMouseMoveMode(int mode){
        touchPad.mouseMoveMode = mode;
        if(mode == 1){
            handler.postDelayed(()->touchPad.enableCapture(), 500);
        }else{
            touchPad.disableCapture();
        }
        streamingSession.sendMouseModeChanged(mode);
    }

    /**
     * Last value seen per axis, indexed by the MotionEvent axis constant, so only changed axes are
     * sent.
     */
    float[] lastAxises = new float[50];
    /**
     * Set while the left stick's X or Y passes 0.5; onKeyDown then drops D-pad key downs on that
     * axis.
     */
    boolean hatXAxisUsed=false,hatYAxisUsed=false;
    /**
     * Hover and mouse motion over either touch window go to the touch pad; other views are not
     * handled.
     */
    @Override
    public boolean onGenericMotion(View v, MotionEvent event) {
        switch (v.getId()){
            case R.id.touchWindow:
            case R.id.touchWindow2:
                return touchPad.window_OnTouch(v, fingerHotView, event);
        }
        return false;
    }
    /**
     * Touches are consumed and ignored until a session with an attached net client exists. The
     * touch windows and the right-mouse pad are handed to the touch pad; other buttons act only on
     * touch-down.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event){
        if (streamingSession == null || netMessager.getNetClient() == null) {
            return true;
        }
        switch (v.getId()){
            case R.id.mouseRBMove:
                return touchPad.padForMouseRight_OnTouch(v, event);
            case R.id.touchWindow:
            case R.id.touchWindow2:
                return touchPad.window_OnTouch(v, fingerHotView, event);
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN){
            switch (v.getId()){
                case R.id.btnHideController:
                    ViewGroup viewRoot = (ViewGroup) findViewById(R.id.gamePadLayer);
                    ViewGroup viewRoot2 = (ViewGroup) findViewById(R.id.gamePadLayer2);
                    View leftSideBar = findViewById(R.id.leftSideBar);
                    if(viewRoot.getVisibility() == View.VISIBLE){
                        viewRoot.setVisibility(View.INVISIBLE);
                        viewRoot2.setVisibility(View.VISIBLE);
                        leftSideBar.setVisibility(View.GONE);
                    }else{
                        viewRoot.setVisibility(View.VISIBLE);
                        viewRoot2.setVisibility(View.INVISIBLE);
                        leftSideBar.setVisibility(View.VISIBLE);
                        findViewById(R.id.ivShowLeftSideBar).setVisibility(View.GONE);
                    }
                    return true;
                case R.id.ivHideLeftSideBar:
                    findViewById(R.id.leftSideBar).setVisibility(View.GONE);
                    findViewById(R.id.ivShowLeftSideBar).setVisibility(View.VISIBLE);
                    return true;
                case R.id.ivShowLeftSideBar:
                    findViewById(R.id.leftSideBar).setVisibility(View.VISIBLE);
                    findViewById(R.id.ivShowLeftSideBar).setVisibility(View.GONE);
                    return true;
                // Combo buttons send a key together with codes looked up in key2dikey; the lookup
                // must have entries for 73 to 76.
                case R.id.btnJoypadAB:
                    netMessager.sendKeyCode((byte)74, key2dikey.get(74).byteValue(), key2dikey.get(75).byteValue());
                    return true;
                case R.id.btnJoypadABC:
                    netMessager.sendKeyCode((byte)74, key2dikey.get(74).byteValue(), key2dikey.get(75).byteValue(), key2dikey.get(76).byteValue());
                    return true;
                case R.id.btnJoypadCD:
                    netMessager.sendKeyCode((byte)76, key2dikey.get(76).byteValue(), key2dikey.get(73).byteValue());
                    return true;
                // These four send their key without an explicit flush, unlike most other buttons.
                case R.id.btnKeyI:
                    netMessager.sendKeyCode((byte)'I');
                    break;
                case R.id.btnKeyJ:
                    netMessager.sendKeyCode((byte)'J');
                    break;
                case R.id.btnKeyK:
                    netMessager.sendKeyCode((byte)'K');
                    break;
                case R.id.btnKeyL:
                    netMessager.sendKeyCode((byte)'L');
                    break;
            }
        }
        return true;
    }

    /**
     * Click handler for buttons bound elsewhere to this activity; each key is sent and flushed at
     * once.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            //-------------------------
            case R.id.btnInvisibleWheel:
                onBtnInvisibleWheel();
                break;
            case R.id.btnInvisibleMouseRight:
                onBtnInvisibleMouseRight();
                break;
            //-------------------------
            case R.id.btnKeyNum0:
                netMessager.sendKeyCode((byte) '0').flush();
                break;
            case R.id.btnKeyNum1:
                netMessager.sendKeyCode((byte) '1').flush();
                break;
            case R.id.btnKeyNum2:
                netMessager.sendKeyCode((byte) '2').flush();
                break;
            case R.id.btnKeyNum3:
                netMessager.sendKeyCode((byte) '3').flush();
                break;
            case R.id.btnKeyNum4:
                netMessager.sendKeyCode((byte) '4').flush();
                break;
            case R.id.btnKeyNum5:
                netMessager.sendKeyCode((byte) '5').flush();
                break;
            case R.id.btnKeyNum6:
                netMessager.sendKeyCode((byte) '6').flush();
                break;
            case R.id.btnKeyNum7:
                netMessager.sendKeyCode((byte) '7').flush();
                break;
            case R.id.btnKeyNum8:
                netMessager.sendKeyCode((byte) '8').flush();
                break;
            case R.id.btnKeyNum9:
                netMessager.sendKeyCode((byte) '9').flush();
                break;
            case R.id.btnKeyE:
                netMessager.sendKeyCode((byte) 'E').flush();
                break;
            case R.id.btnKeyT:
                netMessager.sendKeyCode((byte) 'T').flush();
                break;
            case R.id.btnKeySpace:
                netMessager.sendKeyCode((byte) 0x20).flush();
                break;
            //-------------------------------------------
            // mouse clicks are sent near the centre of the remote frame
            case R.id.mouseLButton:{
                // Example: with a 1280x720 source the click goes to (640, 348). Both button
                // messages are queued behind the move and the channel is flushed once, so the
                // remote side receives them together.
                int frameCx = frameZone.sourceFrameWidth/2;
                int frameCy = frameZone.sourceFrameHeight/2 - 12;
                netMessager.sendMouseMove((short)frameCx, (short)frameCy);
                netMessager.sendMouseButtonState((short) 211, (short)frameCx, (short)frameCy);
                netMessager.sendMouseButtonState((short) 212, (short)frameCx, (short)frameCy);
                streamingSession.getChannel().flush();
                break;
            }
            case R.id.mouseRButton:{
                int frameCx = frameZone.sourceFrameWidth/2;
                int frameCy = frameZone.sourceFrameHeight/2 - 12;
                netMessager.sendMouseMove((short)frameCx, (short)frameCy);
                netMessager.sendMouseButtonState((short) 213, (short)frameCx, (short)frameCy);
                netMessager.sendMouseButtonState((short) 214, (short)frameCx, (short)frameCy);
                streamingSession.getChannel().flush();
                break;
            }
            // Sends only the first of the two right-button messages used by mouseRButton.
            case R.id.mouseRBMenu:{
                int frameCx = frameZone.sourceFrameWidth/2;
                int frameCy = frameZone.sourceFrameHeight/2- 12;
                netMessager.sendMouseMove((short)frameCx, (short)frameCy);
                netMessager.sendMouseButtonState((short) 213, (short)frameCx, (short)frameCy);
                streamingSession.getChannel().flush();
                break;
            }
            default:
                break;
        }
    }

    /**
     * For joystick sources, a move builds a map holding only the axes that changed and sends it
     * with one flush. Cancel events are consumed; everything else goes to the default handler.
     */
    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        if ((event.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK)
                != 0) {
            if (event.getAction() == MotionEvent.ACTION_MOVE) {

                // 遥感轴的轴任务列表
                HashMap<Integer, Float> inputMaps = new HashMap<>();
                updateAxisValue(event, MotionEvent.AXIS_X, inputMaps);
                updateAxisValue(event, MotionEvent.AXIS_Y, inputMaps);
                updateAxisValue(event, MotionEvent.AXIS_Z, inputMaps);
                updateAxisValue(event, MotionEvent.AXIS_RX, inputMaps);
                updateAxisValue(event, MotionEvent.AXIS_RY, inputMaps);
                updateAxisValue(event, MotionEvent.AXIS_RZ, inputMaps);
                // Recomputed on every move from the left stick, so the D-pad suppression in
                // onKeyDown ends as soon as the stick returns within 0.5.
                hatXAxisUsed=hatYAxisUsed=false;
                if (Math.abs(event.getAxisValue(MotionEvent.AXIS_X)) > 0.5f) {
                    hatXAxisUsed = true;
                }
                if (Math.abs(event.getAxisValue(MotionEvent.AXIS_Y)) > 0.5f){
                    hatYAxisUsed = true;
                }
                netMessager.sendJoystickMove2(inputMaps);
                netMessager.flush();
            }
            else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                return true;
            }
        }
        return super.onGenericMotionEvent(event);
    }

    /**
     * Touches that reach the activity itself are handed to the touch pad as if they came from the
     * main touch window; if it declines them, the activity's generic-motion handling runs.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return touchPad.window_OnTouch(findViewById(R.id.touchWindow), fingerHotView, ev) || super.onGenericMotionEvent(ev);
    }

    /**
     * Records the axis only when its value differs from the last one seen. Example: X goes from 0
     * to 0.7 and is added; a next event with X still 0.7 leaves it out.
     */
    private void updateAxisValue(MotionEvent event, int motionAxis, HashMap<Integer, Float> inputMap) {
        if (lastAxises[motionAxis] != event.getAxisValue(motionAxis)) {
            float v = event.getAxisValue(motionAxis);
            lastAxises[motionAxis] = v;
            inputMap.put(motionAxis, v);
        }
    }
    /**
     * Some controllers report stick ranges under the gamepad source instead of the joystick
     * source, so both are tried.
     */
    private static InputDevice.MotionRange getMotionRangeForJoystickAxis(InputDevice dev, int axis) {
        InputDevice.MotionRange result = dev.getMotionRange(axis, InputDevice.SOURCE_JOYSTICK);
        if (result == null) {
            // Search the gamepad for this joystick axis
            result = dev.getMotionRange(axis, InputDevice.SOURCE_GAMEPAD);
        }
        return result;
    }
    /**
     * A device counts as having sticks only when it reports the joystick source and ranges for
     * both X and Y.
     */
    private static boolean hasJoystickAxes(InputDevice dev) {
        return (dev.getSources() & InputDevice.SOURCE_JOYSTICK) ==
                InputDevice.SOURCE_JOYSTICK &&
                getMotionRangeForJoystickAxis(dev, MotionEvent.AXIS_X) != null &&
                getMotionRangeForJoystickAxis(dev, MotionEvent.AXIS_Y) != null;
    }

    // Return true if this InputDevice is a gamepad source
    private static boolean hasGamepadButtons(InputDevice dev) {
        return (dev.getSources() & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD;
    }
    /**
     * Ensures the on-screen gamepad is hidden only on the first physical gamepad button press.
     */
    private boolean firstGamepadKeyDown = true;
    /**
     * Gamepad devices send their buttons as joystick buttons with 0x80 for down, and D-pad keys
     * are dropped while the stick already drives that axis. Other keys are mapped to one-byte
     * virtual codes and sent as presses; codes above 255 cannot fit a byte and are refused.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        InputDevice device;
        device = event.getDevice();
        if (device != null && (hasJoystickAxes(device) || hasGamepadButtons(device))) { //gamepad
            switch (keyCode) {
                case KeyEvent.KEYCODE_BUTTON_A:
                case KeyEvent.KEYCODE_BUTTON_B:
                case KeyEvent.KEYCODE_BUTTON_X:
                case KeyEvent.KEYCODE_BUTTON_Y:
                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_DPAD_DOWN:
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                case KeyEvent.KEYCODE_BUTTON_L1:
                case KeyEvent.KEYCODE_BUTTON_R1:
                case KeyEvent.KEYCODE_BUTTON_L2:
                case KeyEvent.KEYCODE_BUTTON_R2:
                case KeyEvent.KEYCODE_BUTTON_THUMBL:
                case KeyEvent.KEYCODE_BUTTON_THUMBR:
                case KeyEvent.KEYCODE_BUTTON_START:
                case KeyEvent.KEYCODE_BUTTON_SELECT:
                    if(firstGamepadKeyDown) {
                        firstGamepadKeyDown = false;
                        hideGamepadAll();
                    }
            }
            // These checks come after the hide step, so a suppressed D-pad press can still hide
            // the gamepad on first use.
            if(hatXAxisUsed && (keyCode== KeyEvent.KEYCODE_DPAD_LEFT || keyCode== KeyEvent.KEYCODE_DPAD_RIGHT)){
                return true;
            }
            if(hatYAxisUsed && (keyCode== KeyEvent.KEYCODE_DPAD_UP || keyCode== KeyEvent.KEYCODE_DPAD_DOWN)){
                return true;
            }
            netMessager.sendJoystickButton2(keyCode, 0x80);
            netMessager.flush();
            return true;
        }
        int virtualKeyCode = VirtualKeyCode.androidKeyToVirtualKey(keyCode);
        if(virtualKeyCode != 0){
            if(virtualKeyCode > 255) {
                Log.d("KEYtoVK", "KeyCode To VirtualKeyCode Error:" + virtualKeyCode);
                return false;
            }
            netMessager.sendKeyPress((byte) virtualKeyCode);
            netMessager.flush();
            return true;
        }else if(keyCode == KeyEvent.KEYCODE_DEL){ //soft del key
            // Reached only when the lookup returned 0, so this sends a press with code 0 for the
            // delete key.
            virtualKeyCode = VirtualKeyCode.androidKeyToVirtualKey(keyCode);
            netMessager.sendKeyPress((byte) virtualKeyCode);
            netMessager.flush();
            return true;
        }
        int src = event.getSource();
        int kc = event.getKeyCode();
        // A back key from a mouse is swallowed so it does not close the activity.
        if((src == InputDevice.SOURCE_MOUSE || src == InputDevice.SOURCE_MOUSE_RELATIVE)&& kc==KeyEvent.KEYCODE_BACK){ //disable
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    /**
     * Mirror of onKeyDown: gamepad buttons are sent with state 0, keyboard keys as releases, with
     * the same range check and mouse-back suppression.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        InputDevice device;

        device = event.getDevice();
        if (device != null && (hasJoystickAxes(device) || hasGamepadButtons(device))) { //gamepad
            netMessager.sendJoystickButton2(keyCode, 0);
            netMessager.flush();
            return true;
        }
        int virtualKeyCode = VirtualKeyCode.androidKeyToVirtualKey(keyCode);
        if(virtualKeyCode != 0){
            if(virtualKeyCode > 255) {
                Log.d("KEYtoVK", "KeyCode To VirtualKeyCode Error:" + virtualKeyCode);
                return false;
            }
            netMessager.sendKeyRelease((byte) virtualKeyCode);
            netMessager.flush();
            return true;
        }else if(keyCode == KeyEvent.KEYCODE_DEL){ //soft del key
            virtualKeyCode = VirtualKeyCode.androidKeyToVirtualKey(keyCode);
            netMessager.sendKeyRelease((byte) virtualKeyCode);
            netMessager.flush();
            return true;
        }
        int src = event.getSource();
        int kc = event.getKeyCode();
        if((src == InputDevice.SOURCE_MOUSE || src == InputDevice.SOURCE_MOUSE_RELATIVE)&& kc==KeyEvent.KEYCODE_BACK){ //disable
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }


    /**
     * Enter is handled here, before normal dispatch, so its press and release always go to the
     * remote side and never reach onKeyDown or any view of this window.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if(event.getKeyCode() == KeyEvent.KEYCODE_ENTER){
            int virtualKeyCode = VirtualKeyCode.androidKeyToVirtualKey(event.getKeyCode());
            if(event.getAction() == KeyEvent.ACTION_DOWN){
                netMessager.sendKeyPress((byte) virtualKeyCode);
                netMessager.flush();
            }else if(event.getAction() == KeyEvent.ACTION_UP){
                netMessager.sendKeyRelease((byte) virtualKeyCode);
                netMessager.flush();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
    /**
     * Connection log shown until the first frame arrives; newest entries are added at the top.
     */
    private StringBuffer sb = new StringBuffer();
    private int logLines=0;
    /**
     * Inserts the new line at the front. Once more than five lines have been added, the tail from
     * the second-to-last line break onward is cut, removing the bottom line, so only the latest
     * few remain on screen. Writes to tvLog directly, so it must be called on the UI thread.
     */
    public void addLog(String s){
        if(firstFrameReceived) {
            return;
        }
        sb.insert(0,s+"\r\n");
        logLines++;
        if(logLines>5) {
            int pos = sb.lastIndexOf("\r\n", sb.length()-3);
            sb.delete(pos, sb.length());
        }
        tvLog.setText(sb.toString());
    }
}
