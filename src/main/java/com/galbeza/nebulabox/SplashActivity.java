/*
 * Shows a splash ad over the activity's splash layout before revealing the content underneath,
 * unless a stored ad-free flag is set. startSplashAd is the entry point: it records when the
 * attempt was made, sets up the views and asks the ad SDK to fetch. The SDK then drives the rest
 * through the listener callbacks on this class. Dismissal, zoom-out, the close button and, outside
 * the load-only panel, a final fetch failure lead to splashAdFinish, which hides the splash layout
 * rather than finishing the activity. Intent extras choose a custom skip label, the logo, zoom-out
 * support, the ad position id and a load-only mode, in which the user triggers display, refresh or
 * close from a small panel.
 */
package com.galbeza.nebulabox;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qq.e.ads.splash.SplashAD;
import com.qq.e.ads.splash.SplashADListener;
import com.qq.e.ads.splash.SplashADZoomOutListener;
import com.qq.e.comm.util.AdError;

/**
 * Acts as its own SDK listener and click listener, so every ad callback and panel button press
 * arrives here.
 */
public class SplashActivity extends DispatchBoxActivity implements SplashADZoomOutListener, View.OnClickListener {

    private SplashAD splashAD;
    private ViewGroup container;
    private TextView skipView;

    private LinearLayout loadAdOnlyView;
    private Button loadAdOnlyCloseButton;
    private Button loadAdOnlyDisplayButton;
    private Button loadAdOnlyRefreshButton;
    private TextView loadAdOnlyStatusTextView;

    /**
     * Two-step gate for next(): the first call only arms it and the second finishes. onPause
     * clears it and onResume arms it, so a dismissal that arrives while the activity is paused
     * finishes only once the activity is back in front.
     */
    public boolean canJump = false;
    private boolean loadAdOnly = false;
    /**
     * Set once the load-only panel hands the ad over for display. From then on, a final fetch
     * failure finishes the splash instead of only reporting status.
     */
    private boolean showingAd = false;

    /**
     * Lets subclasses see that the splash layout is hidden and the ad has been dropped.
     */
    protected boolean isSplashAdFinish = false;
    /**
     * Minimum time in milliseconds, counted from the latest fetch, that the splash stays up when
     * no ad can be had.
     */
    private int minSplashTimeWhenNoAD = 2000;
    private long fetchSplashADTime = 0;
    /**
     * Main-thread handler for the delayed finish after failed fetches; its callbacks are cleared
     * in onDestroy.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private boolean isZoomOut = false;
    /**
     * initSplashAdViews overwrites this from the support_zoom_out extra, which defaults to false,
     * so the initial true holds only until then.
     */
    private boolean isSupportZoomOut = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * With isAdFree stored, the splash is hidden at once and the SDK is never called. Otherwise
     * the current wall-clock time is written under lastSplashAdTime with a synchronous commit
     * before the views are set up and the fetch begins.
     */
    public void startSplashAd() {
        SharedPreferences sp = Settings.getCurrent().getSharedPref();
        boolean isAdFree = sp.getBoolean("isAdFree", false);
        if (isAdFree) {
            splashAdFinish();
            return;
        }
        sp.getLong("lastSplashAdTime", 0);

        long time = System.currentTimeMillis();
        SharedPreferences.Editor e = sp.edit();
        e.putLong("lastSplashAdTime", time);
        e.commit();
        sp.getLong("lastSplashAdTime", 0);

        initSplashAdViews();
    }

    private void initSplashAdViews() {
        Settings.getCurrent().getSharedPref();

        // Inflates the splash layout into the existing splashLayout view, so that view must
        // already be in the content view. Every lookup that follows depends on the inflated
        // children.
        View bg = getLayoutInflater().inflate(R.layout.activity_splash, (ViewGroup) findViewById(R.id.splashLayout));

        container = findViewById(R.id.splash_container);

        // The skip label is shown only on request; otherwise skipView stays null, which onADTick
        // checks for.
        boolean customSkip = getIntent().getBooleanExtra("custom_skip_btn", false);
        if (customSkip) {
            skipView = findViewById(R.id.skip_view);
            skipView.setVisibility(View.VISIBLE);
        }

        ImageView splashHolder = findViewById(R.id.splash_holder);
        boolean needLogo = getIntent().getBooleanExtra("need_logo", true);
        loadAdOnly = getIntent().getBooleanExtra("load_ad_only", false);
        isSupportZoomOut = getIntent().getBooleanExtra("support_zoom_out", false);
        loadAdOnlyView = findViewById(R.id.splash_load_ad_only);
        loadAdOnlyCloseButton = findViewById(R.id.splash_load_ad_close);
        loadAdOnlyCloseButton.setOnClickListener(this);
        loadAdOnlyDisplayButton = findViewById(R.id.splash_load_ad_display);
        loadAdOnlyDisplayButton.setOnClickListener(this);
        loadAdOnlyRefreshButton = findViewById(R.id.splash_load_ad_refresh);
        loadAdOnlyRefreshButton.setOnClickListener(this);
        loadAdOnlyStatusTextView = findViewById(R.id.splash_load_ad_status);
        // In load-only mode the display button stays disabled until onADLoaded reports a usable
        // ad.
        if (loadAdOnly) {
            loadAdOnlyView.setVisibility(View.VISIBLE);
            loadAdOnlyStatusTextView.setText(R.string.splash_loading);
            loadAdOnlyDisplayButton.setEnabled(false);
        }

        if (!needLogo) {
            findViewById(R.id.app_logo).setVisibility(View.GONE);
        }
        // A fetch delay of 0 is passed at every call site in this class.
        fetchSplashAD(this, container, getPosId(), this, 0);
    }

    /**
     * Uses the pos_id extra, and falls back to a fixed id when the extra is missing or empty.
     */
    private String getPosId() {
        String posId = getIntent().getStringExtra("pos_id");
        if (TextUtils.isEmpty(posId)) {
            posId = "YOUR_SPLASH_POS_ID";
        }
        return posId;
    }

    /**
     * An empty result array counts as all granted, since the loop never finds a denial.
     */
    private boolean hasAllPermissionsGranted(int[] grantResults) {
        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The fetch runs on either branch, whatever the request code or grant results.
        if (requestCode == 1024 && hasAllPermissionsGranted(grantResults)) {
            fetchSplashAD(this, container, getPosId(), this, 0);
        } else {
            fetchSplashAD(this, container, getPosId(), this, 0);
        }
    }

    /**
     * 拉取开屏广告
     *
     * @param activity      展示广告的activity
     * @param adContainer   展示广告的大容器
     * @param posId         广告位ID
     * @param adListener    广告状态监听器
     * @param fetchDelay    拉取广告的超时时长
     */
    private void fetchSplashAD(Activity activity, ViewGroup adContainer, String posId, SplashADListener adListener, int fetchDelay) {
        // Stamps the start of the fetch for the minimum-display calculation in onNoAD; each retry
        // restamps it.
        fetchSplashADTime = System.currentTimeMillis();
        // Every fetch, retries included, creates a new SplashAD that replaces the previous one.
        splashAD = new SplashAD(activity, posId, adListener, fetchDelay);
        // Load-only mode fetches without showing anything; display waits for the panel's display
        // button, which calls showAd.
        if (loadAdOnly) {
            splashAD.fetchAdOnly();
        } else {
            splashAD.fetchAndShowIn(adContainer);
        }
    }

    @Override
    public void onADPresent() {
        Log.i("AD_DEMO", "SplashADPresent");
    }

    @Override
    public void onADClicked() {
    }

    @Override
    public void onADTick(long millisUntilFinished) {
        Log.i("AD_DEMO", "SplashADTick " + millisUntilFinished + "ms");
        // Rounds the remaining time to whole seconds, so 2600 ms shows 3 and 2400 ms shows 2.
        if (skipView != null) {
            skipView.setText(String.format("点击跳过 %d", Math.round(millisUntilFinished / 1000f)));
        }
    }

    @Override
    public void onADExposure() {
        Log.i("AD_DEMO", "SplashADExposure");
    }

    @Override
    public void onADLoaded(long expireTimestamp) {
        Log.i("AD_DEMO", "SplashADFetch expireTimestamp: " + expireTimestamp + ", eCPMLevel = " + splashAD.getECPMLevel());
        if (loadAdOnly) {
            loadAdOnlyDisplayButton.setEnabled(true);
            // The expiry is measured against SystemClock.elapsedRealtime in milliseconds and then
            // turned into whole seconds. For example, 1850 seconds left shows 30 minutes (1850 /
            // 60) and 50 seconds (1850 - 60 * 30).
            long duration = (expireTimestamp - SystemClock.elapsedRealtime()) / 1000;
            loadAdOnlyStatusTextView.setText("加载成功,广告将在:" + duration / 60 + "分" + (duration - 60 * (duration / 60)) + "秒后过期，请在此之前展示(showAd)");
        }
    }

    @Override
    public void onADDismissed() {
        Log.i("AD_DEMO", "SplashADDismissed");
        // Goes through next() so that a dismissal received while paused waits for onResume.
        next();
    }

    @Override
    public void onNoAD(AdError error) {
        // The count is never cleared. Counts 1 and 2 refetch at once, and from count 3 on the
        // error is reported or the splash ends.
        fetchErrorCount++;
        if (fetchErrorCount <= 2) {
            fetchSplashAD(this, container, getPosId(), this, 0);
            Log.i("AD_DEMO", "LoadSplashADFail errors:" + fetchErrorCount);
        } else {
            String adErrorStatus = String.format("LoadSplashADFail, eCode=%d, errorMsg=%s", error.getErrorCode(), error.getErrorMsg());
            Log.i("AD_DEMO", adErrorStatus);

            // Before display in load-only mode, the error only goes to the status text, and the
            // panel stays up for refresh or close.
            if (loadAdOnly && !showingAd) {
                loadAdOnlyStatusTextView.setText(adErrorStatus);
            } else {
                long alreadyDelayMills = System.currentTimeMillis() - fetchSplashADTime;//已经等待的时间
                // Keeps the splash up for at least minSplashTimeWhenNoAD since the last fetch: 500
                // ms elapsed gives a 1500 ms wait, and 2500 ms elapsed gives none.
                long shouldDelayMills = alreadyDelayMills > minSplashTimeWhenNoAD ? 0 : minSplashTimeWhenNoAD - alreadyDelayMills;//应该等待的时间
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        splashAdFinish();
                    }
                }, shouldDelayMills);
            }
        }
    }

    /**
     * Ends the splash by hiding splashLayout and dropping the ad, while the activity itself stays
     * open. onKeyDown relies on this hidden state to stop intercepting keys.
     */
    protected void splashAdFinish() {
        View bg = findViewById(R.id.splashLayout);
        bg.setVisibility(View.GONE);
        isSplashAdFinish = true;
        splashAD = null;
    }

    /**
     * Finishes only on the second call since canJump was last cleared; the first call just arms
     * the gate. After a zoom-out, zero transition animations are requested.
     */
    private void next() {
        if (canJump) {
            Log.i("AD_DEMO", "zoomOut isZoomOut:" + isZoomOut);
            splashAdFinish();
            if (isZoomOut) {
                overridePendingTransition(0, 0);
            }
        } else {
            canJump = true;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        canJump = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A dismissal that came while the activity was paused left canJump true, so resuming
        // completes it here. Either way, the gate is armed afterwards.
        if (canJump) {
            next();
        }
        canJump = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops any pending delayed finish so it cannot run after the activity is destroyed.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Keys pass through normally once the splash is hidden or absent. While it shows, BACK and
        // HOME are consumed, except that BACK still works while the load-only panel is visible.
        View bg = findViewById(R.id.splashLayout);
        if (bg == null || bg.getVisibility() == View.GONE) {
            return super.onKeyDown(keyCode, event);
        } else {
            if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
                if (keyCode == KeyEvent.KEYCODE_BACK && loadAdOnlyView.getVisibility() == View.VISIBLE) {
                    return super.onKeyDown(keyCode, event);
                }
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Counts failed fetches for onNoAD's retry decision.
     */
    int fetchErrorCount = 0;

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.splash_load_ad_close:
                splashAdFinish();
                break;
            // This button is enabled only after onADLoaded.
            case R.id.splash_load_ad_display:
                loadAdOnlyView.setVisibility(View.GONE);
                showingAd = true;
                splashAD.showAd(container);
                break;
            // Reuses the existing SplashAD for a new load-only fetch and disables display until
            // the next onADLoaded.
            case R.id.splash_load_ad_refresh:
                showingAd = false;
                splashAD.fetchAdOnly();
                loadAdOnlyStatusTextView.setText(R.string.splash_loading);
                loadAdOnlyDisplayButton.setEnabled(false);
                break;
        }
    }

    /**
     * A zoom-out goes through the same next() gate as a dismissal and also marks that the exit
     * transition should be suppressed.
     */
    @Override
    public void onZoomOut() {
        isZoomOut = true;
        next();
    }

    @Override
    public boolean isSupportZoomOut() {
        return isSupportZoomOut;
    }

    @Override
    public void onZoomOutPlayFinish() {
    }
}
