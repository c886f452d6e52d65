// Stand-in for the Huawei SDK class: keeps the context it is given.
package com.huawei.hms.utils;

import android.content.Context;

public final class ResourceLoaderUtil {
    private static Context context;

    public static void setmContext(Context value) { context = value; }
}
