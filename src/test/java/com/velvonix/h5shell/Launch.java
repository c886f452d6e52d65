/*
 * Prints what a fresh start shows after one second, rather than asserting it: the Application the
 * HMS utility holds, the root's background colour, the splash drawable's size, every H5Apk log
 * line, and the title of the newest dialog when one is showing. It is written as a JUnit test only
 * so Robolectric can build the activity, and it is run on its own.
 */
package com.velvonix.h5shell;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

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
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        System.out.println("HMS application: " + HuaweiMobileServicesUtil.application);
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // Assumes the splash ImageView is the root's first child; otherwise the cast throws.
        Drawable splash = ((ImageView) root.getChildAt(0)).getDrawable();
        System.out.println("Launch screen: background #" + Integer.toHexString(((ColorDrawable) root.getBackground()).getColor()) + ", splash " + splash.getIntrinsicWidth() + "x" + splash.getIntrinsicHeight());
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("H5Apk")) System.out.println("H5Apk: " + item.msg);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // When no dialog has been created, getLatestDialog gives null and "none" is printed.
        System.out.println("Dialog on screen: " + (dialog != null && dialog.isShowing() ? shadowOf(dialog).getTitle() : "none"));
    }
}
