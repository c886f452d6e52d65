// Stand-in for the Huawei SDK class: keeps the application it is given.
package com.huawei.hms.api;

import android.app.Application;

public final class HuaweiMobileServicesUtil {
    public static Application application;

    public static void setApplication(Application app) { application = app; }
}
