// Stand-in for the Huawei SDK class: rewarded-ad display events.
package com.huawei.hms.ads.reward;

public interface RewardAdStatusListener {
    void onRewardAdOpened();
    void onRewardAdFailedToShow(int error);
    void onRewardAdClosed();
    void onRewarded(Reward reward);
}
