// Stand-in for the Huawei SDK class: ad events, here only the load failure.
package com.huawei.hms.ads;

public class AdListener {
    public void onAdFailed(int code) { }
}
