// Stand-in for the Huawei SDK banner: loading shows a strip naming its ad id; an empty id loads nothing.
package com.huawei.hms.ads.banner;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.huawei.hms.ads.AdParam;
import com.huawei.hms.ads.BannerAdSize;

public final class BannerView extends FrameLayout {
    private String adId = "";

    public BannerView(Context context) { super(context); }

    public void setAdId(String adId) { this.adId = adId; }

    /**
     * This stub ignores the size, unlike the Huawei SDK banner, which takes its ad dimensions from
     * it.
     */
    public void setBannerAdSize(BannerAdSize size) { }

    public void loadAd(AdParam param) {
        removeAllViews();
        if (adId.isEmpty()) return;
        TextView strip = new TextView(getContext());
        strip.setText("Ad · " + adId); strip.setGravity(Gravity.CENTER);
        strip.setBackgroundColor(0xFFFFE082); strip.setTextColor(Color.BLACK);
        addView(strip, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void destroy() { removeAllViews(); }
}
