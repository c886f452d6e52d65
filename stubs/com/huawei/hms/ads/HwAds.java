// Stand-in for the Huawei ads SDK entry point.
package com.huawei.hms.ads;

import android.content.Context;
import android.util.Log;

public final class HwAds {
    public static void init(Context context) { Log.i("HMS", "ads initialised"); }
}
