// Stand-in for the ad SDK's RewardVideoADListener (com.qq.e.ads.rewardvideo): the reward-video
// callbacks SettingsActivity and MainActivity implement. Written from the project's callers;
// not the SDK's code.
package com.qq.e.ads.rewardvideo;

import com.qq.e.comm.util.AdError;

import java.util.Map;

public interface RewardVideoADListener {
    void onADLoad();

    void onVideoCached();

    void onADShow();

    void onADExpose();

    void onReward(Map<String, Object> data);

    void onADClick();

    void onVideoComplete();

    void onADClose();

    void onError(AdError error);
}
