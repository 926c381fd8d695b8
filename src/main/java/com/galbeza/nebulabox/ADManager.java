/*
 * Loads a reward-video ad through the ad SDK and shows it from the load callback; the SDK reports
 * progress by calling this object's listener methods. Every other callback only logs, and an error
 * is shown as a long toast on the activity.
 */
package com.galbeza.nebulabox;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.galbeza.nebulabox.util.DownloadConfirmHelper;
import com.qq.e.ads.rewardvideo.RewardVideoAD;
import com.qq.e.ads.rewardvideo.RewardVideoADListener;
import com.qq.e.ads.rewardvideo.ServerSideVerificationOptions;
import com.qq.e.comm.util.AdError;

import java.util.Locale;
import java.util.Map;

/**
 * Reward-video ad for the player's exit dialog: showAd loads one for the user and shows it once
 * loaded; an error is told with a toast.
 */
public class ADManager implements RewardVideoADListener {
    private static final String TAG = "ADManager";

    private Activity activity;
    private String userId;
    /**
     * Replaced on each showAd call; onADLoad shows whichever ad was created last.
     */
    private RewardVideoAD rewardVideoAD;

    public ADManager(Activity activity, String userId) {
        this.activity = activity;
        this.userId = userId;
    }

    public void showAd() {
        rewardVideoAD = new RewardVideoAD(activity, "7074963806864176", this, true);
        // The user id is attached through the SDK's server-side verification options before
        // loading starts.
        rewardVideoAD.setServerSideVerificationOptions(new ServerSideVerificationOptions.Builder().setUserId(userId).build());
        rewardVideoAD.loadAD();
    }

    @Override
    public void onADLoad() {
        // The custom download-confirm listener is attached only when the helper's flag is on, and
        // always before the ad is shown.
        if (DownloadConfirmHelper.USE_CUSTOM_DIALOG) {
            rewardVideoAD.setDownloadConfirmListener(DownloadConfirmHelper.DOWNLOAD_CONFIRM_LISTENER);
        }
        rewardVideoAD.showAD();
    }

    @Override
    public void onVideoCached() {
        Log.i(TAG, "onVideoCached");
    }

    @Override
    public void onADShow() {
        Log.i(TAG, "onADShow");
    }

    @Override
    public void onADExpose() {
        Log.i(TAG, "onADExpose");
    }

    @Override
    public void onReward(Map<String, Object> data) {
        // Logs only the transId entry of the reward data; a missing key logs null.
        Log.i(TAG, "onReward " + data.get("transId"));
    }

    @Override
    public void onADClick() {
        Log.i(TAG, "onADClick");
    }

    @Override
    public void onVideoComplete() {
        Log.i(TAG, "onVideoComplete");
    }

    @Override
    public void onADClose() {
        Log.i(TAG, "onADClose");
    }

    @Override
    public void onError(AdError adError) {
        String msg = String.format(Locale.getDefault(), "onError, error code: %d, error msg: %s",
                adError.getErrorCode(), adError.getErrorMsg());
        Log.i(TAG, msg);
        // Shown on the activity given to the constructor, with the same text as the log line.
        Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
    }
}
