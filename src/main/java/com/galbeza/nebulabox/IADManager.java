package com.galbeza.nebulabox;

import android.app.Activity;
import android.util.Log;

import com.qq.e.ads.interstitial2.UnifiedInterstitialAD;
import com.qq.e.ads.interstitial2.UnifiedInterstitialADListener;
import com.qq.e.comm.util.AdError;

/**
 * Interstitial ads: showIAD loads one for a placement and shows it once received. The callers
 * take no error back, so a failed load is only logged.
 */
public class IADManager implements UnifiedInterstitialADListener {
    private static final String TAG = "IADManager";

    private Activity activity;
    private UnifiedInterstitialAD iad;

    public IADManager(Activity activity) {
        this.activity = activity;
    }

    public void showIAD(String posId) {
        Destroy();
        iad = new UnifiedInterstitialAD(activity, posId, this);
        iad.loadAD();
    }

    public void Destroy() {
        if (iad != null) {
            iad.destroy();
            iad = null;
        }
    }

    @Override
    public void onADReceive() {
        if (iad != null) {
            iad.show();
        }
    }

    @Override
    public void onNoAD(AdError error) {
        Log.i(TAG, "onNoAD, error code: " + error.getErrorCode() + ", error msg: " + error.getErrorMsg());
    }

    @Override
    public void onADClosed() {
        Log.i(TAG, "onADClosed");
    }
}
