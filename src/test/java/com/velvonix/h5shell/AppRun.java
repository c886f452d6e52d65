package com.velvonix.h5shell;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.huawei.hms.support.account.service.AccountAuthService;

import java.time.Duration;
import java.util.Map;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Drives the real app for the tests: MainActivity from the manifest, its dialogs' buttons, the
 * sign-in screen's result, and the game WebView with its ApkNative bridge.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppRun {
    ActivityController<MainActivity> controller;
    MainActivity activity;

    MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return activity = controller.get();
    }

    static void idle(long millis) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis)); }

    static AlertDialog alert() { return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog(); }

    static void press(AlertDialog dialog, int which) { dialog.getButton(which).performClick(); idle(0); }

    /** Agrees to the privacy policy, then hands back the sign-in screen's answer (null: cancelled). */
    void agreeAndSignIn(String account) {
        press(alert(), DialogInterface.BUTTON_POSITIVE);
        Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(signIn, account == null ? 0 : -1, account == null ? null : new Intent().putExtra("account", account));
        idle(0);
    }

    /** Launches the app, authorised on this device before (so the silent sign-in succeeds), and agrees. */
    void agreeAuthorised() {
        AccountAuthService.state(RuntimeEnvironment.getApplication()).edit().putString("account", "player").apply();
        launch(); press(alert(), DialogInterface.BUTTON_POSITIVE);
    }

    /** Then waits out the startup delay and the splash ad. */
    WebView startGame() {
        agreeAuthorised(); idle(10_000);
        return game();
    }

    FrameLayout root() { return (FrameLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0); }

    WebView game() { return find(root(), WebView.class, null); }

    MainActivity.NativeBridge bridge() { return (MainActivity.NativeBridge) shadowOf(game()).getJavascriptInterface("ApkNative"); }

    String script() { return shadowOf(game()).getLastEvaluatedJavascript(); }

    /** The first view of the type below view, with that text when text is given. */
    static <T extends View> T find(View view, Class<T> type, String text) {
        if (type.isInstance(view) && (text == null || text.equals(((TextView) view).getText().toString()))) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
