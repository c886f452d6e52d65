// Stand-in for the Huawei SDK class: splash-ad display events.
package com.huawei.hms.ads.splash;

public interface SplashAdDisplayListener {
    void onAdClick();
    void onAdShowed();
}
