/*
 * Wraps a web page of browser console games in a full-screen WebView and turns a chosen game into
 * a bare player page. Every page load goes through the WebViewClient. It resets the player flags,
 * injects a poller that presses the page's start control, and blocks the embed and loader requests
 * until the user taps the start bar. That tap runs startGameDirectPlayer, which sets
 * isGameDirectPlayer, rewrites the document and lets the blocked requests through. Page script
 * calls back through the "shellapi" and "blobConvert" interfaces, and file chooser requests are
 * answered in onActivityResult through the stored callback.
 */
package com.galbeza.nebulabox;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.DownloadListener;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

public class EmulatorGamesActivity extends Activity {

    private WebView mWebView;
    /**
     * Start page, replaced in onCreate by the "url" intent extra when that extra is present.
     */
    private String mHomeUrl = "https://emulatorgames.online/games#console";
    /**
     * Pending file chooser callback, held from onShowFileChooser until onActivityResult answers it
     * and sets it back to null.
     */
    private ValueCallback<Uri[]> uploadMessageAboveL;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * When true, a page file input opens ArchivesManagementActivity in read mode instead of the
     * system document picker.
     */
    private boolean useInternalArchive = true;
    /**
     * Set once the start bar is tapped so a pull gesture cannot reload the page under a running
     * game; each new page start clears it.
     */
    private boolean disablePullDownRefresh = false;
    /**
     * While false, embed and loader requests are answered empty and the auto-start poller is
     * injected; startGameDirectPlayer sets it so those same requests load normally.
     */
    private boolean isGameDirectPlayer = false;
    private Handler handler = new Handler();
    /**
     * When non-null, each of these four values becomes an EmulatorJS global in the rewritten page;
     * eJS_gameName and eJS_game also serve as save-file name fallbacks.
     */
    private String eJS_bios = null;
    private String eJS_game = null;
    private String eJS_oldCores = null;
    private String eJS_gameName = null;
    /**
     * Raw script appended as-is to the direct player page, just before the loader script is added.
     */
    private String injectionOtherCode = null;
    private IADManager iad;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_emulator_games);

        iad = new IADManager(this);

        // The WebView is built in code and added to the container, so the layout holds only the
        // container.
        mWebView = new com.tencent.smtt.sdk.WebView(this);
        ((ViewGroup)findViewById(R.id.webViewContainer)).addView(mWebView);

        // Takes the first child of the content root as the refresh layout, so the layout's root
        // view must be a SwipeRefreshLayout or this cast fails.
        swipeRefreshLayout = (SwipeRefreshLayout) ((ViewGroup)findViewById(android.R.id.content)).getChildAt(0);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if(mWebView != null) mWebView.reload();
                // The spinner is stopped at once, because reload progress is not tracked.
                swipeRefreshLayout.setRefreshing(false);
            }
        });
        
        WebSettings settings = mWebView.getSettings();
        // Page scripts and every injected javascript: URL need JavaScript; DOM storage and
        // database access are enabled for page scripts that use them.
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setSupportZoom(true);
        settings.setDatabaseEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setDomStorageEnabled(true);

        // Clients and the download listener are attached before loadUrl so that the first load
        // already passes through them.
        initWebViewClient();
        initWebChromeClient();
        initWebViewDownloadListener();

        // The injected scripts call these names ("shellapi", "blobConvert") directly, so renaming
        // either one breaks those calls.
        mWebView.addJavascriptInterface(new EmuGameJsInterface(EmulatorGamesActivity.this), "shellapi");

        mWebView.addJavascriptInterface(new DownloadBlobFileJSInterface(EmulatorGamesActivity.this), "blobConvert");

        Intent intent = getIntent();

        String url = intent.getStringExtra("url");
        if(url != null) mHomeUrl = url;

        mWebView.loadUrl(mHomeUrl);

        findViewById(R.id.fabGalbeZa).setOnClickListener(v -> {
            finish();
        });

        // Loading is stopped first, and the page rewrite runs 30 ms later on the WebView's queue.
        // The bar is hidden and pull-to-refresh is locked off so a swipe cannot reload the player.
        findViewById(R.id.startGameBar).setOnClickListener(v -> {
            mWebView.stopLoading();
            mWebView.postDelayed(() -> {
                startGameDirectPlayer();
            }, 30);
            v.setVisibility(View.GONE);
            disablePullDownRefresh = true;
            swipeRefreshLayout.setEnabled(!disablePullDownRefresh);
        });

        // Pull-to-refresh is allowed only at scroll position 0, so a downward drag inside a
        // scrolled page scrolls it instead. Even at the top, the lock flag still applies.
        mWebView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
            @Override
            public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                if(mWebView.getView().getScrollY() == 0) {
                    swipeRefreshLayout.setEnabled(!disablePullDownRefresh);
                } else {
                    swipeRefreshLayout.setEnabled(false);
                }
            }
        });
        
        goFullScreen();

        // When the system bars come back, for example after an edge swipe, immersive mode is
        // reapplied 2 seconds later.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                handler.postDelayed(() -> {
                    goFullScreen();
                }, 2000);
            }
        });
    }

    /**
     * May be reached off the UI thread from page script, so the ad call is posted to the UI
     * thread.
     */
    public void showIAD(String posId) {
        runOnUiThread(() -> iad.showIAD(posId));
    }

    private void goFullScreen() {
        // Hides the status and navigation bars and lays content out beneath them; with IMMERSIVE
        // the bars stay hidden until the user swipes them in.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE
        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION 
        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebViewDownloadListener() {
        mWebView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // Only blob: URLs are handled, because their data exists only inside the page. Any
                // other download is ignored.
                if(url.startsWith("blob:")) {
                    String filename = "";
                    // The name is read from the header. For example,
                    // "attachment;filename=mario.state;x=1" yields "mario.state": the start skips
                    // the 10 characters of ";filename=" and the end is the next ";" or the end of
                    // the string.
                    int tagIndex = contentDisposition.indexOf(";filename=");
                    if(tagIndex != -1) {
                        int endIndex = contentDisposition.indexOf(";", tagIndex + 10);
                        filename = contentDisposition.substring(tagIndex + 10, endIndex == -1 ? contentDisposition.length() : endIndex);
                    } else {
                        // With no header name, the name is taken from the current page URL after
                        // the last "=", or failing that "&", "?", "#" or "/".
                        String currentUrl = mWebView.getUrl();
                        int fnameindex = -1;
                        if(fnameindex == -1) fnameindex = currentUrl.lastIndexOf("=");
                        if(fnameindex == -1) fnameindex = currentUrl.lastIndexOf("&");
                        if(fnameindex == -1) fnameindex = currentUrl.lastIndexOf("?");
                        if(fnameindex == -1) fnameindex = currentUrl.lastIndexOf("#");
                        if(fnameindex == -1) fnameindex = currentUrl.lastIndexOf("/");
                        if(fnameindex != -1) {
                            // Backslashes become dashes, the last extension is dropped and
                            // ".state" is added. For example, "...?game=mario.nes" gives
                            // "mario.nes", then "mario", then "mario.state".
                            filename = currentUrl.substring(fnameindex + 1).replaceAll("\\\\","-");
                            fnameindex = filename.lastIndexOf(".");
                            if(fnameindex != -1) filename = filename.substring(0, fnameindex);
                            filename += ".state";
                        } else {
                            // Last fallback is the configured game name, else the game URL;
                            // ".state" is added only when the name has no dot.
                            filename = eJS_gameName != null ? eJS_gameName : eJS_game;
                            if(!filename.contains(".")) {
                                filename += ".state";
                            }
                        }
                    }

                    // The helper returns script that the page runs as a javascript: URL, because
                    // only page script can read the blob's contents.
                    String jsCode = DownloadBlobFileJSInterface.getBase64StringFromBlobUrl(url, filename);
                    mWebView.loadUrl(jsCode);
                }
            }
        });
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebViewClient() {
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(com.tencent.smtt.sdk.WebView webView, String url, Bitmap bitmap) {
                // Each new page starts outside player mode, so the close button shows and refresh
                // follows the cleared flag.
                disablePullDownRefresh = false;
                isGameDirectPlayer = false;
                findViewById(R.id.fabGalbeZa).setVisibility(View.VISIBLE);
                runOnUiThread( () -> {
                    swipeRefreshLayout.setEnabled(!disablePullDownRefresh);
                    findViewById(R.id.startGameBar).setVisibility(View.GONE);
                    
                });
                // After 500 ms, unless the player has already started, a poller runs every 50 ms.
                // When it finds ".start-game", it clicks it, shrinks #gameFrame to 100px, asks the
                // native side to show the start bar and stops polling.
                handler.postDelayed(() -> {
                    if(!isGameDirectPlayer) {
                        webView.loadUrl("javascript:" +
                                "var checkAndStartTimer = 0;" +
                                "function checkAndStart() {" +
                                "if(document.querySelector('.start-game') != null) {" +
                                "document.querySelector('.start-game').click();" +
                                "document.querySelector('#gameFrame').height = '100px';" +
                                "shellapi.showStartGame();" +
                                "if(checkAndStartTimer != 0) clearInterval(checkAndStartTimer);" +
                                "}};" +
                                "checkAndStartTimer = setInterval(checkAndStart, 50);");
                    }
                }, 500);
            }


            @Override
            public boolean shouldOverrideUrlLoading(com.tencent.smtt.sdk.WebView webView, WebResourceRequest webResourceRequest) {
                return super.shouldOverrideUrlLoading(webView, webResourceRequest);
            }
        
            @SuppressLint("NewApi")
            @Override
            public WebResourceResponse shouldInterceptRequest(com.tencent.smtt.sdk.WebView webView, WebResourceRequest request) {
                // This callback may run off the UI thread, which is why showStartGame posts its
                // view change.
                String url = request.getUrl().toString();

                // The ad page gets an empty body instead of a network fetch.
                if(isAdDomain(url)) return createEmptyResource();

                // Requests to this host fall through to default loading unchanged.
                if(url.contains("www.streamhost.example")) {

                } else if((url.startsWith("https://www.retrogames.cc/embed/") || url.startsWith("//www.retrogames.cc/embed/") || url.startsWith("https://www.emulatorjs.com/loader.js"))) {
                    if(!isGameDirectPlayer) {
                        showStartGame();
                        return createEmptyResource();
                    }
                }
                return super.shouldInterceptRequest(webView, request);
            }

            private WebResourceResponse createEmptyResource() {
                // Zero-byte text/plain body, so the request completes without content.
                return new WebResourceResponse("text/plain", "utf-8", new ByteArrayInputStream("".getBytes(StandardCharsets.UTF_8)));
            }
            
            // Matches one URL prefix only; any other URL returns false.
            boolean isAdDomain(String url) {
                if(url.startsWith("https://www.emulatorjs.com/ad.html")) return true;
                return false;
            }
    
            @Override
            public void onPageFinished(com.tencent.smtt.sdk.WebView webView, String url) {

            }

            @Override
            public void onReceivedError(com.tencent.smtt.sdk.WebView webView, int errorCode, String description, String failingUrl) {

            }
        });
    }

    /**
     * Called from the request interceptor and from page script, so the view change is posted to
     * the UI thread.
     */
    public void showStartGame() {
        runOnUiThread(() -> {
            findViewById(R.id.startGameBar).setVisibility(View.VISIBLE);
        });
    }

    private void initWebChromeClient() {
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(com.tencent.smtt.sdk.WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // Returning true means the app handles the chooser, so the stored callback must be
                // answered later in onActivityResult.
                uploadMessageAboveL = filePathCallback;


                if(!useInternalArchive) {
                    // Single selection through the system picker. Request code 2222 ties the
                    // result back to this chooser.
                    Intent i = fileChooserParams.createIntent();
                    i.addCategory(Intent.CATEGORY_OPENABLE);
                    i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE,false);
                    startActivityForResult(Intent.createChooser(i,"文件选择"), 2222);
                } else {
                    Intent i = new Intent(EmulatorGamesActivity.this, ArchivesManagementActivity.class);
                    i.putExtra("mode","read");
                    startActivityForResult(i, 2222);
                }

                return true;
            }

            @Override
            public void onProgressChanged(com.tencent.smtt.sdk.WebView webView, int newProgress) {

            }
        });
    }


    /**
     * The page rewrite is chosen by the current URL: one embed host keeps its game iframe; any
     * other host gets a fresh EmulatorJS container.
     */
    private void startGameDirectPlayer() {
        isGameDirectPlayer = true;
        findViewById(R.id.fabGalbeZa).setVisibility(View.GONE);
        if(mWebView.getUrl().startsWith("https://www.retrogames.cc")) {
            String replacetotxt = "";
            replacetotxt += "<!DOCTYPE><style>html,body{padding:0;margin:0;}</style>";
            // The \" sequences produce backslash-quote in the string, so the markup can sit inside
            // the JavaScript double-quoted literal below.
            replacetotxt += "<meta http-equiv=\\\"Content-Type\\\" content=\\\"text/html;charset=utf-8\\\"/><meta name = viewport content = \\\"width = device-width, initial-scale = 1\\\">";
            replacetotxt += "<iframe id=\\\"game-area\\\" style=\\\"overflow:hidden;position:fixed;\\\" src=\\\"\\\" width=\\\"100%\\\" height=\\\"100%\\\" frameborder=\\\"no\\\" allowfullscreen=\\\"true\\\" scrolling=\\\"no\\\"></iframe>";

            // Reads the existing fullscreen iframe's source before the page is replaced, then
            // points a window-sized iframe at it. If that frame's document is reachable, the
            // script polls every 200 ms for the emulator's start button and shows an ad on its
            // first pointer press.
            String gameCode = "javascript:(function() { var " +
                    "ifr = document.querySelector(\"iframe[allowfullscreen=true]\");" +
                    "var gamesrc = ifr.src;" +
                    "document.getElementsByTagName('html')[0].innerHTML=\""+replacetotxt+"\";" +
                    "document.getElementById('game-area').style.height=window.innerHeight+'px';" +
                    "document.getElementById('game-area').src=gamesrc;" +
                    "var gameFrameDoc =" +
                    "document.getElementById('game-area').contentDocument;" +
                    "if(gameFrameDoc != null) {" +
                    "console.log('game-area contentDocument not is null');" +
                    "var startBtnListenerTimer = 0;" +
                    "startBtnListenerTimer = setInterval(function() {" +
                    "var gameFrameDoc =" +
                    "document.getElementById('game-area').contentDocument;" +
                    "var btn = gameFrameDoc.querySelector('.ejs--73f9b4e94a7a1fe74e11107d5ab2ef');" +
                    "if(btn != null) {" +
                    "clearInterval(startBtnListenerTimer);" +
                    "btn.addEventListener('pointerdown', function() {" +
                    "shellapi.showIAD('YOUR_AD_POS_ID');" +
                    "});" +
                    "}}, 200);" +
                    "} else {" +
                    "console.log('game-area contentDocument is null');" +
                    "};";
            // Keeps the iframe as tall as the window after any resize.
            gameCode += "window.onresize=function(){document.getElementById('game-area').style.height=window.innerHeight+'px';}; ";
            gameCode += "})();";
            mWebView.loadUrl(gameCode);
        } else {
            String replacetotxt = "";
            // Other iframes are hidden by CSS; the black container and #emu div receive the
            // emulator.
            replacetotxt += "<!DOCTYPE><style>html,body{padding:0;margin:0;}\r\niframe{display:none}</style>";
            replacetotxt += "<meta http-equiv=\\\"Content-Type\\\" content=\\\"text/html;charset=utf-8\\\"/><meta name = viewport content = \\\"width = device-width, initial-scale = 1\\\">";
            replacetotxt += "<div id=\\\"game-area\\\" style=\\\"background:black;width:100%;height:100%;max-width:100%\\\">";
            replacetotxt += "<div id=\\\"emu\\\"></div>";
            replacetotxt += "</div>";

            // EJS_player tells the loader which element to mount into.
            String gameCode = "javascript:(function() { document.getElementsByTagName('html')[0].innerHTML=\""+replacetotxt+"\";" +
                    "document.getElementById('game-area').style.height=window.innerHeight+'px';"+
                    "EJS_player=\"#emu\";";
            if(eJS_game != null) {
                // Values go unescaped into double-quoted script literals, so they must not contain
                // a double quote or backslash.
                gameCode += "EJS_gameUrl=\""+eJS_game+"\";";
            }
            if(eJS_gameName != null) {
                gameCode += "EJS_gameName=\""+eJS_gameName+"\";";
            }
            gameCode += "window.onresize=function(){document.getElementById('game-area').style.height=window.innerHeight+'px';}; ";
            if(eJS_bios != null) {
                gameCode += "EJS_biosUrl=\""+eJS_bios+"\";";
            }
            if(eJS_oldCores != null){
                // Inserted as a bare expression, for example true, and set under both names.
                gameCode += "EJS_oldCore=" + eJS_oldCores + ";";
                gameCode += "EJS_oldCores=" + eJS_oldCores + ";";
            }
            gameCode += "var startBtnListenerTimer = 0;" +
            "startBtnListenerTimer = setInterval(function() {" +
            "var btn = document.querySelector('.ejs--73f9b4e94a7a1fe74e11107d5ab2ef');" +
            "if(btn != null) {" +
            "clearInterval(startBtnListenerTimer);" +
            "btn.addEventListener('pointerdown', function() {" +
            "shellapi.showIAD('YOUR_AD_POS_ID');" +
            "});" +
            "}}, 200);";
            // hide the emulator's single-link overlay divs
            gameCode += "setInterval(function() {" +
            "   var elements = document.getElementsByTagName('div');" +
            "    for(let i = 0; i<elements.length; i++) {" +
            "           if(elements[i].className.indexOf('ejs-') != -1" +
            "            && elements[i].id.indexOf('ejs-') != -1" +
            "            && elements[i].children.length == 1" +
            "            && elements[i].children[0].nodeName=='A') {" +
            "               elements[i].style.display='none'; }" +
            "    }}, 500);";
            // Added before the loader so that any globals it sets exist when the loader runs.
            if(injectionOtherCode != null) {
                gameCode += injectionOtherCode +";";
            }
            // The loader is appended last so that it reads every EJS_ global set above. The
            // request passes the interceptor only because isGameDirectPlayer was set at the start
            // of this method.
            gameCode += "const script = document.createElement('script');" +
            "script.setAttribute('src','https://www.emulatorjs.com/loader.js');" +
            "document.body.appendChild(script);";
            gameCode += "})()";
            mWebView.loadUrl(gameCode);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only code 2222 feeds the chooser; a result for any other request cancels a pending
        // chooser with null.
        if(requestCode == 2222) {
            if(null == uploadMessageAboveL) return;
            Uri result = (data == null || resultCode != Activity.RESULT_OK ? null : data.getData());
            if(uploadMessageAboveL != null) {
                onActivityResultAboveL(requestCode, resultCode, data);
            }
        } else if(uploadMessageAboveL != null) {
            uploadMessageAboveL.onReceiveValue(null);
            uploadMessageAboveL = null;
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void onActivityResultAboveL(int requestCode, int resultCode, Intent intent) {
        // Clip data items fill the array first, and a data URI, when present, replaces them with a
        // single entry. A cancel or missing intent leaves null, which reports no selection to the
        // page.
        if(requestCode != 2222 || uploadMessageAboveL == null) return;

        Uri[] results = null;

        if (resultCode == Activity.RESULT_OK) {
            if (intent != null) {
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
        }

        // The callback is answered exactly once and then cleared, so a later result cannot reuse
        // it.
        uploadMessageAboveL.onReceiveValue(results);
        uploadMessageAboveL = null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies the refresh lock after a configuration change.
        swipeRefreshLayout.setEnabled(!disablePullDownRefresh);
    }
    
    @Override
    public void onBackPressed() {
        // Back moves through web history first and leaves the activity only when there is no
        // history.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
