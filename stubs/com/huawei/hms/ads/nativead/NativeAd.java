// Stand-in for the Huawei SDK native ad: its texts name its ad id.
package com.huawei.hms.ads.nativead;

public final class NativeAd {
    public interface NativeAdLoadedListener { void onNativeAdLoaded(NativeAd ad); }

    private final String adId;

    public NativeAd(String adId) { this.adId = adId; }

    public String getTitle() { return "Native ad " + adId; }
    public String getDescription() { return "A placeholder card for ad id " + adId + "."; }
    public String getCallToAction() { return "Open " + adId; }
    public String getAdSource() { return "HMS stand-in"; }
    public void destroy() { }
}
