// Stand-in for the Huawei SDK class: the SDK loads its resources through this context; the stand-in
// has none to load.
package com.huawei.hms.utils;

import android.content.Context;

public final class ResourceLoaderUtil {
    public static void setmContext(Context context) { }
}
