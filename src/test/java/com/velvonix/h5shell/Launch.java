package com.velvonix.h5shell;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;

import com.huawei.hms.api.HuaweiMobileServicesUtil;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** Starts the app as Android would (not a test): mvn -q test -Dtest=Launch */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test public void start() {
        Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        System.out.println("HMS application: " + HuaweiMobileServicesUtil.application);
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("H5Apk")) System.out.println("H5Apk: " + item.msg);
        Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println("Dialog on screen: " + (dialog != null && dialog.isShowing() ? shadowOf(dialog).getTitle() : "none"));
    }
}
