// Stand-in for the ad SDK's UnifiedInterstitialADListener (com.qq.e.ads.interstitial2): the
// interstitial callbacks IADManager implements. Written from the project's callers; not the
// SDK's code.
package com.qq.e.ads.interstitial2;

import com.qq.e.comm.util.AdError;

public interface UnifiedInterstitialADListener {
    void onADReceive();

    void onNoAD(AdError error);

    void onADClosed();
}
