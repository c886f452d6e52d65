/*
 * Wraps the Huawei ad SDK for the shell. It handles rewarded ads, a startup splash and a native
 * card, and passes account, exit and lifecycle work to HuaweiUnionBridge. initialize must succeed
 * before any ad can show; until then show reports failure and showStartup runs its done callback
 * at once. SDK callbacks are reposted to a main-looper Handler. A single current Request tracks
 * the rewarded ad in progress, so finish reports each request at most once. Setting destroyed
 * blocks later callbacks, and destroy clears pending Handler work.
 */
package com.velvonix.h5shell;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.huawei.hms.ads.AdParam;
import com.huawei.hms.ads.HwAds;
import com.huawei.hms.ads.reward.Reward;
import com.huawei.hms.ads.reward.RewardAd;
import com.huawei.hms.ads.reward.RewardAdLoadListener;
import com.huawei.hms.ads.reward.RewardAdStatusListener;
import com.huawei.hms.ads.splash.SplashAdDisplayListener;
import com.huawei.hms.ads.splash.SplashView;

import org.json.JSONObject;

final class ChannelAds {
  interface Callback {
    void result(String id, String result, String message);
  }

  /**
   * Per-call state. Its two Runnables capture this Request, so a timeout that fires for an older
   * request fails the active() check in finish.
   */
  private final class Request {
    final String id;
    final RewardGate gate = new RewardGate();
    RewardAd ad;
    boolean showing;
    /**
     * Armed for 40 s while loading and re-armed for 600 s once the ad is showing; it reports
     * whatever gate.fail() returns.
     */
    final Runnable timeout = () -> finish(this, gate.fail(), "广告请求超时");
    /**
     * After a close that arrives without a reward, this waits 2 s for a late onRewarded before
     * settling on gate.closeTimeout().
     */
    final Runnable closeTimeout = () -> finish(this, gate.closeTimeout(), "");

    Request(String id) { this.id = id; }
  }

  private final Activity activity;
  private final HuaweiUnionBridge union;
  private final Handler main = new Handler(Looper.getMainLooper());
  private final Callback callback;
  private final JSONObject config;
  private Request current;
  private SplashView splash;
  private FrameLayout container;
  /**
   * foreground starts true and is toggled by pauseStartup/resumeStartup; showNative and the splash
   * load path read it.
   */
  private boolean ready, destroyed, clicked, foreground = true;
  private Runnable startupDone;
  /**
   * Shared splash deadline: 10 s to load, then re-armed to 30 s once the ad has loaded.
   */
  private final Runnable splashTimeout = this::finishStartup;
  private HuaweiNativeCard nativeCard;

  ChannelAds(Activity activity, JSONObject config, Callback callback) {
    this.activity = activity;
    this.config = config;
    this.callback = callback;
    this.union = new HuaweiUnionBridge(activity);
  }

  void showNative(String placement) {
    // The native card is suppressed while a rewarded request is pending.
    if (!ready || destroyed || !foreground || current != null) return;
    if (nativeCard == null) nativeCard = new HuaweiNativeCard(activity);
    nativeCard.show(config.optString("nativeId"), placement);
  }

  void hideNative() {
    if (nativeCard != null) nativeCard.hide();
  }

  void initialize() {
    // Repeat calls do nothing once ready; if HwAds.init throws, ready stays false and later ad
    // calls fail fast.
    if (destroyed || ready) return;
    union.resume();
    union.initialize();
    try {
      HwAds.init(activity);
      ready = true;
      Log.i("H5Apk", "huawei ads ready after privacy");
    } catch (Throwable error) {
      Log.e("H5Apk", "huawei ads init", error);
    }
  }

  void awaitGameReady(Runnable success) { union.awaitReady(success); }
  void activityResult(int requestCode, Intent data) { union.activityResult(requestCode, data); }

  void show(String id) {
    hideNative();
    if (destroyed) return;
    // Busy replies go straight to the callback without creating a Request, so current is left
    // unchanged.
    if (union.accountActionPending()) { callback.result(id, "busy", "帐号操作进行中"); return; }
    if (current != null) { callback.result(id, "busy", "已有广告请求进行中"); return; }
    Request request = new Request(id);
    current = request;
    main.postDelayed(request.timeout, 40_000L);
    // Not ready: the request is created and finished at once with the gate's failure result.
    if (!ready) { finish(request, request.gate.fail(), "广告初始化失败"); return; }
    try {
      request.ad = new RewardAd(activity, config.optString("rewardedId"));
      request.ad.loadAd(new AdParam.Builder().build(), new RewardAdLoadListener() {
        @Override public void onRewardedLoaded() {
          main.post(() -> {
            // showing guards against showing the same ad twice if onRewardedLoaded is delivered
            // again.
            if (!active(request) || request.showing) return;
            request.showing = true;
            main.removeCallbacks(request.timeout);
            main.postDelayed(request.timeout, 600_000L);
            try {
              request.ad.show(activity, new RewardAdStatusListener() {
                @Override public void onRewardAdOpened() { Log.i("H5Apk", "huawei rewarded shown"); }
                @Override public void onRewardAdFailedToShow(int error) {
                  main.post(() -> finish(request, request.gate.fail(), "show:" + error));
                }
                @Override public void onRewardAdClosed() {
                  main.post(() -> {
                    if (!active(request)) return;
                    // A null result from gate.close() means the reward is not yet settled, so the
                    // 2 s closeTimeout decides instead.
                    String result = request.gate.close();
                    if (result != null) finish(request, result, ""); else main.postDelayed(request.closeTimeout, 2_000L);
                  });
                }
                @Override public void onRewarded(Reward reward) {
                  // A null reward is ignored, which leaves the close path or the timeout to settle
                  // the request.
                  main.post(() -> { if (active(request) && reward != null) finish(request, request.gate.verify(), ""); });
                }
              });
            } catch (Throwable error) {
              finish(request, request.gate.fail(), error.toString());
            }
          });
        }
        @Override public void onRewardAdFailedToLoad(int error) {
          main.post(() -> finish(request, request.gate.fail(), "load:" + error));
        }
      });
    } catch (Throwable error) {
      finish(request, request.gate.fail(), error.toString());
    }
  }

  private boolean active(Request request) { return !destroyed && current == request; }

  private void finish(Request request, String result, String message) {
    // A null gate result means there is nothing to report yet; an inactive request means a stale
    // callback, so nothing is reported.
    if (result == null || !active(request)) return;
    main.removeCallbacks(request.timeout);
    main.removeCallbacks(request.closeTimeout);
    current = null;
    // The ad is destroyed and current is cleared before the callback, so the callback may start a
    // new show.
    if (request.ad != null) { request.ad.destroy(); request.ad = null; }
    callback.result(request.id, result, message);
  }

  void showStartup(FrameLayout container, Runnable done) {
    if (destroyed) return;
    // A splash already in progress ignores the second call, and that call's done never runs.
    if (startupDone != null) return;
    String startupId = config.optString("splashId");
    // With no splash id, or before initialize succeeds, done runs synchronously.
    if (!ready || startupId.isEmpty()) { done.run(); return; }
    startupDone = done;
    this.container = container;
    clicked = false;
    try {
      splash = new SplashView(activity);
      splash.setLogoResId(R.drawable.logo);
      splash.setMediaNameResId(R.string.app_name);
      splash.setAdDisplayListener(new SplashAdDisplayListener() {
        @Override public void onAdClick() { clicked = true; }
        @Override public void onAdShowed() { Log.i("H5Apk", "huawei startup shown"); }
      });
      container.addView(splash, new FrameLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
      main.postDelayed(splashTimeout, 10_000L);
      splash.load(startupId, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
          new AdParam.Builder().build(), new SplashView.SplashAdLoadListener() {
            @Override public void onAdLoaded() {
              main.post(() -> {
                if (destroyed || startupDone == null) return;
                main.removeCallbacks(splashTimeout);
                main.postDelayed(splashTimeout, 30_000L);
                // If the app went to the background while loading, the newly loaded view is
                // paused.
                if (!foreground && splash != null) splash.pauseView();
              });
            }
            @Override public void onAdFailedToLoad(int error) {
              main.post(() -> finishStartup());
            }
            @Override public void onAdDismissed() { main.post(() -> finishStartup()); }
          });
    } catch (Throwable error) {
      Log.e("H5Apk", "huawei startup", error);
      finishStartup();
    }
  }

  void pauseStartup() {
    hideNative();
    foreground = false;
    union.pause();
    if (splash != null) splash.pauseView();
  }

  void resumeStartup() {
    foreground = true;
    union.resume();
    // Returning after a splash click ends startup instead of resuming the view.
    if (clicked && startupDone != null) { finishStartup(); return; }
    if (splash != null) splash.resumeView();
  }

  /**
   * done is cleared before it runs, so it runs at most once; it is skipped after destroy.
   */
  void finishStartup() {
    main.removeCallbacks(splashTimeout);
    if (splash != null) {
      splash.destroyView();
      if (container != null) container.removeView(splash);
      splash = null;
    }
    container = null;
    Runnable done = startupDone;
    startupDone = null;
    if (done != null && !destroyed) done.run();
  }

  void requestAccountDeletion() {
    if (destroyed) return;
    // Account deletion is refused while a rewarded ad request is pending.
    if (current != null) { Toast.makeText(activity, "请先结束当前广告", Toast.LENGTH_SHORT).show(); return; }
    union.requestAccountDeletion();
  }

  boolean requestExit(Runnable destroyGame) { return union.requestExit(destroyGame); }

  void destroy() {
    hideNative();
    destroyed = true;
    // startupDone is cleared first, so finishStartup tears down the view without running done.
    startupDone = null;
    finishStartup();
    union.destroy();
    // Drops every pending timeout and reposted SDK callback.
    main.removeCallbacksAndMessages(null);
    // The pending rewarded request is dropped without reporting any result.
    if (current != null && current.ad != null) current.ad.destroy();
    current = null;
  }
}
