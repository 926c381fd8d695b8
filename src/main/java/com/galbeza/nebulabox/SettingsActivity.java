/*
 * Builds the settings screen: the cookie switch reads and writes the web view cookie manager
 * directly, and the frame-fit, quick-start and TCP channel choices are saved to the shared
 * preferences from Settings.getCurrent(). Buttons open the protocol, privacy and debug screens or
 * clear the web view cache. The ad section of the layout goes to the nested ADManager, which
 * checks permissions, sets up a reward-video ad with server-side verification data, and runs a
 * load, retry and show cycle from a button click through the SDK callbacks.
 * MainActivity.currentWebView is read as shared static state, so it must be set before this screen
 * opens.
 */
package com.galbeza.nebulabox;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.galbeza.nebulabox.util.DownloadConfirmHelper;
import com.qq.e.ads.rewardvideo.RewardVideoAD;
import com.qq.e.ads.rewardvideo.RewardVideoADListener;
import com.qq.e.ads.rewardvideo.ServerSideVerificationOptions;
import com.qq.e.comm.util.AdError;
import com.tencent.smtt.sdk.CookieManager;
import com.tencent.smtt.sdk.QbSdk;

import java.util.Locale;
import java.util.Map;

public class SettingsActivity extends Activity {

    private static final String TAG = "SettingsActivity";

    private ADManager adManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);


        TextView tvWebViewInfo = findViewById(R.id.tvWebViewInfo);
        // Shows the X5 label with the TBS version when the current web view reports the X5 core,
        // otherwise the system core label.
        tvWebViewInfo.setText("WebView 内核:" + (MainActivity.currentWebView.getIsX5Core() ? "X5内核 v" + QbSdk.getTbsVersion(this) : "SDK系统内核"));

        findViewById(R.id.tvServicePotocol).setOnClickListener(
                view -> startActivity(new Intent(this, ServiceProtocolActivity.class))
        );
        findViewById(R.id.tvPrivacyPolicy).setOnClickListener(
                view -> startActivity(new Intent(this, PrivacyPolicyActivity.class))
        );

        Switch disabledCookiesSwitch = findViewById(R.id.disabledCookiesSwitch);
        // The switch means "cookies disabled", so it shows the inverse of the cookie manager's
        // accept flag and writes the inverse back when toggled.
        disabledCookiesSwitch.setChecked(!CookieManager.getInstance().acceptCookie());
        disabledCookiesSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                CookieManager.getInstance().setAcceptCookie(!isChecked);
            }
        });

        // Each listener below saves with commit(), so a choice is written synchronously as soon as
        // it changes.
        SharedPreferences sp = Settings.getCurrent().getSharedPref();

        Switch switchFrameFitXY = findViewById(R.id.switchFrameFitXY);
        switchFrameFitXY.setChecked(sp.getBoolean("gameFrameFitXY", false));
        switchFrameFitXY.setOnCheckedChangeListener((compoundButton, isChecked) -> sp.edit().putBoolean("gameFrameFitXY", isChecked).commit());

        Switch quickStartSwitch = findViewById(R.id.quickStartSwitch);
        quickStartSwitch.setChecked(sp.getBoolean("isQuickStart", false));
        quickStartSwitch.setOnCheckedChangeListener((compoundButton, isChecked) -> sp.edit().putBoolean("isQuickStart", isChecked).commit());

        Spinner spinnerTcpChannels = findViewById(R.id.spinerTcpChannels);
        // Maps the stored channel count to a spinner index by dividing by ten and subtracting one:
        // the default 10 gives index 0, and a stored 30 gives index 2.
        spinnerTcpChannels.setSelection(sp.getInt("tcpChannels", 10)/10-1);
        spinnerTcpChannels.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
                String val = (String)adapterView.getItemAtPosition(pos);
                SharedPreferences.Editor editor = sp.edit();
                // The selected item's text is parsed as an integer and stored, so every spinner
                // entry must be numeric or parseInt throws.
                editor.putInt("tcpChannels", Integer.parseInt(val));
                editor.commit();
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        findViewById(R.id.btnDebugTbs).setOnClickListener(view -> {
            startActivity(new Intent(this, X5DebugActivity.class));
        });

        findViewById(R.id.btnClearWebViewCache).setOnClickListener(view -> {
            MainActivity.currentWebView.clearCache(true);
        });

        // A missing "userId" extra gives null, and ADManager.init() then hides the ad controls.
        String userId = getIntent().getStringExtra("userId");

        // The content view must already be set, because init() looks up the ad views on this
        // activity.
        adManager = new ADManager(this, userId);
        adManager.init();
    }

    /**
     * Receives the reward-video ad events and also controls the ad views of the settings layout.
     */
    public static class ADManager implements RewardVideoADListener {

        private Activity activity;

        private String userId;
        /**
         * Counts failed loads since the last tap; showAd() resets it and onError() compares it
         * with the limit of three.
         */
        private int adGetRetries = 0;

        RewardVideoAD rewardVideoAD;
        /**
         * Set when either permission is missing; it changes the verification custom data and the
         * reward amount shown in onReward().
         */
        boolean lackedPermission = false;

        public ADManager(Activity activity, String userId) {
            this.activity = activity;
            this.userId = userId;
        }

        public void init() {

            // Both phone-state and coarse-location permissions must be granted before the warning
            // and the authorize button are hidden and the 30-coin label is shown.
            if (activity.checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
                    == PackageManager.PERMISSION_GRANTED
                    && activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                // 无需申请权限，已获取该权限
                activity.findViewById(R.id.tvWarnOfPermissionForAd).setVisibility(View.GONE);
                activity.findViewById(R.id.btnGoAuthorized).setVisibility(View.GONE);
                Button btn = activity.findViewById(R.id.btnStartADActivity);
                btn.setText("看广告 +30 金币 ");
            } else {

                lackedPermission = true;
                // Opens this app's system details page, where the user can grant the permissions
                // by hand.
                activity.findViewById(R.id.btnGoAuthorized).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Toast.makeText(activity, "请点击\"权限\"，打开所需要的权限。", Toast.LENGTH_LONG).show();
                        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.parse("package:" + activity.getPackageName()));
                        activity.startActivity(intent);
                    }
                });
            }

            // Created whatever the permission and user-id outcome, with this manager registered as
            // the listener for the ad events.
            rewardVideoAD = new RewardVideoAD(activity, getPosID(), this, true);
            // Custom data is "lack permission" or the empty string, and it is sent with the user
            // id so the ad server can attribute the reward.
            ServerSideVerificationOptions options=new ServerSideVerificationOptions.Builder().setCustomData(lackedPermission?"lack permission":"").setUserId(userId).build();
            rewardVideoAD.setServerSideVerificationOptions(options);
            // With no user id every ad control is hidden, so showAd() cannot be reached from this
            // screen.
            if (userId == null) {
                activity.findViewById(R.id.btnStartADActivity).setVisibility(View.GONE);
                activity.findViewById(R.id.btnGoAuthorized).setVisibility(View.GONE);
                activity.findViewById(R.id.tvWarnOfPermissionForAd).setVisibility(View.GONE);
            } else {
                activity.findViewById(R.id.btnStartADActivity).setOnClickListener(view -> {
                    showAd();
                });
            }
        }

        private void showAd() {
            // The button stays disabled while loading and retrying, which blocks a second load
            // until onADLoad() or the retry limit in onError() enables it again.
            activity.findViewById(R.id.btnStartADActivity).setEnabled(false);
            adGetRetries = 0;
            rewardVideoAD.loadAD();
        }

        /**
         * 广告加载成功，可在此回调后进行广告展示
         **/
        @Override
        public void onADLoad() {
            // reward ad type: 0 = video, 1 = page
            if (rewardVideoAD.getRewardAdType() == 0) {
                Log.d(TAG, "eCPMLevel = " + rewardVideoAD.getECPMLevel() + " ,video duration = " + rewardVideoAD.getVideoDuration());
            } else if (rewardVideoAD.getRewardAdType() == 1) {
                Log.d(TAG, "eCPMLevel = " + rewardVideoAD.getECPMLevel());
            }
            // The custom download-confirm listener is attached only after a successful load and
            // only when the helper's flag is on.
            if (DownloadConfirmHelper.USE_CUSTOM_DIALOG) {
                rewardVideoAD.setDownloadConfirmListener(DownloadConfirmHelper.DOWNLOAD_CONFIRM_LISTENER);
            }
            activity.findViewById(R.id.btnStartADActivity).setEnabled(true);
            // Shows the ad as soon as it loads rather than waiting for onVideoCached(), which only
            // logs.
            rewardVideoAD.showAD();
        }

        /**
         * 视频素材下载完成
         **/
        @Override
        public void onVideoCached() {
            Log.i(TAG, "onVideoCached");
        }

        /**
         * 激励视频广告页面展示
         **/
        @Override
        public void onADShow() {
            Log.i(TAG, "onADShow");
        }

        @Override
        public void onADExpose() {
            Log.i(TAG, "onADExpose");
        }

        /**
         * 激励视频触发激励
         **/
        @Override
        public void onReward(Map<String,Object> data) {
            Log.i(TAG,"onReward "+data.get("transId"));
            // The amount follows lackedPermission as set in init(): 20 coins when a permission was
            // missing, 30 otherwise. The toast only shows a message and changes no balance here.
            if (lackedPermission) {
                Toast.makeText(activity, "恭喜您获得20个金币", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(activity, "恭喜您获得30个金币", Toast.LENGTH_LONG).show();
            }
        }

        /**
         * 激励视频广告被点击
         **/
        @Override
        public void onADClick() {
            Log.i(TAG, "onADClick");
        }

        /**
         * 激励视频播放完毕
         **/
        @Override
        public void onVideoComplete() {
            Log.i(TAG, "onVideoComplete");
        }

        /**
         * 激励视频广告被关闭
         **/
        @Override
        public void onADClose() {
            Log.i(TAG, "onADClose");
        }

        /**
         * 广告流程出错
         **/
        @Override
        public void onError(AdError adError) {
            String msg = String.format(Locale.getDefault(), "onError, error code: %d, error msg: %s",
                    adError.getErrorCode(), adError.getErrorMsg());
            Log.i(TAG, "onError, adError=" + msg);
            // Trace: a tap sets the counter to 0; errors one to three each reload, and the fourth
            // makes it 4, which passes the check. So one tap makes at most four load attempts
            // before the button comes back with the error text.
            adGetRetries++;
            if (adGetRetries>3) {
                activity.findViewById(R.id.btnStartADActivity).setEnabled(true);
                Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
            } else {
                rewardVideoAD.loadAD();
            }
        }

        /**
         * Returns the fixed placement id given to the RewardVideoAD constructor in init().
         */
        private String getPosID() {
            return "7074963806864176";
        }
    }
}
