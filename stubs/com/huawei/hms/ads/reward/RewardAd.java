// Stand-in for the Huawei SDK rewarded ad: an empty ad id fails to load; the ad is a dialog whose
// buttons watch it to the end (reward, then close) or close it early.
package com.huawei.hms.ads.reward;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

import com.huawei.hms.ads.AdParam;

public final class RewardAd {
    private final String adId;
    private AlertDialog dialog;

    public RewardAd(Context context, String adId) { this.adId = adId; }

    public void loadAd(AdParam param, RewardAdLoadListener listener) {
        if (adId.isEmpty()) listener.onRewardAdFailedToLoad(1); else listener.onRewardedLoaded();
    }

    public void show(Activity activity, RewardAdStatusListener listener) {
        dialog = new AlertDialog.Builder(activity).setTitle("Rewarded ad").setMessage("Ad " + adId).setCancelable(false)
                .setPositiveButton("Watch to the end", (d, w) -> { listener.onRewarded(new Reward()); listener.onRewardAdClosed(); })
                .setNegativeButton("Close", (d, w) -> listener.onRewardAdClosed()).show();
        listener.onRewardAdOpened();
    }

    public void destroy() {
        if (dialog != null) dialog.dismiss();
        dialog = null;
    }
}
