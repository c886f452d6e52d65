// Stand-in for the Huawei SDK native ad loader: an empty ad id fails to load, any other loads.
package com.huawei.hms.ads.nativead;

import android.content.Context;

import com.huawei.hms.ads.AdListener;
import com.huawei.hms.ads.AdParam;

public final class NativeAdLoader {
    public static final class Builder {
        private final String adId;
        private NativeAd.NativeAdLoadedListener loaded;
        private AdListener listener = new AdListener();

        public Builder(Context context, String adId) { this.adId = adId; }

        public Builder setNativeAdLoadedListener(NativeAd.NativeAdLoadedListener loaded) { this.loaded = loaded; return this; }
        public Builder setAdListener(AdListener listener) { this.listener = listener; return this; }
        public NativeAdLoader build() { return new NativeAdLoader(this); }
    }

    private final Builder builder;

    private NativeAdLoader(Builder builder) { this.builder = builder; }

    /**
     * This stub calls back at once, unlike the Huawei SDK loader, which fetches the ad and answers
     * later.
     */
    public void loadAd(AdParam param) {
        if (builder.adId.isEmpty()) builder.listener.onAdFailed(1);
        else builder.loaded.onNativeAdLoaded(new NativeAd(builder.adId));
    }
}
