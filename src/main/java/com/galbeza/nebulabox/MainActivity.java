/*
 * Runs the app's main screen: an X5 WebView inside a pull-to-refresh layout, with a floating
 * action menu, that shows the shell page and routes its navigation, downloads and file picks. Page
 * events switch into a game mode on three game hosts: page start shows a loading cover, goes full
 * screen and stops refresh, and page finish injects one of two scripts chosen by InjectCodeType.
 * The stage 1 script reads emulator settings out of a framed page. The stage 2 script rebuilds the
 * page around the emulator loader. Fields such as eJS_*, fakeAction and InjectCodeType carry data
 * between the navigation calls, the request interceptor and the injectors. It also handles scanned
 * connect codes, remote-PC connects, runtime permissions and reward video ads, which are kept per
 * position id and report back to the page through JavaScript callbacks.
 */
package com.galbeza.nebulabox;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.util.Size;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.limelight.PcView;
import com.oguzdev.circularfloatingactionmenu.library.FloatingActionButton;
import com.oguzdev.circularfloatingactionmenu.library.FloatingActionMenu;
import com.oguzdev.circularfloatingactionmenu.library.SubActionButton;
import com.qq.e.ads.rewardvideo.RewardVideoAD;
import com.qq.e.ads.rewardvideo.RewardVideoADListener;
import com.qq.e.ads.rewardvideo.ServerSideVerificationOptions;
import com.qq.e.comm.util.AdError;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.DownloadListener;
import com.tencent.smtt.sdk.URLUtil;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.jcodec.common.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends SplashActivity and overrides splashAdFinish, so the floating menu exists only after the
 * splash flow has ended.
 */
public class MainActivity extends SplashActivity {
    private WebView webView;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Saved so initViews and the scroll listener can restore the refresh state; it is true while a
     * game page is open.
     */
    private boolean disablePullDownRefresh;

    /**
     * Loaded from the "settings" preferences in onCreate and saved when the ad permission dialog's
     * positive button is pressed; once true, showRewardVideoAd skips the permission check.
     */
    boolean permissionForAdAsked = false;

    /**
     * Chooses the archive activity over the system chooser in onShowFileChooser, and lets blob
     * downloads be saved; every assignment in this class sets it to true.
     */
    boolean useInternalArchive = true;

    /**
     * Pending file chooser callback; it must receive exactly one onReceiveValue, with results or
     * null, and is then cleared so the page is not left waiting on a stale chooser.
     */
    private ValueCallback<Uri[]> uploadMessageAboveL;
    /**
     * Captured in onCreate before any full-screen change, so setFullScreen(false) can put back the
     * window's original system UI flags.
     */
    private int defaultUiVisibilityFlags = 0;
    /**
     * Mirrors whether the loading cover should show; initViews reads it so the cover keeps its
     * state when the layout is rebuilt on a configuration change.
     */
    private boolean retroGameLoading = false;
    /**
     * Null until splashAdFinish runs initFabMenu; sub-button clicks and WebView touches close it.
     */
    FloatingActionMenu fabActionMenu = null;

    /* 启动游戏用的临时相关数据 */
    private String eJS_core = null;
    /**
     * Stage 2 emulator settings, saved by startRetroGamePage and written into the script by
     * injectRetroGameStart; null bios, parent and old-core values are left out of that script.
     */
    private String eJS_bios = null;
    private String eJS_game = null;
    private String eJS_oldCores = null;
    private String eJS_gameName = null;
    private String eJS_gameParent = null;
    /**
     * Extra script appended verbatim to the stage 2 page before the loader tag; loadRetroGamePage5
     * passes the stored value back in, so code given at stage 1 reaches stage 2.
     */
    private String injectionOtherCode = null;
    /**
     * Stage 1 values: gameFrameUrl is loaded into a hidden iframe, and gameRootUrl is handed back
     * by the frame script as the base for the stage 2 navigation.
     */
    private String gameRootUrl;
    private String gameFrameUrl;
    /**
     * Random path segment appended to the game root URL; shouldInterceptRequest answers any
     * request containing fakeAction + "?game" with a local loading page. While it is still null,
     * that check looks for the text "null?game".
     */
    private String fakeAction = null;

    /**
     * Passed as "fileFilter" to the archive activity; it is cleared on every page start and set by
     * the stage 2 load-state script to the game name followed by "*".
     */
    private String inputFileFilter = null;

    /**
     * 0 makes injectRetroGamePage run the stage 2 injector and any other value runs stage 1;
     * startRetroGamePage sets 0 and loadRetroGamePage4 sets 1.
     */
    private int InjectCodeType = 0;

    /**
     * Static, so the value is shared by every instance and outlives the activity.
     */
    public static String getNickName() {
        return nickName;
    }

    public static void setNickName(String nickName) {
        MainActivity.nickName = nickName;
    }

    private static String nickName;
    /**
     * Static handle to the WebView most recently created in initWebView, reachable without an
     * activity reference.
     */
    public static WebView currentWebView;

    /**
     * Created on the thread that builds the activity; used for the delayed re-hide of system bars
     * and the delayed reconnect check.
     */
    Handler handler = new Handler();

    /**
     * Read by the delayed re-hide, so a re-hide posted before leaving full screen does nothing
     * once this is false.
     */
    private  boolean isFullScreen = false;

    public void setInputFileFilter(String filter) {
        inputFileFilter = filter;
    }

    /**
     * Whether the floating button should be shown; keyboard-hide and initViews restore the
     * button's visibility from it, so game mode keeps it hidden.
     */
    private boolean bottomBarVisible = true;

    /**
     * Order matters here: the UI flags are read before any full-screen change, and initViews must
     * run before initWebView because fillWebViewLayoutParams adds the WebView to a frame from the
     * inflated layout. The privacy dialog is shown only until it has been accepted. The remote
     * connect dialog opens at launch when "isQuickStart" is set.
     */
    @SuppressLint("JavascriptInterface")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        defaultUiVisibilityFlags = getWindow().getDecorView().getSystemUiVisibility();

        // Created before the WebView exists, so showIAD calls coming from page script always find
        // a manager.
        iadManager = new IADManager(this);

        // While the soft keyboard is up, the floating button is hidden, but only when the current
        // layout contains the tvLand view. On hide, it comes back only if bottomBarVisible is
        // true, so a full-screen game keeps it hidden.
        SoftKeyboardListener.setListener(this, new SoftKeyboardListener.OnSoftKeyBoardChangeListener() {
            @Override
            public void keyBoardShow(int height) {
                View v = findViewById(R.id.tvLand);
                if(v != null) {
                    if (fabMainMenu != null) {
                        fabMainMenu.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void keyBoardHide(int height) {
                if(bottomBarVisible) {
                    if (fabMainMenu != null) {
                        fabMainMenu.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        //初始化主机地址
        String host = "www.boxcloud.example";
        // Sets up the host constants used by the base class before any network or page work
        // starts.
        initHostConst(host);

        initViews();

        // The splash flow ends in splashAdFinish, which builds the floating menu; initViews also
        // calls it directly when the splash has already finished.
        startSplashAd();

        //初始化okhttp
        initOkHttpClient();

        // 初始化更新
        checkUpdate();

        // Preference reads and the privacy dialog are wrapped so that a failure only logs and
        // startup continues.
        try {
            SharedPreferences sp = getSharedPreferences("settings", MODE_PRIVATE);
            boolean agreeServiceWithPrivacy = sp.getBoolean("agreeServiceWithPrivacy", false);
            if (!agreeServiceWithPrivacy) {
                showUserAndPrivacy(sp);
            }
            permissionForAdAsked = sp.getBoolean("permissionForAdAsked", false);
        } catch (Exception e) {
            Log.d("MainActivity", e.getMessage() + " >>> (" + e.getStackTrace().toString() +")");
        }

        initPalCentreClient();

        // WebView creation, bridge registration and the first page load share one try, so an
        // exception at any step leaves no page loaded but the activity alive.
        try {
            // 初始化webView
            initWebView();

            setWebView(webView);

            //加载起始页面
            loadShellIndex();
        } catch (Exception e) {
            Log.d("MainActivity", e.getMessage() + " >>> (" + e.getStackTrace().toString() +")");
        }


        // With the "isQuickStart" setting on, the remote-PC connect dialog opens straight away on
        // launch.
        SharedPreferences sp = getSharedPreferences("settings", MODE_PRIVATE);
        if(sp.getBoolean("isQuickStart", false) == true) {
            onMoonlightStart();
        }
    }

    /**
     * Wraps an icon ImageView in a sub-action button. A null color keeps the icon's own colors,
     * and any other ARGB value tints it through ColorStateList.valueOf; for example, 0xff777777 is
     * an opaque grey.
     */
    private SubActionButton createFabSubButton(int imageId, Integer color, View.OnClickListener onClickListener) {
        SubActionButton.Builder builder = new SubActionButton.Builder(MainActivity.this);
        ImageView subView = new ImageView(MainActivity.this);
        subView.setImageResource(imageId);
        if(color != null) {
            subView.setImageTintList(ColorStateList.valueOf(color));
        }
        SubActionButton subButton = builder.setContentView(subView).build();
        subButton.setOnClickListener(onClickListener);
        return subButton;
    }

    private FloatingActionButton fabMainMenu;
    /**
     * Builds a 64dp main button with four 58dp sub-buttons: settings, the navigation dialog, QR
     * scan and remote connect. Each handler acts first and then closes the menu, so the menu never
     * stays open over a newly started screen.
     */
    private void initFabMenu() {
        // 初始化悬浮菜单项
        ImageView itemIcon = new ImageView(MainActivity.this);
        itemIcon.setImageResource(R.drawable.pc);
        FloatingActionButton.LayoutParams actionParams = new FloatingActionButton.LayoutParams(
                DensityUtil.dp2px(MainActivity.this, 64),
                DensityUtil.dp2px(MainActivity.this, 64),
                Gravity.CENTER);

        fabMainMenu = new FloatingActionButton.Builder(this).
                setBackgroundDrawable(R.drawable.button_sub_action_dark_selector)
                .setContentView(itemIcon).build();

        Size fabOperationSize = new Size(
                DensityUtil.dp2px(MainActivity.this, 58),
                DensityUtil.dp2px(MainActivity.this, 58)
        );

        FloatingActionMenu.Builder builder = new FloatingActionMenu.Builder(MainActivity.this);
        fabActionMenu = builder
                .addSubActionView(createFabSubButton(R.drawable.ic_settings, 0xff777777, view -> {
                    startSettingsActivity();
                    fabActionMenu.close(true);
                }), fabOperationSize.getWidth(), fabOperationSize.getHeight())
                .addSubActionView(createFabSubButton(R.drawable.ps_bottom_nav_setting, 0xff777777, view -> {
                    onBtnNavSetting();
                    fabActionMenu.close(true);
                }), fabOperationSize.getWidth(), fabOperationSize.getHeight())
                .addSubActionView(createFabSubButton(R.drawable.ps_bottom_nav_scan, 0xff777777, view -> {
                    onScanQR_Click();
                    fabActionMenu.close(true);
                }), fabOperationSize.getWidth(), fabOperationSize.getHeight())
                .addSubActionView(createFabSubButton(R.drawable.moonlight_icon, null, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onMoonlightStart();
                        fabActionMenu.close(true);
                    }
                }), fabOperationSize.getWidth(), fabOperationSize.getHeight()).
                setAnimationHandler(new SlideInAnimationHandler())
                .attachTo(fabMainMenu).build();
    }


    /**
     * Each call builds a new button and menu and replaces fabMainMenu and fabActionMenu, which
     * happens again when a configuration change rebuilds the views after the splash has finished.
     */
    @Override
    protected  void splashAdFinish() {
        super.splashAdFinish();

        initFabMenu();
    }

    /**
     * Inflates the layout and reapplies the state saved in fields, namely the refresh lock, the
     * loading cover and the button visibility; it is used both at startup and after every
     * configuration change.
     */
    private void initViews() {
        setContentView(R.layout.activity_main);

        // If the splash has already finished, the menu is rebuilt here; otherwise the splash flow
        // calls splashAdFinish later.
        if(isSplashAdFinish) {
            splashAdFinish();
        }

        // 下拉刷新
        swipeRefreshLayout = (SwipeRefreshLayout) (((ViewGroup) findViewById(android.R.id.content)).getChildAt(0));
        // The page is reloaded and the spinner is stopped at once, so the spinner never waits for
        // the load to finish.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if(webView != null) {
                    webView.reload();
                }

                swipeRefreshLayout.setRefreshing(false);
            }
        });
        // Reapplies the saved lock, so a layout rebuilt during a game keeps pull-to-refresh off.
        swipeRefreshLayout.setEnabled(!disablePullDownRefresh);

        findViewById(R.id.loadingCover).setVisibility(retroGameLoading ? View.VISIBLE : View.GONE);

        if(bottomBarVisible) {
            if (fabMainMenu != null) {
                fabMainMenu.setVisibility(View.VISIBLE);
            }
        } else {
            if (fabMainMenu != null) {
                fabMainMenu.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Needs initViews to have run first, because it writes straight to swipeRefreshLayout.
     */
    public void disablePullDownRefresh(boolean disable) {
        disablePullDownRefresh = disable;
        swipeRefreshLayout.setEnabled(!disablePullDownRefresh);
    }

    /**
     * Keeps the same WebView, with its page and state, across the layout rebuild. It is detached
     * from its old frame first, because a view that still has a parent cannot be added to the new
     * webViewFrame. The cast assumes that parent is a FrameLayout, which fillWebViewLayoutParams
     * guarantees.
     */
    @Override
    public void onConfigurationChanged( Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if(webView != null) {
            FrameLayout parent = (FrameLayout) webView.getParent();
            if(parent != null) {
                parent.removeView(webView);
            }
        }

        initViews();

        if(webView != null) {
            fillWebViewLayoutParams();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Builds a dialog that cannot be cancelled, so the user must choose. Agreeing stores the flag
     * with a synchronous commit. Refusing finishes the activity and exits the process, so the
     * dismiss after System.exit is never reached. The two inner buttons open the service and
     * privacy pages without closing the dialog.
     */
    private void showUserAndPrivacy(SharedPreferences sp) {
        View v = LayoutInflater.from(this).inflate(R.layout.service_privacy_dialog, null);

        AlertDialog dlg = new AlertDialog.Builder(this)
                .setView(v)
                .setCancelable(false)
                .setPositiveButton("同意", (dialog, which) -> {
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putBoolean("agreeServiceWithPrivacy", true);
                    editor.commit();

                    dialog.dismiss();
                }).setNegativeButton("不同意", (dialog, which) -> {
                    finish();
                    System.exit(0);

                    dialog.dismiss();
                }).create();

        v.findViewById(R.id.btnService).setOnClickListener(view -> {
            startActivity(new Intent(this, ServiceProtocolActivity.class));
        });
        v.findViewById(R.id.btnPrivacy).setOnClickListener(view -> {
            startActivity(new Intent(this, PrivacyPolicyActivity.class));
        });

        dlg.show();
    }

    /**
     * Adds the WebView to webViewFrame, filling it; the WebView must have no parent when this is
     * called, which initWebView and onConfigurationChanged ensure.
     */
    private void fillWebViewLayoutParams() {
        FrameLayout rootLayout = findViewById(R.id.webViewFrame);

        FrameLayout.LayoutParams mWebViewParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        );
        webView.setLayoutParams(mWebViewParams);
        rootLayout.addView(webView);
    }

    /**
     * 初始化WebView
     */
    private void initWebView() {
        webView = new WebView(this);

        fillWebViewLayoutParams();

        // Any touch on the page closes the floating menu, and returning false still lets the
        // WebView handle the touch.
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                fabActionMenu.close(true);
                return false;
            }
        });

        currentWebView = webView;

        // One bridge object is exposed under two names, so page scripts may call either external.*
        // or shellapi.*; the injected game scripts use shellapi.
        JSExternal jsExternal = new JSExternal(this);
        webView.addJavascriptInterface(jsExternal, "external");
        webView.addJavascriptInterface(jsExternal, "shellapi");

        // Registered under blobConvert for use by the script that getBase64StringFromBlobUrl
        // builds for blob downloads.
        DownloadBlobFileJSInterface blobDownloader = new DownloadBlobFileJSInterface(this);
        webView.addJavascriptInterface(blobDownloader, "blobConvert");

        WebSettings webSettings = webView.getSettings();
        // Appends a suffix to the default user agent, so shell pages can tell they are running
        // inside the app.
        String ua = webSettings.getUserAgentString() + " NebulaBOX-Android";
        webSettings.setUserAgentString(ua);

        //支持js
        webSettings.setJavaScriptEnabled(true);

        //允许访问文件
        webSettings.setAllowFileAccess(true);
        // File access and universal access from file URLs are enabled together with DOM storage
        // and a database, and zoom is turned off so the game layouts are not rescaled by gestures.
        webSettings.setAllowUniversalAccessFromFileURLs(true);

        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setDisplayZoomControls(false);

        //设置WebViewClient
        webView.setWebViewClient(new WebViewClient() {
            //页面开始跳转，在里面做url判断就行
            @Override
            public boolean shouldOverrideUrlLoading(com.tencent.smtt.sdk.WebView view, String url) {
                // A dot is put in front of the host so suffix checks only match whole labels. For
                // a listed suffix ".h", host "a.h" becomes ".a.h" and matches, host "h" becomes
                // ".h" and matches, but host "xh" becomes ".xh" and does not. A URL with no host
                // gives ".null", which is opened externally.
                String lowerUrl = url.toLowerCase();
                String host = "." + Uri.parse(lowerUrl).getHost();

                // This check comes before the host check, so download links on the app's own host
                // still leave the WebView for an external viewer.
                if(lowerUrl.contains("www.boxcloud.example/home/download")) {
                    //视为下载地址，用浏览器下载
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);

                    return true;
                }

                if(host.endsWith(".boxcloud.example")
                        || host.endsWith(".emulatorgames.online")
                        || host.endsWith(".retrogames.cc")
                        || host.endsWith(".borenyunji.cn")
                ) {
                    // Listed hosts stay inside the WebView; every other URL goes to an ACTION_VIEW
                    // intent and is not loaded here.
                    return super.shouldOverrideUrlLoading(view, url);
                } else {
                    // 对于外部链接，让浏览器打开
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);

                    return true;
                }
            }

            //页面开始加载
            @Override
            public void onPageStarted(com.tencent.smtt.sdk.WebView view, String url, Bitmap facicon) {
                // Every navigation first resets the per-page state (file filter, loading cover,
                // full screen, archive mode and refresh lock), and game-mode settings are then
                // applied on top for game hosts.
                setInputFileFilter(null);

                retroGameLoading = false;
                findViewById(R.id.loadingCover).setVisibility(View.GONE);
                setFullScreen(false);
                useInternalArchive = true;
                disablePullDownRefresh(false);

                // Plain substring tests on the whole URL, not host checks; any URL containing the
                // app's own domain text never enters game mode.
                if(!url.contains("boxcloud.example")
                        && (
                                url.contains("emulatorgames.online")
                                        || url.contains("retrogames.cc")
                                    || url.contains("borenyunji.cn")
                        )
                ) {
                    // 游戏加载时允许全屏，禁止刷新，且使用内部的档案库
                    retroGameLoading = true;
                    findViewById(R.id.loadingCover).setVisibility(View.VISIBLE);
                    setFullScreen(true);
                    useInternalArchive = true;
                    disablePullDownRefresh(true);

                    view.postDelayed(() -> {

                    }, 50);
                }
                super.onPageStarted(view, url, facicon);
            }

            // 页面加载失败
            @Override
            public void onReceivedError(com.tencent.smtt.sdk.WebView webView, int errorCode, String description, String failingUrl) {
                super.onReceivedError(webView, errorCode, description, failingUrl);
            }

            // On game hosts the game script is injected 30 ms after load through
            // injectRetroGamePage. On the app's own host, login and register pages receive the
            // device id, and other pages call shellLogin when the client is not running or has
            // login state 0. Other hosts get nothing.
            @Override
            public void onPageFinished(WebView webView, String url) {
                if(!url.contains("boxcloud.example")) {
                    if (
                        url.contains("emulatorgames.online")
                                || url.contains("retrogames.cc")
                            || url.contains("borenyunji.cn")
                    ) {
                        webView.postDelayed(() -> {
                            injectRetroGamePage();
                        }, 30);
                    }

                    super.onPageFinished(webView, url);
                    return;
                }

                // 20 is the length of the host text searched for, so path begins right after it;
                // for example, ".../Account/Login?x" gives "/Account/Login?x", which is
                // lower-cased before matching.
                String path = url.substring(url.indexOf("www.boxcloud.example") + 20);
                if (path.toLowerCase().contains("/account/login")) {
                    // 注入设备号
                    try {
                        // setDeviceId is a page function; the id is placed inside single quotes as
                        // a JavaScript string literal.
                        MainActivity.this.webView.evaluateJavascript("setDeviceId('" + DispatchBoxActivity.localDeviceId + "')", value -> {
                        });
                    } catch (Exception e) {
                    }
                } else if (path.toLowerCase().contains("/account/register")) {
                    // 注入设备号
                    try {
                        MainActivity.this.webView.evaluateJavascript("setDeviceId('" + DispatchBoxActivity.localDeviceId + "')", value -> {
                        });
                    } catch (Exception e) {
                    }
                } else if (!client.isRunning() || client.getLoginState() == 0) {
                    // 尚未登陆成功时则会传入设备号尝试登陆
                    MainActivity.this.webView.evaluateJavascript("shellLogin('" + DispatchBoxActivity.localDeviceId + "')", value -> {
                    });
                }

                super.onPageFinished(webView, url);
            }

            // The game navigation built by startRetroGamePage or loadRetroGamePage4 is answered
            // locally, so the browser commits a page on the game host without fetching it, and
            // onPageFinished then injects the game script. Requests that start with a fixed ad
            // page URL, or that contain "google" anywhere, get an empty text body.
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                if (request.getUrl().toString().contains(fakeAction + "?game")) {
                    return createBaseHtml();
                } else if (isAdDomain(request.getUrl().toString())) {
                    return createEmptyResource();
                } else {
                    return super.shouldInterceptRequest(view, request);
                }
            }

            // Minimal black page with a loading heading; the injected script replaces its markup.
            private WebResourceResponse createBaseHtml() {
                String body = "<style>html,body{padding:0;background:black}</style>" +
                        "<h1>LOADING...</h1>";

                return new WebResourceResponse("text/html", "utf-8", new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));
            }

            private WebResourceResponse createEmptyResource() {
                return new WebResourceResponse("text/plain", "utf-8", new ByteArrayInputStream("".getBytes(StandardCharsets.UTF_8)));
            }

            boolean isAdDomain(String url) {
                return  url.startsWith("https://www.emulatorjs.com/ad.html")
                        || url.contains("google");
            }
        });


        //设置WebChromeClient
        webView.setWebChromeClient(new WebChromeClient() {
            /**
             * 获得网页的标题
             * @param webView   对应的WebView对象
             * @param title 网页的标题
             */
            @Override
            public void onReceivedTitle(com.tencent.smtt.sdk.WebView webView, String title) {
                super.onReceivedTitle(webView, title);

                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    if (!title.contains("404") && !title.contains("500")) {
                        title.contains("Error");
                    }
                }
            }

            // The callback is stored until onActivityResult answers it, and returning true tells
            // the WebView that the app will deliver the result. Both paths use request code 2222.
            // The archive path opens in "read" mode with the current file filter.
            @Override
            public boolean onShowFileChooser(com.tencent.smtt.sdk.WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                uploadMessageAboveL = filePathCallback;

                if(!useInternalArchive) {
                    Intent intent = fileChooserParams.createIntent();
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
                    startActivityForResult(Intent.createChooser(intent, "文件选择"), 2222);
                } else {
                    Intent intent = new Intent(MainActivity.this, ArchivesManagementActivity.class);
                    intent.putExtra("mode", "read");
                    intent.putExtra("fileFilter", inputFileFilter);
                    startActivityForResult(intent,  2222);
                }

                return true;
            }
        });

        // Non-blob URLs are handed to the system DownloadManager. Blob URLs exist only inside the
        // page, so in archive mode a script from getBase64StringFromBlobUrl is loaded into the
        // page to convert the blob under the chosen filename.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                if(!url.startsWith("blob:")) {
                    downloadBySystem(url, contentDisposition, mimetype);
                } else {
                    if(useInternalArchive) {
                        String filename = null;
                        // The name runs from ";filename=" up to the next ";" or the end; for
                        // example, "attachment;filename=save1.state;x" gives "save1.state".
                        String tag = ";filename=";
                        int tagIndex = contentDisposition.indexOf(tag);
                        if (tagIndex != -1) {
                            int beginIndex = tagIndex + tag.length();
                            int endIndex = contentDisposition.indexOf(";", beginIndex);

                            filename = contentDisposition.substring(beginIndex, endIndex == -1 ? contentDisposition.length() : endIndex);
                        } else {
                            // Without a header name, the text after the last "=" is used. The
                            // fallbacks "&", "?", "#" and "/" are tried in that priority order,
                            // not by position. Backslashes become "-", the last extension is
                            // dropped, and ".state" is added; for example, "...?game=Contra.nes"
                            // gives "Contra.state".
                            String currentUrl = webView.getUrl();
                            int pos = currentUrl.lastIndexOf("=");
                            if (pos == -1) {
                                pos = currentUrl.lastIndexOf("&");
                            }
                            if (pos == -1) {
                                pos = currentUrl.lastIndexOf("?");
                            }
                            if (pos == -1) {
                                pos = currentUrl.lastIndexOf("#");
                            }
                            if (pos == -1) {
                                pos = currentUrl.lastIndexOf("/");
                            }
                            if (pos != -1) {
                                filename = currentUrl.substring(pos + 1);
                                filename = filename.replaceAll("\\\\", "-");

                                int typeIndex = filename.lastIndexOf(".");
                                if (typeIndex != -1) {
                                    filename = filename.substring(0, typeIndex);
                                }
                                filename += ".state";
                            } else {
                                // With no separator at all, the game name or else the game URL is
                                // used, and ".state" is added only when it has no dot.
                                filename = eJS_gameName != null ? eJS_gameName : eJS_game;
                                if (!filename.contains(".")) {
                                    filename += ".state";
                                }
                            }
                        }

                        String javascript = DownloadBlobFileJSInterface.getBase64StringFromBlobUrl(url, filename);
                        webView.loadUrl(javascript);
                    } else {
                        Toast.makeText(MainActivity.this, "不支持blob协议下载", Toast.LENGTH_SHORT).show();
                    }
                }
            }

        });

        // Pull-to-refresh is allowed only when the page is at the top, so scrolling back up inside
        // a page never triggers a reload. getView() reads the inner view that actually scrolls.
        webView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
            @Override
            public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                if(webView.getView().getScrollY() == 0) {
                    swipeRefreshLayout.setEnabled(!disablePullDownRefresh);
                } else {
                    swipeRefreshLayout.setEnabled(false);
                }
            }
        });
    }

    // 使用外部档案库api启动游戏，会以api的形式传入游戏数据再加载Loader
    // replace 指是否使用location.replace跳转
    public void startRetroGamePage(String retroGameUrl, boolean replace, String eJSCore, String eJSOldCores, String eJSBios, String eJSGame, String eJSGameParent, String eJSGameName, String codeInject) {
        InjectCodeType = 0;

        eJS_core = eJSCore;
        eJS_bios = eJSBios;
        eJS_game = eJSGame;
        eJS_gameName = eJSGameName;
        eJS_oldCores = eJSOldCores;
        injectionOtherCode = codeInject;
        eJS_gameParent = eJSGameParent;

        webView.postDelayed(() -> {
            // 随机路径由shouldInterceptRequest拦截
            String randomRet = "";
            // Each pass appends index + 97 as decimal digits (97 to 122), so four passes give 8 to
            // 12 digits; for example, indices 0, 3, 25 and 10 give "97100122107".
            for(int i=0; i<4; ++i) {
                int index = (int) (Math.random() * 26);
                randomRet += (index + 97);
            }
            fakeAction = randomRet;

            try {
                if (replace) {
                    webView.evaluateJavascript("location.replace(`" + retroGameUrl + fakeAction + "?game=${encodeURIComponent(" + JSONObject.quote(eJS_gameName == null ? eJS_game : eJS_gameName) + ")}`);", null);
                } else {
                    webView.evaluateJavascript("location.href = `" + retroGameUrl + fakeAction + "?game=${encodeURIComponent(" + JSONObject.quote(eJS_gameName == null ? eJS_game : eJS_gameName) + ")}`;", null);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, 10);
    }

    // 阶段4 - 跳转完整的游戏最终地址
    public void loadRetroGamePage4(String retroGameUrl, String gameLoaderUrl, String eJSGameName, String codeInject, boolean replace) {
        InjectCodeType = 1;

        gameRootUrl = retroGameUrl;
        gameFrameUrl = gameLoaderUrl;
        eJS_gameName = eJSGameName;
        injectionOtherCode = codeInject;

        webView.postDelayed(() -> {
            // 随机路径由shouldInterceptRequest拦截
            String randomRet = "";
            for(int i=0; i<4; ++i) {
                int index = (int) (Math.random() * 26);
                randomRet += (index + 97);
            }
            fakeAction = randomRet;

            try {
                if (replace) {
                    webView.evaluateJavascript("location.replace(`" + retroGameUrl + fakeAction + "?game=${encodeURIComponent(" + JSONObject.quote(eJS_gameName == null ? eJS_game : eJS_gameName) + ")}`);", null);
                } else {
                    webView.evaluateJavascript("location.href = `" + retroGameUrl + fakeAction + "?game=${encodeURIComponent(" + JSONObject.quote(eJS_gameName == null ? eJS_game : eJS_gameName) + ")}`;", null);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, 10);
    }

    // 阶段5 - 跳转完整的游戏最终地址
    public void loadRetroGamePage5(String retroGameUrl, boolean replace, String eJSCore, String eJSOldCores, String eJSBios, String eJSGame, String eJSGameParent, String eJSGameName) {
        startRetroGamePage(retroGameUrl, replace, eJSCore, eJSOldCores, eJSBios, eJSGame, eJSGameParent, eJSGameName, injectionOtherCode);
    }

    // 注入复古游戏脚本
    public void injectRetroGamePage() {
        if(InjectCodeType == 0) {
            injectRetroGameStart();
        } else {
            injectFindGameUrlAndStart();
        }
    }

    // 第一阶段，找到最终游戏地址并注入游戏代码
    private void injectFindGameUrlAndStart() {
        // The markup is embedded inside a JavaScript double-quoted string, so every attribute
        // quote is written as \" in that string; in Java source that takes the sequence backslash,
        // backslash, backslash, quote.
        String head = "<!DOCTYPE><style>html,body{padding:0;margin:0;background:black}</style>"
                + "<meta http-equiv=\\\"Content-Type\\\" content=\\\"text/html;charset=utf-8\\\"/><meta name = viewport content = \\\"width = device-width, initial-scale = 1\\\">";

        String body = "";

        body += "<iframe hidden id=\\\"game-area\\\" style=\\\"overflow:hidden;position:fixed;\\\" src=\\\"\\\" width=\\\"100%\\\" height=\\\"100%\\\" frameborder=\\\"no\\\" allowfullscreen=\\\"true\\\" scrolling=\\\"no\\\"></iframe>";

        String ret = "";

        {
            // A javascript: URL passed to loadUrl runs in the current page, and the IIFE keeps its
            // variables out of the page's global scope.
            String script = "javascript:(function() { " +
                    "var gamesrc = '" + gameFrameUrl + "';";

            script += "document.getElementsByTagName('html')[0].innerHTML=\""
                    + head
                    + body + "\";"
                    + "document.getElementById('game-area').style.height=window.innerHeight+'px';"

                    + "document.getElementById('game-area').src=gamesrc;"

                    + "var gameWindow=document.getElementById('game-area').contentWindow;"


                    + "if(gameWindow != null) {"

                    // 游戏加载并启动 --------------------- (开始)
                    + "var startBtnListenerTimer = 0;"

                    + "startBtnListenerTimer = setInterval(function() {"
                    + "if(gameWindow.EJS_gameUrl != null) {"
                    + "clearInterval(startBtnListenerTimer);"
                    + "shellapi.loadRetroGamePage5('" + gameRootUrl + "', true, gameWindow.EJS_core ?? null,'false',gameWindow.EJS_biosUrl ?? null,gameWindow.EJS_gameUrl ?? null,gameWindow.EJS_gameParentUrl ?? null," + JSONObject.quote(eJS_gameName) + ");"
                    + "}"
                    + "}, 200);"
                    + "} else {console.log('game-area contentDocument is null');};";
            // 游戏加载并启动 ----------------------- (结束)

            // 隐藏游戏中的Logo链接
            script += "setInterval(function() {"
                    + "var gameFrameDoc=document.getElementById('game-area').contentDocument;"
                    + "if(gameFrameDoc==null) return;"

                    + "   var elements = gameFrameDoc.getElementsByTagName('div');"
                    + "    for(let i = 0; i<elements.length; i++) {"
                    + "           if(elements[i].className.indexOf('ejs-') != -1"
                    + "            && elements[i].id.indexOf('ejs-') != -1"
                    + "            && elements[i].children.length == 1"
                    + "            && elements[i].children[0].nodeName=='A') {"
                    + "               elements[i].style.display='none'; }"
                    + "    };"
                    + "}, 500);";

            // 游戏随窗口尺寸更改进行响应
            script += "window.onresize=function(){document.getElementById('game-area').style.height=window.innerHeight+'px';}; ";

            ret = script + "})();";
        }

        webView.loadUrl(ret);

        // The cover is hidden 15 ms after the script is queued; loading state is cleared first, so
        // a layout rebuild does not bring the cover back.
        retroGameLoading = false;

        findViewById(R.id.loadingCover).postDelayed(() -> {
            findViewById(R.id.loadingCover).setVisibility(View.GONE);
        }, 15);
    }

    // 第二阶段，在最终游戏页面插入loader来加载游戏
    private void injectRetroGameStart() {
        String head = "<!DOCTYPE><style>html,body{padding:0;margin:0;}\r\niframe{display:none}</style>"
                + "<meta http-equiv=\\\"Content-Type\\\" content=\\\"text/html;charset=utf-8\\\"/><meta name = viewport content = \\\"width = device-width, initial-scale = 1\\\">";

        String body = "<div id=\\\"game-area\\\" style=\\\"background:black;width:100%;height:100%;max-width:100%\\\">";

        body += "<div id=\\\"game\\\"></div>";

        body += "</div>";
        String script = "javascript:(function() { document.getElementsByTagName('html')[0].innerHTML=\""
                + head
                + body + "\";"
                + "document.getElementById('game-area').style.height=window.innerHeight+'px';"
                + "EJS_player=\"#game\";"
                + "EJS_core=\"" + eJS_core + "\";"
                + "EJS_gameUrl=\"" + eJS_game + "\";"
                + "EJS_gameName=\"" + eJS_gameName + "\";";

        if (eJS_gameParent != null) {
            script += "EJS_gameParentUrl=\"" + eJS_gameParent + "\";";
        }

        // 游戏随窗口尺寸更改进行响应
        script += "window.onresize=function(){document.getElementById('game-area').style.height=window.innerHeight+'px';}; ";

        if (eJS_bios != null) {
            script += "EJS_biosUrl=\"" + eJS_bios + "\";";
        }

        // Inserted without quotes, so the value must be a JavaScript expression, for example
        // "false".
        if (eJS_oldCores != null) {
            script += "EJS_oldCore=" + eJS_oldCores + ";";
            script += "EJS_oldCores=" + eJS_oldCores + ";";
        }

        // Replaces the emulator's load-state action with a hidden file input. Clicking it goes
        // through onShowFileChooser, and so to the archive activity, with the filter set to the
        // game name + "*". The chosen file is read as bytes into EJS_loadState, and the value is
        // reset to "" so picking the same file again still fires change.
        script += "function useCustomLoadState() {"
          + "    var stateloadField = document.createElement(\"input\");"
          + "    stateloadField.type=\"file\";"
          + "    stateloadField.hidden = 'hidden';"
          + "    document.body.appendChild(stateloadField);"
          + "    stateloadField.onchange = function(input) {"
          + "        let files = input.target.files;"
          + "        if(files.length > 0) {"
          + "            let reader = new FileReader();"
          + "            reader.file_name = files[0].name;"
          + "            reader.onload = function() {"
          + "                EJS_loadState(new Uint8Array(reader.result));"
          + "                stateloadField.value = \"\";"
          + "            };"
          + "            reader.readAsArrayBuffer(files[0]);"
          + "        };"
          + "    };"
          + "    window.EJS_onLoadState = function () {"
          + "        if(EJS_gameName != null) {"
          + "            window.shellapi.setInputFileFilter(EJS_gameName + '*');"
          + "        };"
          + "        stateloadField.click();"
          + "    };"
          + "};";

        script += "useCustomLoadState();";

        // 游戏加载并启动 --------------------- (开始)
        script += "var startBtnListenerTimer = 0;"

                + "startBtnListenerTimer = setInterval(function() {"
                + "var btn = document.querySelector('.ejs--73f9b4e94a7a1fe74e11107d5ab2ef');"
                + "if(btn != null) {"
                + "clearInterval(startBtnListenerTimer);"
                + "btn.addEventListener('pointerdown', function() {"
                + "shellapi.showIAD('IAD_POS_ID_PLACEHOLDER');"
                + "});"

                + "}"
                + "}, 200);";
        // 游戏加载并启动 ----------------------- (结束)

        // 隐藏游戏中的Logo链接
        script += "setInterval(function() {"
                + "   var elements = document.getElementsByTagName('div');"
                + "    for(let i = 0; i<elements.length; i++) {"
                + "           if(elements[i].className.indexOf('ejs-') != -1"
                + "            && elements[i].id.indexOf('ejs-') != -1"
                + "            && elements[i].children.length == 1"
                + "            && elements[i].children[0].nodeName=='A') {"
                + "               elements[i].style.display='none'; }"
                + "    };"
                + "}, 500);";

        if(injectionOtherCode != null) {
            script += injectionOtherCode + ";";
        }

        script += "const script = document.createElement('script');"
                + "script.setAttribute('src','https://www.emulatorjs.com/loader.js');"
                + "document.body.appendChild(script);"
                + "})()";

        webView.loadUrl(script);

        retroGameLoading = false;

        findViewById(R.id.loadingCover).postDelayed(() -> {
            findViewById(R.id.loadingCover).setVisibility(View.GONE);
        }, 15);
    }

    /**
     * Saves to the public Downloads folder under the name URLUtil.guesses from the URL, header and
     * MIME type. It allows any network, roaming or metered, and shows a notification during and
     * after the download. The dialog shown when write permission is missing offers the ad
     * permission request. An enqueue failure appears only as a toast.
     */
    private
    void downloadBySystem(final String url, String contentDisposition, String mimeType) {
        //权限检查
        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            new AlertDialog.Builder(this)
                    .setTitle("权限不足")
                    .setMessage("权限不足！下载失败，请授权存储内存读写后重试")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            checkAndRequestPermissionForAd();
                        }
                    }).show();
        }

        //1.创建下载的请求
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        if(useInternalArchive) {
            request.setDestinationInExternalFilesDir(this, null, MyApplication.getUserDataDir().getAbsolutePath());
        }
        request.allowScanningByMediaScanner();//允许被扫描
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);//下载中和下载后通知栏显示
        request.setAllowedOverMetered(true);//是否允许计费流量（3g/4g）下下载
        request.setVisibleInDownloadsUi(true);//下载UI可见性切换,true显示
        request.setAllowedOverRoaming(true);//是否允许漫游状态下下载
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);//允许的网络状态,设置可用流量与WIFI2者
        //2.预备文件名
        String filename = URLUtil.guessFileName(url, contentDisposition, mimeType);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
        //3.放入请求队列
        try {
            DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            downloadManager.enqueue(request);
        } catch (Exception e) {
            Toast.makeText(this, "Error:" + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The list depends on the engine: when the X5 core is not active, a fourth item opens the X5
     * debug screen. which indexes the list that was shown, so index 3 exists only in that case.
     */
    public void onBtnNavSetting() {
        final String[] items1 = {"设置", "UP主日记", "存档管理"};

        final String[] items2 = {"设置", "UP主日记", "存档管理", "WebView X5 内核"};

        String[] items = null;
        if(webView.getIsX5Core()) {
            items = items1;
        } else {
            items = items2;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
        builder.setTitle(R.string.app_name);

        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                switch (which) {
                    case 0:
                        startSettingsActivity();
                        break;
                    case 1:
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        String url = "https://space.bilibili.com/123456789";
                        intent.setData(Uri.parse(url));
                        startActivity(intent);
                        break;
                    case 2:
                        // The user id is passed only while the client is running, so the archive
                        // screen can tell a signed-in user from a guest.
                        intent = new Intent(MainActivity.this, ArchivesManagementActivity.class);
                        if(client != null && client.isRunning()) {
                            intent.putExtra("userId", client.getUserId());
                        }
                        startActivity(intent);
                        break;
                    case 3:
                        startActivity(new Intent(MainActivity.this, X5DebugActivity.class));
                        break;
                    case 4:
                        SharedPreferences sp = getSharedPreferences("lastScanQRLink", Context.MODE_PRIVATE);

                        String qrcodeStr = sp.getString("qrcode", null);
                        startGameByQRCode(qrcodeStr);
                        break;
                }
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public void startSettingsActivity() {
        Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
        if(client != null && client.isRunning()) {
            intent.putExtra("userId", client.getUserId());
        }
        startActivity(intent);
    }

    /**
     * Prefills the dialog from the "remoteAccount" preferences, where id 0 means no stored
     * account. The optional go view opens PcView. The connect button needs a numeric account and a
     * non-empty password: an empty or non-numeric account fails Long.parseLong and shows the same
     * toast as an empty password. On success the dialog closes and remoteControlConnect receives
     * the preferences along with the credentials.
     */
    public void onMoonlightStart() {
        View v = LayoutInflater.from(MainActivity.this).inflate(R.layout.quick_connect_layout, null, false);

        AlertDialog connectDlg = new AlertDialog.Builder(MainActivity.this)
                .setView(v)
                .create();

        SharedPreferences sp = getSharedPreferences("remoteAccount", MODE_PRIVATE);
        long rememberedId = sp.getLong("id", 0);
        String rememberedPassword = sp.getString("password", null);

        EditText txtAccount = v.findViewById(R.id.txtRemoteAccount);
        EditText txtPassword = v.findViewById(R.id.txtRemotePassword);
        if(rememberedId != 0) {
            txtAccount.setText(String.valueOf(rememberedId));
        }
        txtPassword.setText(rememberedPassword);

        View goView = v.findViewById(R.id.tvMoonLightGo);
        if(goView != null) {
            goView.setOnClickListener(view -> {
                connectDlg.dismiss();
                startActivity(new Intent(MainActivity.this, PcView.class));
            });
        }

        v.findViewById(R.id.btnConnectRemotePC).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String deviceId = UUID.randomUUID().toString();

                long accountId;
                String accountPwd;
                try {
                    accountId = Long.parseLong(txtAccount.getText().toString());
                    accountPwd = txtPassword.getText().toString();
                } catch (Exception e) {
                    Toast.makeText(MainActivity.this, "用户名和密码不能为空", Toast.LENGTH_LONG).show();
                    return;
                }

                if(StringUtils.isEmpty(accountPwd)) {
                    Toast.makeText(MainActivity.this, "用户名和密码不能为空", Toast.LENGTH_LONG).show();
                    return;
                }

                connectDlg.dismiss();
                remoteControlConnect(sp, accountId, accountPwd);
            }
        });

        connectDlg.show();
    }

    public void startGameByQRCode(String qrcode) {
        if(StringUtils.isEmpty(qrcode)) {
            Toast.makeText(this, "连接码为空", Toast.LENGTH_SHORT).show();
            return;
        }

        if (qrcode.startsWith("pals://")) {
            webView.loadUrl("http://www.boxcloud.example/home/DeviceDiscovery?strict=false&type=game&keyword=" + qrcode);
        } else if(qrcode.startsWith("quick:")) {
            // The split limit of 2 keeps any later '+' in the password; for example, "quick:7+a+b"
            // gives partner 7 and password "a+b". The code needs a numeric id and at least one
            // '+'.
            String[] split = qrcode.substring("quick:".length()).split("\\+", 2);

            long partnerId = Long.parseLong(split[0]);
            String password = split[1];

            remoteControlConnect(partnerId, password);
        } else {
            try {
                // OrderId, GameName, WanEndPoint, LanEndPoint and Worker are required, and a
                // missing one throws JSONException, which shows the error toast. HttpSrvPort is
                // optional and defaults to 32980. The console is always "PC".
                JSONObject testJson = new JSONObject(qrcode);
                String orderId = testJson.getString("OrderId");

                String console = "PC";
                String gameName = testJson.getString("GameName");
                String wanEndPoint = testJson.getString("WanEndPoint");
                String lanEndPoint = testJson.getString("LanEndPoint");
                String workerDId = testJson.getString("Worker");
                int httpSrvPort = Integer.parseInt(testJson.has("HttpSrvPort") ? testJson.getString("HttpSrvPort") : "32980");

                playGame(orderId, console, gameName, wanEndPoint, lanEndPoint, workerDId, httpSrvPort);
            } catch (JSONException e) {
                Toast.makeText(this, "连接码错误", Toast.LENGTH_LONG).show();
            }
        }
    }

    // useNetTransit == false
    public void quickPlayGame(String orderId, String console, String gameName, String wanEndPoint, String lanEndPoint, String workerDId, int httpSrvPort) {
        String userId = client.getUserId();

        Intent proxyIntent = new Intent(this, PlayerActivity.class);
        proxyIntent.putExtra("userId", userId);
        proxyIntent.putExtra("console", console);
        proxyIntent.putExtra("orderId", orderId);
        proxyIntent.putExtra("gameName", gameName);
        proxyIntent.putExtra("workerDeviceId", workerDId);

        IPEndPoint serverIpEndpoint = IPEndPoint.parse(wanEndPoint);
        proxyIntent.putExtra("serverIp", serverIpEndpoint.address);
        proxyIntent.putExtra("serverPort", serverIpEndpoint.port);
        proxyIntent.putExtra("httpSrvPort", httpSrvPort);
        proxyIntent.putExtra("useNetTransit", false);
        proxyIntent.putExtra("palCentreTicket", client.getTicket());

        startActivityForResult(proxyIntent, 12381);
    }

    /**
     * On Android 6.0 and later without the camera permission, it asks with code 100 and returns;
     * onRequestPermissionsResult then opens the scanner. Code 100 is also used for the scanner's
     * own result.
     */
    public void onScanQR_Click() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, 100);
                return;
            }
        }
        Intent intent = new Intent(this, QRScanActivity.class);
        startActivityForResult(intent, 100);
    }

    /**
     * Returns true for an empty array, because only an explicit denial fails.
     */
    private boolean hasAllPermissionsGranted(int[] grantResults) {
        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Code 100 opens the scanner once the camera is granted; a null or empty result is caught
     * below and shows the exception toast. For the ad code, the remembered ad is shown whether or
     * not the permissions were granted, with a toast added on denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        try {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            if (requestCode == 100) {
                if (grantResults == null || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(MainActivity.this, "您未授予相机的权限，导至此功能无法使用！", Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent(this, QRScanActivity.class);
                    startActivityForResult(intent, 100);
                }
            } else if(requestCode == PERMISSION_REQUEST_CODE) {
                if (requestCode == PERMISSION_REQUEST_CODE && hasAllPermissionsGranted(grantResults)) {
                    showRewardVideoAd(lastShowAdPosId);
                } else {
                    showRewardVideoAd(lastShowAdPosId);
                    Toast.makeText(this, "授予广告相关权限失败！", Toast.LENGTH_SHORT).show();
                }
            }

        } catch (Exception e) {
            Toast.makeText(MainActivity.this, "授权异常，可能导致某些功能无法使用！", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A QR result starts the game and then saves the code in "lastScanQRLink". Result 1314 from
     * the player screen checks the client channel after 100 ms: an inactive channel shows a
     * dialog, otherwise the remote session reconnects. Any other request that arrives while a
     * chooser callback is pending answers it with null, so the page is not left waiting.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        switch (requestCode) {
            case 100:
                //扫描二维码的返回结果
                if (resultCode == RESULT_OK) {
                    String qrcodeStr = intent.getStringExtra("qrcode");
                    startGameByQRCode(qrcodeStr);

                    SharedPreferences sp = getSharedPreferences("lastScanQRLink", Context.MODE_PRIVATE);
                    SharedPreferences.Editor edit = sp.edit();
                    edit.putString("qrcode", qrcodeStr);
                    edit.commit();
                }
                break;
            case 12381:
                if(resultCode==1314){
                    handler.postDelayed(() -> {
                        if(client.getChannel() == null || !client.getChannel().isActive()) {
                            new AlertDialog.Builder(this).setMessage("与控制中心失联，请稍后重试").show();
                        } else {
                            reconnectRemoteControl();
                        }
                    },100);
                }
                break;
        }

        if (requestCode == 2222) {
            if (null == uploadMessageAboveL) return;

            if(intent != null && resultCode == RESULT_OK) {
                Uri result = intent.getData();
            }

            onActivityResultAboveL(requestCode, resultCode, intent);
        } else if (uploadMessageAboveL != null) {
            uploadMessageAboveL.onReceiveValue(null);
            uploadMessageAboveL = null;
        }
    }

    /**
     * Results come from ClipData items, but a data string, when present, replaces them with a
     * single URI. A cancel or missing intent delivers null.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void onActivityResultAboveL(int requestCode, int resultCode, Intent intent) {
        if (requestCode != 2222 || uploadMessageAboveL == null)
            return;

        Uri[] results = null;
        if (resultCode == RESULT_OK && intent != null) {
            String dataString = intent.getDataString();
            ClipData clipData = intent.getClipData();
            if (clipData != null) {
                results = new Uri[clipData.getItemCount()];
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    ClipData.Item item = clipData.getItemAt(i);
                    results[i] = item.getUri();
                }
            }
            if (dataString != null)
                results = new Uri[]{Uri.parse(dataString)};
        }

        uploadMessageAboveL.onReceiveValue(results);
        uploadMessageAboveL = null;
    }

    /**
     * Returns the installed versionCode, or 1 when the package lookup fails.
     */
    public int getClientVersion() {
        PackageManager manager = this.getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
            return info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // 找不到则版本赋值为1
        return 1;
    }

    /**
     * Back steps through the page history first; only at the first page is the client closed and
     * the activity left.
     */
    @Override
    public void onBackPressed() {
        if(webView.canGoBack()) {
            webView.goBack();
            return;
        }

        if(client != null) {
            client.close();
        }

        super.onBackPressed();
    }

    /**
     * Hides the status and navigation bars. IMMERSIVE keeps them hidden until the user swipes, and
     * the layout flags keep the content from resizing as the bars come and go.
     */
    private void goFullScreen() {
        //隐藏虚拟按键，并且全屏
        View decorView = getWindow().getDecorView();
        int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE;
        decorView.setSystemUiVisibility(uiOptions);
    }

    /**
     * The flag is stored at once, but the window changes run on the UI thread because this can be
     * called from page script. In full screen, the listener re-hides the bars 2 s after they
     * reappear (visibility 0 means no flags set), but only if still full screen. Leaving full
     * screen removes the listener, restores the flags captured in onCreate and shows the button
     * again.
     */
    public void setFullScreen(boolean value) {
        isFullScreen = value;

        runOnUiThread(() -> {
            if(value) {
                goFullScreen();

                getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        if (handler == null) {
                            return;
                        }

                        if (visibility == View.SYSTEM_UI_FLAG_VISIBLE) {
                            //系统栏重新显示后，2秒后再次隐藏
                            handler.postDelayed(() -> {
                                if(isFullScreen) {
                                    goFullScreen();
                                }
                            }, 2000);
                        }
                    }
                });

                hideBottomBar();
            } else {
                Window window = getWindow();
                window.getDecorView().setOnSystemUiVisibilityChangeListener(null);

                window.getDecorView().setSystemUiVisibility(defaultUiVisibilityFlags);

                showBottomBar();
            }
        });
    }

    /**
     * Only the floating button is shown or hidden; the flag is kept so keyboard and layout events
     * restore the same state.
     */
    private void showBottomBar() {
        bottomBarVisible = true;

        if (fabMainMenu != null) {
            fabMainMenu.setVisibility(View.VISIBLE);
        }
    }

    private void hideBottomBar() {
        bottomBarVisible = false;

        if (fabMainMenu != null) {
            fabMainMenu.setVisibility(View.GONE);
        }
    }


    /**
     * Wraps one reward video ad for a position id. showAd starts a load, and the ad is shown as
     * soon as it loads. On errors the count resets in showAd, and errors one to three each reload
     * (0 to 3); the fourth error (count 3 > 2) goes to the listener, so there are at most four
     * loads per showAd.
     */
    private static class RewardVideoADCard implements RewardVideoADListener {
        private int adErrorCount = 0;

        public final String adPosId;
        // 创建激励视频广告对象（创建时不会拉取广告）
        public RewardVideoAD rewardVideoAD;

        RewardVideoADCardListener rewardVideoADCardListener;
        public RewardVideoADCard(Context context, String adPosId, String userId, String verifyString, RewardVideoADCardListener rewardVideoADCardListener) {
            this.adPosId = adPosId;
            this.rewardVideoAD = new RewardVideoAD(context, adPosId, this, true);
            this.rewardVideoADCardListener = rewardVideoADCardListener;
            setUserIdAndCustomData(userId, verifyString);
        }

        /**
         * Sets the user id and custom data that the ad service's server-side check receives;
         * setRewardVideoAd calls it again to refresh them for an existing card.
         */
        public void setUserIdAndCustomData(String userId, String verifyString) {
            // 服务端验证参数
            ServerSideVerificationOptions options =
                    new ServerSideVerificationOptions
                            .Builder()
                            .setCustomData(verifyString)//服务器验证需要的信息
                            .setUserId(userId)//后台验证接口需要的userId
                            .build();
            rewardVideoAD.setServerSideVerificationOptions(options);
        }


        public void showAd() {
            adErrorCount = 0;

            // 加载广告，加载完成后在onADLoad中展示
            rewardVideoAD.loadAD();
        }

        /**
         * The listener is told before showAD, so the page hears that the ad loaded just before it
         * appears.
         */
        @Override
        public void onADLoad() {
            // 此时广告已经准备好
            rewardVideoADCardListener.onADLoad(this);
            rewardVideoAD.showAD();
        }

        @Override
        public void onVideoCached() {

        }

        @Override
        public void onADShow() {

        }

        @Override
        public void onReward(Map<String, Object> data) {
            rewardVideoADCardListener.onReward(this, data);
        }

        @Override
        public void onADExpose() {
        }

        @Override
        public void onADClick() {
        }

        @Override
        public void  onError(AdError error) {
            if(adErrorCount > 2) {
                rewardVideoADCardListener.onError(this, error);
            } else {
                adErrorCount++;

                rewardVideoAD.loadAD();
            }
        }

        @Override
        public void onVideoComplete() {

        }

        @Override
        public void onADClose() {
        }
    }

    /**
     * One card per position id; setRewardVideoAd must run for an id before showRewardVideoAd, or
     * the lookup returns null.
     */
    private Map<String, RewardVideoADCard> rewardAdMap =  new HashMap<String, RewardVideoADCard>();

    private interface RewardVideoADCardListener {
        public void onADLoad(RewardVideoADCard rewardVideoADCard);
        public void onReward(RewardVideoADCard rewardVideoADCard, Map<String, Object> stringObjectMap);
        public void onError(RewardVideoADCard rewardVideoADCard, AdError error);
    }

    /**
     * Remembered so the ad can still be shown after the permission dialog or the permission
     * result.
     */
    private String lastShowAdPosId = null;

    /**
     * A new id gets a card whose listener reports back to the page on the UI thread as
     * onAdVideoLoaded, onAdVideoReward or onAdVideoError with the id in double quotes. A known id
     * only updates its verification data, keeping its listener.
     */
    public void setRewardVideoAd(String adPosId, String userId, String verifyString) {
        RewardVideoADCard rewardVideoADCard = null;

        if(!rewardAdMap.containsKey(adPosId)) {
            rewardVideoADCard = new RewardVideoADCard(this, adPosId, userId, verifyString, new RewardVideoADCardListener() {
                @Override
                public  void onADLoad(RewardVideoADCard rewardVideoADCard) {
                    MainActivity.this.runOnUiThread(() -> {
                        try {
                            MainActivity.this.webView.evaluateJavascript("onAdVideoLoaded(\"" + rewardVideoADCard.adPosId + "\")", value -> {});
                        } catch (Exception e) {
                            Log.d("RVADCardListener", "onADLoad Error:" + e.getMessage());
                        }
                    });
                }

                @Override
                public void onReward(RewardVideoADCard rewardVideoADCard, Map<String, Object> data) {
                    MainActivity.this.runOnUiThread(() -> {
                        try {
                            MainActivity.this.webView.evaluateJavascript("onAdVideoReward(\"" + rewardVideoADCard.adPosId + "\")", value -> {
                            });
                        } catch (Exception e) {
                            Log.d("RVADCardListener", "onReward Error:" + e.getMessage());
                        }
                    });
                }

                @Override
                public void onError(RewardVideoADCard rewardVideoADCard, AdError error) {
                    MainActivity.this.runOnUiThread(() -> {
                        try {
                            MainActivity.this.webView.evaluateJavascript("onAdVideoError(\"" + rewardVideoADCard.adPosId + "\")", value -> {
                            });
                        } catch (Exception e) {
                            Log.d("RVADCardListener", "onError Error:" + e.getMessage());
                        }
                    });
                }
            });

            rewardAdMap.put(adPosId, rewardVideoADCard);
        } else {
            rewardVideoADCard = rewardAdMap.get(adPosId);

            rewardVideoADCard.setUserIdAndCustomData(userId, verifyString);
        }
    }


    private IADManager iadManager = null;
    /**
     * Posted to the UI thread because the call comes from page script through the bridge.
     */
    public void showIAD(String adPosId) {
        runOnUiThread(() -> {
            iadManager.showIAD(adPosId);
        });
    }

    /**
     * Until permission has been asked once, the ad shows at once only when all four permissions
     * are already granted. Otherwise the dialog's buttons lead to the ad later, through
     * onRequestPermissionsResult or the "later" handler. After the first ask, the ad shows every
     * time.
     */
    public void showRewardVideoAd(String adPosId) {
        lastShowAdPosId = adPosId;

        if(!permissionForAdAsked) {
            if (checkAndRequestPermissionForAd()) {
                RewardVideoADCard rewardVideoADCard = rewardAdMap.get(adPosId);
                rewardVideoADCard.showAd();
            }
        } else {
            RewardVideoADCard rewardVideoADCard = rewardAdMap.get(adPosId);
            rewardVideoADCard.showAd();
        }
    }

    public void removeRewardVideoAd(String adPosId) {
        rewardAdMap.remove(adPosId);
    }

    /**
     * Collects whichever of four permissions are not granted, and returns true when none are
     * missing. Otherwise it shows a dialog that cannot be cancelled and returns false. "Start
     * asking" requests the missing permissions with PERMISSION_REQUEST_CODE and saves the asked
     * flag. "Later" shows the remembered ad without asking and leaves the flag unset, so the next
     * ad asks again.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean checkAndRequestPermissionForAd() {
        // 6.0 以上要自己检查手机权限：
        List<String> adPermissionList = new ArrayList<>();

        if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            adPermissionList.add(Manifest.permission.READ_PHONE_STATE);
        }

        if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            adPermissionList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }

        if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            adPermissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }

        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            adPermissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (adPermissionList.size() == 0) {
            return true;
        }


        AlertDialog dlg = new AlertDialog.Builder(this)
                .setView(R.layout.layout_permission_query)
                .setPositiveButton("开始询问", (dialog, which) -> {
                    String[] p = new String[adPermissionList.size()];
                    requestPermissions(adPermissionList.toArray(p), PERMISSION_REQUEST_CODE);

                    permissionForAdAsked = true;
                    SharedPreferences sp = getSharedPreferences("settings", MODE_PRIVATE);
                    SharedPreferences.Editor edit = sp.edit();
                    edit.putBoolean("permissionForAdAsked", permissionForAdAsked);
                    edit.commit();
                })
                .setNegativeButton("下次再说", (dialog, which) -> {
                    runOnUiThread(() -> {
                        RewardVideoADCard rewardVideoADCard = rewardAdMap.get(lastShowAdPosId);
                        rewardVideoADCard.showAd();
                    });
                })
                .setCancelable(false)
                .show();

        return false;
    }

    /**
     * Kept apart from the camera code 100, so onRequestPermissionsResult can tell the two requests
     * apart.
     */
    private static final int PERMISSION_REQUEST_CODE = 1024;
}
