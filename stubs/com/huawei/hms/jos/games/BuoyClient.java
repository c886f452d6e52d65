// Stand-in for the Huawei SDK class: only logs that the floating buoy is shown or hidden.
package com.huawei.hms.jos.games;

import android.util.Log;

public final class BuoyClient {
    public void showFloatWindow() { Log.i("HMS", "buoy shown"); }

    public void hideFloatWindow() { Log.i("HMS", "buoy hidden"); }
}
