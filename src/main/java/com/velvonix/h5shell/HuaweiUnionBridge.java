/*
 * Gates the game behind HMS game-service init, account sign-in and fetching the player, and also
 * handles update prompts, exit confirmation and cancelling authorization. initialize() runs init
 * once, then asks for an update check and tries a silent sign-in. If that fails it launches the
 * interactive sign-in, whose result must be passed to activityResult(). Getting the player sets
 * ready and releases the runnable stored by awaitReady(). The host's lifecycle drives pause(),
 * resume() and destroy(). SDK callbacks are posted to the main handler and checked against
 * counters (generation, exitGeneration, deletionGeneration), so results from an abandoned attempt
 * or dismissed dialog are dropped.
 */
package com.velvonix.h5shell;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.jos.AntiAddictionCallback;
import com.huawei.hms.jos.AppParams;
import com.huawei.hms.jos.AppUpdateClient;
import com.huawei.hms.jos.JosApps;
import com.huawei.hms.jos.games.Games;
import com.huawei.hms.support.account.AccountAuthManager;
import com.huawei.hms.support.account.request.AccountAuthParams;
import com.huawei.hms.support.account.request.AccountAuthParamsHelper;
import com.huawei.hms.support.account.result.AuthAccount;
import com.huawei.hms.support.account.service.AccountAuthService;
import com.huawei.hms.utils.ResourceLoaderUtil;
import com.huawei.updatesdk.service.appmgr.bean.ApkUpgradeInfo;
import com.huawei.updatesdk.service.otaupdate.CheckUpdateCallBack;

import java.io.Serializable;
import java.lang.ref.WeakReference;

final class HuaweiUnionBridge {
    /**
     * Request code for the interactive sign-in; activityResult() ignores any other code.
     */
    static final int SIGN_IN = 18888;
    private final Activity activity;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Holds only one runnable, so a later awaitReady() replaces one that has not run yet.
     */
    private Runnable continuation;
    /**
     * busy means an attempt is in flight and ready means the player was obtained. initialized
     * outlives failed attempts, so a retry skips init; exiting and destroyed are never cleared.
     */
    private boolean busy, ready, foreground, destroyed, exiting, exitFinished, initialized;
    /**
     * pendingSignIn is -1 when no interactive sign-in is outstanding. Since generation is at least
     * 1 after initialize(), -1 never passes active().
     */
    private int generation, pendingSignIn = -1, exitGeneration;
    private boolean updateRequested;
    private boolean forceUpgrade;
    private ApkUpgradeInfo pendingUpgrade;
    private AppUpdateClient updateClient;
    private AlertDialog failure, exitDialog;
    private boolean deleting;
    private AlertDialog deletionDialog;
    private int deletionGeneration;
    /**
     * Reads generation when it fires, so it always targets the current attempt; failed() ignores
     * it unless busy.
     */
    private final Runnable timeout = () -> failed(generation, "华为游戏服务响应超时");

    HuaweiUnionBridge(Activity a) { activity = a; }
    private boolean active(int g) { return !destroyed && !exiting && g == generation && !activity.isFinishing() && !activity.isDestroyed(); }
    private AccountAuthService account() {
        return AccountAuthManager.getService(activity, new AccountAuthParamsHelper(
                AccountAuthParams.DEFAULT_AUTH_REQUEST_PARAM_GAME).createParams());
    }

    void initialize() {
        // Does nothing while an attempt is running, after success, or once exit or deletion has
        // started.
        if (destroyed || exiting || deleting || busy || ready) return;
        busy = true;
        int g = ++generation;
        // Posted before any SDK call. Every success and failure path removes it.
        main.postDelayed(timeout, 60_000);
        try {
            ResourceLoaderUtil.setmContext(activity);
            if (initialized) {
                checkGameUpdate();
                signIn(g);
                return;
            }
            JosApps.getJosAppsClient(activity).init(
                    new AppParams(AccountAuthParams.DEFAULT_AUTH_REQUEST_PARAM_GAME,
                            new AntiAddictionCallback() {
                                // Signs out and closes the task.
                                @Override public void onExit() {
                                    main.post(() -> { if (!destroyed) signOutAndExit(() -> activity.finishAndRemoveTask()); });
                                }
                            }))
                    .addOnSuccessListener(v -> main.post(() -> {
                        // A stale success leaves initialized false, so the next attempt runs init
                        // again.
                        if (!active(g)) return;
                        initialized = true;
                        checkGameUpdate();
                        signIn(g);
                    }))
                    .addOnFailureListener(e -> main.post(() -> failed(g, e.toString())));
        } catch (Throwable t) { failed(g, t.toString()); }
    }

    private void checkGameUpdate() {
        // Requested at most once, and only after JosAppsClient.init() has succeeded.
        if (destroyed || exiting || !initialized || updateRequested) return;
        try {
            updateClient = JosApps.getAppUpdateClient(activity);
            // Set before the call and reset in the catch, so only a failed invocation allows a
            // later request.
            updateRequested = true;
            Log.i("H5Apk", "huawei checkAppUpdate requested after init success");
            updateClient.checkAppUpdate(activity, new GameUpdateCallback(this));
        } catch (Exception error) {
            updateRequested = false;
            Log.e("H5Apk", "huawei checkAppUpdate invocation failed", error);
        }
    }

    /**
     * Only an ApkUpgradeInfo payload is kept; the status is just logged. The info stays pending
     * until showPendingUpdate() can display it.
     */
    private void updateInfo(Intent intent) {
        if (destroyed || exiting || intent == null) return;
        try {
            Log.i("H5Apk", "huawei checkAppUpdate callback status="
                    + intent.getIntExtra("status", -1));
            Serializable info = intent.getSerializableExtra("updatesdk_update_info");
            if (!(info instanceof ApkUpgradeInfo)) return;
            pendingUpgrade = (ApkUpgradeInfo) info;
            forceUpgrade = intent.getBooleanExtra("compulsoryUpdateCancel", false);
            showPendingUpdate();
        } catch (Exception error) {
            Log.e("H5Apk", "huawei update response failed", error);
        }
    }

    private void showPendingUpdate() {
        // Postponed until the bridge is both ready and in the foreground; player() and resume()
        // call it again.
        if (destroyed || exiting || !foreground || !ready || pendingUpgrade == null
                || activity.isFinishing() || activity.isDestroyed()) return;
        ApkUpgradeInfo info = pendingUpgrade;
        // Cleared before showing, so each received info produces at most one dialog request.
        pendingUpgrade = null;
        try {
            updateClient.showUpdateDialog(activity, info, forceUpgrade);
            Log.i("H5Apk", "huawei game update dialog requested");
        } catch (Exception error) {
            Log.e("H5Apk", "huawei update dialog failed", error);
        }
    }

    /**
     * The success path needs no check here, because player() checks active(g) itself.
     */
    private void signIn(int g) {
        try {
            account().silentSignIn()
                    .addOnSuccessListener(a -> main.post(() -> player(g)))
                    .addOnFailureListener(e -> main.post(() -> {
                        if (!active(g)) return;
                        try {
                            pendingSignIn = g;
                            activity.startActivityForResult(account().getSignInIntent(), SIGN_IN);
                        } catch (Throwable t) { failed(g, t.toString()); }
                    }));
        } catch (Throwable t) { failed(g, t.toString()); }
    }

    void activityResult(int request, Intent data) {
        if (request != SIGN_IN) return;
        // Cleared before the checks, so a duplicate or late result finds -1 and is ignored.
        int g = pendingSignIn; pendingSignIn = -1;
        if (!busy || !active(g)) return;
        try {
            Task<AuthAccount> task = AccountAuthManager.parseAuthResultFromIntent(data);
            if (task.isSuccessful() && task.getResult() != null) player(g);
            else failed(g, "华为帐号登录取消或失败");
        } catch (Throwable t) { failed(g, t.toString()); }
    }

    private void player(int g) {
        if (!active(g)) return;
        try {
            Games.getPlayersClient(activity).getGamePlayer()
                    .addOnSuccessListener(player -> main.post(() -> {
                        if (!active(g)) return;
                        if (player == null) { failed(g, "华为玩家信息为空"); return; }
                        // Order matters: the flags are set before resume() and deliver(), since
                        // both test ready.
                        busy = false; ready = true; main.removeCallbacks(timeout);
                        Log.i("H5Apk", "huawei account/game ready; anti-addiction activated");
                        if (foreground) resume();
                        deliver();
                    }))
                    .addOnFailureListener(e -> main.post(() -> failed(g, e.toString())));
        } catch (Throwable t) { failed(g, t.toString()); }
    }

    private void failed(int g, String message) {
        // Only the first failure of a live attempt counts. Bumping generation makes that attempt's
        // other callbacks, including a pending sign-in result, stale.
        if (!active(g) || !busy) return;
        busy = false; generation++; main.removeCallbacks(timeout);
        Log.e("H5Apk", "huawei login failed: " + message);
        showFailure();
    }
    private void showFailure() {
        // Shown only in the foreground and one at a time. If it is skipped in the background,
        // resume() shows it later.
        if (destroyed || !foreground || busy || ready || failure != null) return;
        failure = new AlertDialog.Builder(activity)
                .setTitle("华为游戏服务").setMessage("登录或防沉迷校验未完成，请重试。")
                .setCancelable(false)
                .setPositiveButton("重试", (d, w) -> { failure = null; initialize(); })
                .setNegativeButton("退出", (d, w) ->
                        { failure = null; signOutAndExit(() -> activity.finishAndRemoveTask()); })
                .create();
        failure.show();
    }

    /**
     * A failed or never-started bridge starts a new attempt. If it is already ready and in the
     * foreground, r runs at once.
     */
    void awaitReady(Runnable r) { continuation = r; if (!ready && !busy) initialize(); deliver(); }
    private void deliver() {
        if (!destroyed && ready && foreground && continuation != null) {
            // Cleared before running, so an awaitReady() call made inside r is kept.
            Runnable r = continuation; continuation = null; r.run();
        }
    }
    void pause() {
        foreground = false;
        if (initialized) {
            try { Games.getBuoyClient(activity).hideFloatWindow(); }
            catch (Throwable t) { Log.w("H5Apk", "huawei buoy hide", t); }
        }
    }
    void resume() {
        foreground = true;
        showPendingUpdate();
        if (ready && !destroyed && !exiting && !deleting) {
            try { Games.getBuoyClient(activity).showFloatWindow(); }
            catch (Throwable t) { Log.w("H5Apk", "huawei buoy show", t); }
        }
        // generation > 0 with neither ready nor busy means the last attempt ended in failure.
        if (!ready && !busy && generation > 0) showFailure();
        deliver();
    }
    /**
     * Always returns true; if a dialog or shutdown is already under way, nothing else happens.
     * Both cancel paths bump exitGeneration, so a late click on this dialog is ignored.
     */
    boolean requestExit(Runnable normal) {
        if (destroyed || exiting || deleting || deletionDialog != null || exitDialog != null) return true;
        int g = ++exitGeneration;
        exitDialog = new AlertDialog.Builder(activity).setMessage("退出游戏？")
                .setNegativeButton("继续游戏", (d, w) -> { if (g == exitGeneration) { exitGeneration++; exitDialog = null; } })
                .setPositiveButton("退出", (d, w) -> {
                    if (destroyed || g != exitGeneration || exitDialog == null) return;
                    exitGeneration++; exitDialog = null;
                    signOutAndExit(normal);
                }).create();
        exitDialog.setOnCancelListener(d -> { if (g == exitGeneration) { exitGeneration++; exitDialog = null; } });
        exitDialog.show(); return true;
    }

    boolean accountActionPending() {
        return destroyed || exiting || deleting || deletionDialog != null;
    }

    void requestAccountDeletion() {
        // Allowed only after sign-in, in the foreground, and with no exit or deletion dialog open.
        if (accountActionPending() || exitDialog != null || !ready || !foreground) return;
        int g = ++deletionGeneration;
        deletionDialog = new AlertDialog.Builder(activity)
                .setTitle("注销账号 / 取消授权")
                .setMessage("确认取消本游戏的华为帐号授权？成功后将退出游戏，再次进入需重新授权。此操作不会删除整个华为帐号，也不会清除本机游戏存档。")
                .setNegativeButton("取消", (d, w) -> {
                    if (g == deletionGeneration) { deletionGeneration++; deletionDialog = null; }
                })
                .setPositiveButton("确认取消授权", (d, w) -> {
                    if (destroyed || exiting || deleting || g != deletionGeneration || deletionDialog == null)
                        return;
                    deletionDialog = null;
                    // deleting blocks initialize(), requestExit(), showing the buoy and another
                    // request until the call settles.
                    deleting = true;
                    if (initialized) {
                        try { Games.getBuoyClient(activity).hideFloatWindow(); }
                        catch (Throwable t) { Log.w("H5Apk", "huawei buoy hide", t); }
                    }
                    Log.i("H5Apk", "huawei cancelAuthorization requested");
                    try {
                        account().cancelAuthorization()
                                .addOnSuccessListener(v -> main.post(() -> {
                                    if (!deletionActive(g)) return;
                                    deleting = false;
                                    deletionGeneration++;
                                    ready = false;
                                    // exiting and the generation bump stop any later login
                                    // callback. The task finishes directly, without
                                    // signOutAndExit().
                                    exiting = true;
                                    generation++;
                                    continuation = null;
                                    main.removeCallbacks(timeout);
                                    Log.i("H5Apk", "huawei cancelAuthorization succeeded; exiting");
                                    activity.finishAndRemoveTask();
                                }))
                                .addOnFailureListener(e -> main.post(() -> deletionFailed(g)));
                    } catch (Throwable t) { deletionFailed(g); }
                }).create();
        deletionDialog.setOnCancelListener(d -> {
            if (g == deletionGeneration) { deletionGeneration++; deletionDialog = null; }
        });
        deletionDialog.show();
    }

    private boolean deletionActive(int g) {
        return !destroyed && !exiting && deleting && g == deletionGeneration
                && !activity.isFinishing() && !activity.isDestroyed();
    }

    private void deletionFailed(int g) {
        // Only a live deletion attempt counts; a callback after exit, destroy or a newer request
        // is dropped.
        if (!deletionActive(g)) return;
        deleting = false;
        deletionGeneration++;
        Log.e("H5Apk", "huawei cancelAuthorization failed");
        // In the foreground, resume() shows the buoy again now that deleting is cleared. In the
        // background, the next resume() does it.
        if (foreground) {
            resume();
            new AlertDialog.Builder(activity)
                    .setTitle("取消授权失败")
                    .setMessage("未能完成取消授权，请稍后重试。")
                    .setPositiveButton("知道了", (d, w) -> {})
                    .create().show();
        }
    }

    /**
     * Cancels the login attempt, the deletion and the exit dialogs, then runs exit when signOut()
     * succeeds or fails, or after 5s, whichever comes first.
     */
    private void signOutAndExit(Runnable exit) {
        if (destroyed || exiting) return;
        pause();
        exiting = true; deleting = false; deletionGeneration++;
        if (deletionDialog != null) { deletionDialog.dismiss(); deletionDialog = null; }
        exitGeneration++; generation++; busy = false; continuation = null; main.removeCallbacks(timeout);
        if (exitDialog != null) { exitDialog.dismiss(); exitDialog = null; }
        Runnable once = () -> {
            // exitFinished makes exit run once, even though both the timer and the signOut
            // callback post once.
            if (destroyed || !exiting || exitFinished) return;
            exitFinished = true; exit.run();
        };
        main.postDelayed(once, 5_000);
        try {
            account().signOut()
                    .addOnSuccessListener(v -> main.post(once))
                    .addOnFailureListener(e -> main.post(once));
        } catch (Throwable t) { once.run(); }
    }
    void destroy() {
        pause(); destroyed = true; pendingUpgrade = null;
        if (updateClient != null) {
            try { updateClient.releaseCallBack(); }
            catch (Exception error) { Log.w("H5Apk", "huawei update release", error); }
            updateClient = null;
        }
        deletionGeneration++; deleting = false;
        if (deletionDialog != null) { deletionDialog.dismiss(); deletionDialog = null; }
        // Removing every callback drops the timeout, any posted SDK results and the pending exit
        // timer.
        generation++; continuation = null; main.removeCallbacksAndMessages(null);
        if (failure != null) failure.dismiss();
        if (exitDialog != null) exitDialog.dismiss();
    }

    private static final class GameUpdateCallback implements CheckUpdateCallBack {
        /**
         * Held weakly, so an SDK that keeps the callback does not keep the bridge alive; results
         * are posted to the main thread.
         */
        private final WeakReference<HuaweiUnionBridge> owner;
        GameUpdateCallback(HuaweiUnionBridge bridge) { owner = new WeakReference<>(bridge); }
        @Override public void onUpdateInfo(Intent intent) {
            HuaweiUnionBridge bridge = owner.get();
            if (bridge != null) bridge.main.post(() -> bridge.updateInfo(intent));
        }
        @Override public void onMarketInstallInfo(Intent intent) { }
        @Override public void onMarketStoreError(int status) {
            HuaweiUnionBridge bridge = owner.get();
            if (bridge != null && !bridge.destroyed)
                Log.w("H5Apk", "huawei update market error=" + status);
        }
        @Override public void onUpdateStoreError(int status) {
            HuaweiUnionBridge bridge = owner.get();
            if (bridge != null && !bridge.destroyed)
                Log.w("H5Apk", "huawei update store error=" + status);
        }
    }
}
