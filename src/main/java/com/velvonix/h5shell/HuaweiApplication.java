/*
 * Registers the Application with Huawei Mobile Services when the process starts.
 */
package com.velvonix.h5shell;

import android.app.Application;

import com.huawei.hms.api.HuaweiMobileServicesUtil;

public final class HuaweiApplication extends Application {
  @Override
  public void onCreate() {
    super.onCreate();
    HuaweiMobileServicesUtil.setApplication(this);
  }
}
