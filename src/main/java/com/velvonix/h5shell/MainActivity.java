/*
 * Runs the game in a full-screen WebView that opens only after privacy consent. onCreate loads
 * shell-config.json into profile, shows a splash, and asks for consent if the stored accepted
 * version differs from privacyVersion. Accepting, or a later onResume, calls scheduleGame, which
 * waits startupDurationMs, then goes through ads.awaitGameReady and an optional startup ad before
 * startGame replaces the splash with the game view. The flags starting, startupInProgress and
 * startupComplete stop that chain from running twice and let it restart after a pause. Game
 * scripts call native code through NativeBridge, and native code calls back through window.ApkAds
 * and window.ApkLifecycle.
 */
package com.velvonix.h5shell;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.huawei.hms.ads.AdParam;
import com.huawei.hms.ads.BannerAdSize;
import com.huawei.hms.ads.banner.BannerView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.json.JSONObject;

public final class MainActivity extends Activity {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private JSONObject profile;
    private ChannelAds ads;
    private WebView game, privacy;
    private Dialog privacyDialog;
    private BannerView banner;
    private FrameLayout root;
    /**
     * foreground is true only between onResume and onPause; starting marks a posted delayed
     * launch; startupInProgress marks a startup ad on screen; startupComplete lets a later
     * scheduleGame skip straight to startGame.
     */
    private boolean foreground, starting, startupInProgress, startupComplete;

    /**
     * If the activity went to the background or began finishing during the delay, this only clears
     * starting so the next scheduleGame can post again.
     */
    private final Runnable launch = () -> {
        if (!isFinishing() && !isDestroyed() && foreground) startStartup();
        else starting = false;
    };

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        immersive();
        // The config is required; any read or parse failure aborts creation, because later methods
        // dereference profile without null checks.
        try (InputStream stream = getAssets().open("shell-config.json")) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream(); byte[] chunk = new byte[4096]; int n;
            while ((n = stream.read(chunk)) != -1) buffer.write(chunk, 0, n);
            profile = new JSONObject(buffer.toString("UTF-8"));
        } catch (Exception e) { throw new IllegalStateException("Missing shell config", e); }
        root = new FrameLayout(this); root.setBackgroundColor(Color.BLACK); setContentView(root);
        ImageView splash = new ImageView(this); splash.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // A missing or unreadable splash image is only logged, and the black root stays visible.
        try (InputStream stream = getAssets().open(profile.optString("splashFile", "splash.jpg"))) {
            splash.setImageDrawable(Drawable.createFromStream(stream, "splash"));
        } catch (Exception e) { Log.e("H5Apk", "Splash error", e); }
        root.addView(splash, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // When consent is already stored, nothing starts here; the onResume that follows onCreate
        // schedules the game.
        if (!accepted()) consent();
    }

    private boolean accepted() {
        // Consent is tied to a version: with "1" stored and privacyVersion "2" in the config, the
        // strings differ and the dialog shows again.
        return profile.optString("privacyVersion", "1").equals(getPreferences(MODE_PRIVATE).getString("privacyAccepted", ""));
    }

    private void immersive() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
    }

    private void consent() {
        // The dialog cannot be cancelled, so one of the three buttons must be chosen; viewing the
        // policy passes true, and that viewer's dismiss listener shows this dialog again.
        new AlertDialog.Builder(this).setTitle("隐私政策")
                .setMessage("请阅读隐私政策，同意后进入游戏。").setCancelable(false)
                .setNeutralButton("查看隐私政策", (dialog, which) -> openPrivacy(true))
                .setNegativeButton("拒绝并退出", (dialog, which) -> finish())
                .setPositiveButton("同意并继续", (dialog, which) -> {
                    // The version is stored before scheduling, so accepted() already holds for the
                    // checks in NativeBridge and onBackPressed.
                    getPreferences(MODE_PRIVATE).edit().putString("privacyAccepted", profile.optString("privacyVersion", "1")).apply();
                    Log.i("H5Apk", "privacy=accepted sdk=privacy-gated");
                    scheduleGame();
                }).show();
    }

    private void ensureAds() {
        // Created at most once per activity; onDestroy clears it.
        if (ads != null) return;
        ads = new ChannelAds(this, profile.optJSONObject("sdk"), (id, result, message) -> {
            // JSONObject.quote turns id, result and message into valid JavaScript string literals
            // whatever characters they hold; results are dropped while no game view exists.
            if (game != null) game.evaluateJavascript("window.ApkAds&&window.ApkAds.onResult(" + JSONObject.quote(id) + "," + JSONObject.quote(result) + "," + JSONObject.quote(message) + ")", null);
        });
        ads.initialize();
    }

    private void startStartup() {
        // startHuaweiStartup rechecks foreground and lifecycle state itself before acting.
        ads.awaitGameReady(this::startHuaweiStartup);
    }

    private void startHuaweiStartup() {
        if (!foreground || isFinishing() || isDestroyed()) return;
        if (!profile.optBoolean("startupSplashEnabled", false)) { startGame(); return; }
        // Prevents a second startup ad; the completion callback clears this flag and sets
        // startupComplete so that later scheduling goes straight to startGame.
        if (startupInProgress) return;
        startupInProgress = true;
        ads.showStartup(root, () -> {
            startupInProgress = false; startupComplete = true; starting = false;
            // The game == null check keeps a second game WebView from being created.
            if (!isFinishing() && !isDestroyed() && foreground && game == null) startGame();
        });
    }


    private void openPrivacy(boolean blockingConsent) {
        // Only one policy viewer exists at a time; the dismiss listener clears the field.
        if (privacy != null) return;
        WebView web = new WebView(this); privacy = web; web.setBackgroundColor(Color.WHITE);
        // The policy view runs without scripts, file access or content access, and with no mixed
        // content, unlike the game view.
        web.getSettings().setJavaScriptEnabled(false);
        web.getSettings().setAllowFileAccess(false); web.getSettings().setAllowContentAccess(false);
        web.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        web.getSettings().setBuiltInZoomControls(true); web.getSettings().setDisplayZoomControls(false);
        web.getSettings().setUseWideViewPort(true); web.getSettings().setLoadWithOverviewMode(true);
        LinearLayout page = new LinearLayout(this); page.setOrientation(LinearLayout.VERTICAL); page.setBackgroundColor(Color.WHITE);
        int padding = (int)(16*getResources().getDisplayMetrics().density);
        TextView title = new TextView(this); title.setText("隐私政策"); title.setTextColor(Color.BLACK); title.setTextSize(20); title.setPadding(padding,padding,padding,padding/2); page.addView(title,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView status = new TextView(this); status.setText("正在加载隐私政策…"); status.setTextColor(Color.DKGRAY); status.setPadding(padding,0,padding,padding/2); page.addView(status,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
        // Zero height with weight 1 gives the WebView all the space between the title and the
        // buttons.
        page.addView(web,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1));
        LinearLayout buttons = new LinearLayout(this); Button retry = new Button(this); retry.setText("重新加载"); Button close = new Button(this); close.setText("返回"); buttons.addView(retry,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1)); buttons.addView(close,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1)); page.addView(buttons,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
        Dialog dialog = new Dialog(this); privacyDialog = dialog; dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); dialog.setContentView(page,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        // A one-element array lets the client callbacks share a flag: onPageStarted resets it, the
        // error callbacks set it, and onPageFinished hides the status only while it stays false.
        boolean[] failed = new boolean[1];
        web.setWebViewClient(new WebViewClient() {
            private void fail(String reason) { failed[0] = true; status.setText("隐私政策加载失败，请检查网络后重新加载。"); status.setVisibility(View.VISIBLE); Log.e("H5Apk", "privacy-load-error=" + reason); }
            // Returning true cancels the navigation, so links with any scheme other than https do
            // nothing inside the viewer.
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) { return !"https".equals(request.getUrl().getScheme()); }
            @Override public void onPageStarted(WebView view,String url,Bitmap icon) { failed[0] = false; status.setText("正在加载隐私政策…"); status.setVisibility(View.VISIBLE); }
            @Override public void onPageFinished(WebView view,String url) { if (!failed[0]) status.setVisibility(View.GONE); Log.i("H5Apk","privacy-page="+view.getTitle()+" viewport="+view.getWidth()+"x"+view.getHeight()+" failed="+failed[0]); }
            @Override public void onReceivedError(WebView view,WebResourceRequest request,WebResourceError error) { if (request.isForMainFrame()) fail(error.getDescription().toString()); }
            @Override public void onReceivedHttpError(WebView view,WebResourceRequest request,WebResourceResponse response) { if (request.isForMainFrame()) fail("HTTP "+response.getStatusCode()); }
            // Certificate errors always cancel the load and show the failure text.
            @Override public void onReceivedSslError(WebView view,SslErrorHandler handler,SslError error) { handler.cancel(); fail("TLS"); }
        });
        String url = profile.optString("privacyUrl");
        // Only an https privacyUrl is loaded; an empty value or another scheme shows the
        // not-configured text instead. The retry button reuses this runnable.
        Runnable reload = () -> { if ("https".equals(Uri.parse(url).getScheme())) web.loadUrl(url); else { status.setText("隐私政策地址未配置，请联系开发者。"); status.setVisibility(View.VISIBLE); } };
        retry.setOnClickListener(view -> reload.run()); close.setOnClickListener(view -> dialog.dismiss());
        // Every dismissal (close button, back, onDestroy) destroys the WebView. The fields are
        // cleared only if they still refer to this instance, and in the consent case the consent
        // dialog reopens unless the activity is finishing.
        dialog.setOnDismissListener(ignored -> { web.stopLoading(); web.destroy(); if (privacy == web) privacy = null; if (privacyDialog == dialog) privacyDialog = null; if (blockingConsent && !isFinishing() && !isDestroyed()) consent(); });
        // The size is set after show(): on a 1080x2340 display the dialog becomes 972x2106 pixels.
        dialog.show(); dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE)); dialog.getWindow().setLayout((int)(getResources().getDisplayMetrics().widthPixels*0.9),(int)(getResources().getDisplayMetrics().heightPixels*0.9));
        // Posted to the view's queue, so the first load and the viewport log run after the dialog
        // is shown.
        web.post(() -> { Log.i("H5Apk", "privacy-open viewport=" + web.getWidth() + "x" + web.getHeight()); reload.run(); });
    }

    private void scheduleGame() {
        // Returns early when a launch is pending, the game exists, a startup ad is showing, or the
        // activity is in the background; onResume calls this again later.
        if (starting || game != null || startupInProgress || !foreground) return;
        if (startupComplete) { startGame(); return; }
        // Without startupDurationMs in the config, the splash stays 3000 ms before launch runs.
        ensureAds(); starting = true; handler.postDelayed(launch, profile.optLong("startupDurationMs", 3000L));
    }

    private void startGame() {
        game = new WebView(this);
        WebView.setWebContentsDebuggingEnabled(false);
        // The bridge is exposed as window.ApkNative to whatever page the view loads;
        // shouldOverrideUrlLoading below keeps navigation on the local game path.
        game.addJavascriptInterface(new NativeBridge(), "ApkNative"); ensureAds();
        WebSettings settings = game.getSettings(); settings.setJavaScriptEnabled(true); settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false); settings.setAllowContentAccess(false); settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setMediaPlaybackRequiresUserGesture(false);
        game.setWebViewClient(new WebViewClient() {
            // Every request, remote ones included, goes through LocalAssets.response, so anything
            // outside the local /assets/game/ path gets a 403 reply.
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) { return LocalAssets.response(MainActivity.this, request.getUrl()); }
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Two fixed URLs are handled natively and always cancelled; account deletion is
                // requested only when consent is stored and ads exist.
                if (request.isForMainFrame() && "https://appassets.androidplatform.net/account-deletion".equals(request.getUrl().toString())) {
                    if (accepted() && ads != null) ads.requestAccountDeletion();
                    return true;
                }
                if ("https://appassets.androidplatform.net/privacy".equals(request.getUrl().toString())) { openPrivacy(false); return true; }
                // Returning false lets the load go ahead, which happens only for local URIs under
                // /assets/game/; every other navigation is cancelled.
                return !LocalAssets.local(request.getUrl()) || request.getUrl().getPath() == null || !request.getUrl().getPath().startsWith("/assets/game/");
            }
            @Override public void onReceivedError(WebView view,WebResourceRequest request,WebResourceError error){
                Log.e("H5Apk", "web-error="+error.getDescription());
            }
            @Override public boolean onRenderProcessGone(WebView view,RenderProcessGoneDetail detail){
                // Returning true reports the crash as handled; the dead view is removed, destroyed
                // and dropped before the exit-only dialog appears.
                root.removeView(view); view.destroy(); game = null;
                new AlertDialog.Builder(MainActivity.this).setMessage("游戏运行已中断，请重新打开游戏。").setPositiveButton("退出", (dialog, which) -> finish()).setCancelable(false).show();
                return true;
            }
        });
        game.setWebChromeClient(new WebChromeClient() { @Override public boolean onConsoleMessage(ConsoleMessage message){ Log.i("H5Apk",message.message()); return true; } });
        // removeAllViews drops the splash before the game view fills the root.
        root.removeAllViews(); root.addView(game,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT)); game.loadUrl(LocalAssets.GAME);
    }

    /**
     * Undoes NativeBridge.banner: destroys the ad view and removes the bottom margin it put on the
     * game view.
     */
    private void hideBanner() {
        if (banner != null) {
            banner.destroy();
            root.removeView(banner);
            banner = null;
        }
        if (game != null) {
            game.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    @Override protected void onPause() {
        // Removes any pending launch and clears starting so onResume can schedule again from the
        // beginning; the game is told to pause through script before its WebView is paused.
        foreground = false; hideBanner(); if (ads != null) ads.pauseStartup(); handler.removeCallbacks(launch); starting = false;
        if (game != null) { game.evaluateJavascript("window.ApkLifecycle&&window.ApkLifecycle.pause()", null); game.onPause(); }
        super.onPause();
    }

    @Override protected void onResume() {
        super.onResume(); foreground = true; immersive(); if (ads != null) ads.resumeStartup();
        // When there is no game yet but consent is stored, resuming restarts the startup chain.
        if (game != null) { game.onResume(); game.evaluateJavascript("window.ApkLifecycle&&window.ApkLifecycle.resume()", null); }
        else if (profile != null && accepted()) scheduleGame();
    }

    @Override protected void onActivityResult(int request,int result,Intent data) {
        // Only the request code and the data reach ads; the result code is not passed on.
        super.onActivityResult(request,result,data); if (ads != null) ads.activityResult(request,data);
    }

    @Override public void onBackPressed(){
        // Back is handled in order: close the policy viewer, end a running startup ad, let ads
        // handle exit (a true result means it did, and it may finish the task), and otherwise show
        // the app's own exit confirmation.
        if (privacyDialog != null) { privacyDialog.dismiss(); return; }
        if (startupInProgress && ads != null) { ads.finishStartup(); return; }
        if (accepted() && ads != null && ads.requestExit(this::finishAndRemoveTask)) return;
        new AlertDialog.Builder(this).setMessage("退出游戏？")
                .setNegativeButton("继续游戏", null)
                .setPositiveButton("退出", (dialog, which) -> finish()).show();
    }

    /**
     * Clears the banner, posted callbacks, ads, game view and policy viewer in turn, so no delayed
     * launch or script callback reaches a destroyed view.
     */
    @Override protected void onDestroy(){ hideBanner(); handler.removeCallbacksAndMessages(null); if (ads != null){ ads.destroy(); ads = null; } if (game != null){ root.removeView(game); game.destroy(); game = null; } if (privacyDialog != null){ privacyDialog.dismiss(); privacyDialog = null; } if (privacy != null){ privacy.destroy(); privacy = null; } super.onDestroy(); }

    /**
     * JavascriptInterface methods run on a WebView background thread, so each one moves to the UI
     * thread before it touches views or fields.
     */
    public final class NativeBridge {
        @JavascriptInterface public void banner(boolean visible) {
            // Every call first removes the current banner. A new one appears only when visible is
            // true, the activity is in the foreground, the game exists and consent is stored. At
            // density 3 the game gets a 150 px bottom margin and the banner is 960x150 px, so they
            // do not overlap.
            runOnUiThread(() -> { hideBanner(); if (visible && foreground && game != null && accepted()) { banner = new BannerView(MainActivity.this); banner.setAdId(profile.optJSONObject("sdk").optString("bannerId")); banner.setBannerAdSize(BannerAdSize.BANNER_SIZE_320_50); int height = (int)(50*getResources().getDisplayMetrics().density); FrameLayout.LayoutParams gameSize = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT); gameSize.bottomMargin = height; game.setLayoutParams(gameSize); FrameLayout.LayoutParams bannerSize = new FrameLayout.LayoutParams((int)(320*getResources().getDisplayMetrics().density), height, Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL); root.addView(banner,bannerSize); banner.loadAd(new AdParam.Builder().build()); } });
        }
        /**
         * Any placement other than victory, defeat or pause is ignored; the native ad shows only
         * while the game view is still on the local origin.
         */
        @JavascriptInterface public void requestNative(String id,String placement){ if (!"victory".equals(placement) && !"defeat".equals(placement) && !"pause".equals(placement)) return; runOnUiThread(() -> { if (accepted() && game != null && ads != null && LocalAssets.local(Uri.parse(game.getUrl()))) ads.showNative(placement); }); }
        @JavascriptInterface public void hideNative(){ runOnUiThread(() -> { if (ads != null) ads.hideNative(); }); }
        /**
         * An id must be 1 to 64 characters from lowercase letters, digits and hyphens, so
         * "coin-x2" passes and "Coin" is ignored; the banner is hidden before the reward ad shows.
         */
        @JavascriptInterface public void requestReward(String id){ if (id == null || !id.matches("[a-z0-9-]{1,64}")) return; runOnUiThread(() -> { if (game != null && accepted() && LocalAssets.local(Uri.parse(game.getUrl() == null ? "" : game.getUrl())) && ads != null) { hideBanner(); ads.show(id); } }); }
    }
}
