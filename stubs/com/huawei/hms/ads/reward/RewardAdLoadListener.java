// Stand-in for the Huawei SDK class: rewarded-ad load events.
package com.huawei.hms.ads.reward;

public interface RewardAdLoadListener {
    void onRewardedLoaded();
    void onRewardAdFailedToLoad(int error);
}
