/*
 * Exercises the app's jobs end to end under Robolectric. It uses AppRun's helpers to launch
 * MainActivity, press dialog buttons, hand back sign-in results and reach the game WebView and its
 * ApkNative bridge. Tests advance the main looper with idle(), so the wait each one picks decides
 * which stage it sees: 0 runs only queued work, 3,000 ms after consent reaches the splash ad, and
 * 10,000 ms reaches the game. Assertions read back what the app left behind: dialogs, the scripts
 * the WebView evaluated, stored preferences and the last log line under the HMS tag.
 */
package com.velvonix.h5shell;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.huawei.hms.ads.banner.BannerView;
import com.huawei.hms.ads.splash.SplashView;
import com.huawei.hms.api.HuaweiMobileServicesUtil;
import com.huawei.hms.jos.JosAppsClient;
import com.huawei.hms.support.account.AccountAuthManager;
import com.huawei.hms.support.account.service.AccountAuthService;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** One test for each job of the app, driving it as a person and the game page would. */
public class JobsTest extends AppRun {
    /**
     * The origin the game page is served under. Tests append paths such as /privacy and
     * /account-deletion to it, and RulesTest imports it.
     */
    static final String ORIGIN = "https://appassets.androidplatform.net";

    /**
     * Builds the exact script the app must evaluate to report an ad result. For example,
     * onResult("coin-x2", "rewarded", "") gives
     * window.ApkAds&&window.ApkAds.onResult("coin-x2","rewarded",""). The leading guard makes the
     * call do nothing when the page has not defined ApkAds.
     */
    static String onResult(String id, String result, String message) {
        return "window.ApkAds&&window.ApkAds.onResult(\"" + id + "\",\"" + result + "\",\"" + message + "\")";
    }

    /**
     * Returns the newest message logged under the HMS tag. On an empty list get(-1) throws, so
     * call it only after something has been logged there.
     */
    static String lastHmsLog() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("HMS");
        return logs.get(logs.size() - 1).msg;
    }

    @Test public void processStartRegistersTheApplicationWithHms() {
        // Launching alone, with no consent given, must already have passed the running
        // Application, as a HuaweiApplication, to the HMS utility.
        launch();
        assertSame(RuntimeEnvironment.getApplication(), HuaweiMobileServicesUtil.application);
        assertTrue(HuaweiMobileServicesUtil.application instanceof HuaweiApplication);
    }

    @Test public void launchScreenShowsTheSplashImageOnBlack() {
        launch();
        // The cast fails the test unless the root's background is a ColorDrawable; the colour must
        // be black and the ImageView must hold a drawable.
        assertEquals(Color.BLACK, ((ColorDrawable) root().getBackground()).getColor());
        assertNotNull(find(root(), ImageView.class, null).getDrawable());
    }

    @Test public void privacyConsentViewsThePolicyThenAgreeStoresTheVersionAndStartsTheChain() {
        launch();
        Dialog consent = alert();
        assertEquals("隐私政策", shadowOf(alert()).getTitle());
        // The neutral button opens the policy viewer, a separate Dialog, so it is found through
        // ShadowDialog rather than alert().
        press(alert(), BUTTON_NEUTRAL);
        Dialog viewer = ShadowDialog.getLatestDialog();
        find(viewer.getWindow().getDecorView(), Button.class, "返回").performClick();
        idle(0);
        assertFalse(viewer.isShowing());
        // Closing the viewer puts up a new consent dialog instead of the first one, so alert()
        // must be read again after returning.
        assertNotSame(consent, alert());
        assertTrue(alert().isShowing());
        press(alert(), BUTTON_POSITIVE);
        // Agreeing stores version "1" in the activity's own preferences (mode 0 is private) and
        // starts the sign-in screen for a result.
        assertEquals("1", activity.getPreferences(0).getString("privacyAccepted", null));
        assertNotNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test public void refusingConsentFinishes() {
        launch();
        press(alert(), BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    @Test public void privacyViewerLoadsShowsAFailureRetriesAndClosesOnBack() {
        launch();
        press(alert(), BUTTON_NEUTRAL);
        Dialog viewer = ShadowDialog.getLatestDialog();
        View page = viewer.getWindow().getDecorView();
        WebView web = find(page, WebView.class, null);
        // The viewer loads a fixed policy URL with JavaScript turned off.
        assertEquals("https://example.com/privacy", shadowOf(web).getLastLoadedUrl());
        assertFalse(web.getSettings().getJavaScriptEnabled());
        // Only the HTTP error callback is fired, with a 500 for the policy URL itself; that alone
        // must make the failure text visible.
        shadowOf(web).getWebViewClient().onReceivedHttpError(web, request("https://example.com/privacy"),
                new WebResourceResponse("text/html", "UTF-8", 500, "Error", null, null));
        TextView status = find(page, TextView.class, "隐私政策加载失败，请检查网络后重新加载。");
        assertEquals(View.VISIBLE, status.getVisibility());
        // The successful page-load callbacks run before reload is pressed; after both, the failure
        // text must be gone.
        shadowOf(web).performSuccessfulPageLoadClientCallbacks();
        find(page, Button.class, "重新加载").performClick();
        idle(0);
        assertEquals(View.GONE, status.getVisibility());
        // Back while the viewer is open closes only the viewer and leaves the consent dialog
        // showing.
        activity.onBackPressed();
        idle(0);
        assertFalse(viewer.isShowing());
        assertTrue(alert().isShowing());
    }

    @Test public void gameServiceLoginGoesThroughTheSignInScreen() {
        launch();
        // Result -1 (RESULT_OK) with an account extra counts as a signed-in player; the buoy must
        // then be shown and no update prompt raised.
        agreeAndSignIn("player");
        assertEquals("buoy shown", lastHmsLog());
        assertNotEquals("Update available", shadowOf(alert()).getTitle());
        idle(10_000);
        assertNotNull(game());
    }

    @Test public void updatePromptShowsOnceTheLoginIsReady() {
        // The system property is JVM-wide, so the finally block clears it to keep it out of later
        // tests.
        System.setProperty("updatesdk.latestVersionCode", "101");
        try {
            agreeAuthorised();
            assertEquals("Update available", shadowOf(alert()).getTitle());
            assertTrue(alert().isShowing());
        } finally {
            System.clearProperty("updatesdk.latestVersionCode");
        }
    }

    @Test public void startupSplashAdShowsAndBackEndsIt() {
        agreeAuthorised();
        // 3,000 ms after consent the splash ad is on screen and the game is not yet created.
        idle(3_000);
        assertNotNull(find(root(), SplashView.class, null));
        assertNull(game());
        // Back ends the splash at once; the game appears with no further idling.
        activity.onBackPressed();
        assertNull(find(root(), SplashView.class, null));
        assertNotNull(game());
    }

    @Test public void gameStartsOnTheLocalPageWithTheBridge() {
        WebView game = startGame();
        // Because the account was stored as authorised, no sign-in screen may have been started.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(LocalAssets.GAME, shadowOf(game).getLastLoadedUrl());
        assertNotNull(bridge());
        // The launch-screen image must be gone once the game is up.
        assertNull(find(root(), ImageView.class, null));
    }

    @Test public void gameRequestsAreServedFromTheAssets() {
        WebView game = startGame();
        WebViewClient client = shadowOf(game).getWebViewClient();
        WebResourceResponse page = client.shouldInterceptRequest(game, request(LocalAssets.GAME));
        assertEquals(200, page.getStatusCode());
        assertEquals("text/html", page.getMimeType());
        // A URL outside the local origin gets 403 rather than being passed to the network.
        assertEquals(403, client.shouldInterceptRequest(game, request("https://example.com/")).getStatusCode());
    }

    @Test public void navigationGuardKeepsTheGameLocalAndOpensPrivacyAndAccountPages() {
        WebView game = startGame();
        WebViewClient client = shadowOf(game).getWebViewClient();
        // false lets the WebView load the local page itself. true means the app took the URL over,
        // opening the policy viewer or the account dialog instead.
        assertFalse(client.shouldOverrideUrlLoading(game, request(ORIGIN + "/assets/game/level.html")));
        assertTrue(client.shouldOverrideUrlLoading(game, request("https://example.com/")));
        assertTrue(client.shouldOverrideUrlLoading(game, request(ORIGIN + "/privacy")));
        assertNotNull(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class, null));
        activity.onBackPressed();
        assertTrue(client.shouldOverrideUrlLoading(game, request(ORIGIN + "/account-deletion")));
        assertEquals("注销账号 / 取消授权", shadowOf(alert()).getTitle());
    }

    @Test public void rewardedAdWatchedToTheEndIsRewarded() {
        startGame();
        bridge().requestReward("coin-x2");
        idle(0);
        // In the RewardAd stub the positive button is "Watch to the end", which fires onRewarded
        // and then onRewardAdClosed, so the result is "rewarded" with an empty message.
        press(alert(), BUTTON_POSITIVE);
        assertEquals(onResult("coin-x2", "rewarded", ""), script());
    }

    @Test public void bannerShowsAtTheBottomAndGoes() {
        startGame();
        // The banner is 50 dp converted to pixels and truncated; at density 2 this is 100. The
        // game's bottom margin must match, so the banner never covers the page.
        int height = (int) (50 * activity.getResources().getDisplayMetrics().density);
        bridge().banner(true);
        assertEquals(height, find(root(), BannerView.class, null).getLayoutParams().height);
        assertEquals(height, ((FrameLayout.LayoutParams) game().getLayoutParams()).bottomMargin);
        bridge().banner(false);
        assertNull(find(root(), BannerView.class, null));
        assertEquals(0, ((FrameLayout.LayoutParams) game().getLayoutParams()).bottomMargin);
    }

    @Test public void nativeCardShowsAndHidesOrCloses() {
        startGame();
        bridge().requestNative("card", "pause");
        Dialog card = ShadowDialog.getLatestDialog();
        // The card's title comes from the NativeAd stub as "Native ad " plus the ad id, so this
        // also checks which ad id the app passes.
        assertNotNull(find(card.getWindow().getDecorView(), TextView.class, "Native ad native-ad-id"));
        bridge().hideNative();
        assertFalse(card.isShowing());
        bridge().requestNative("card", "victory");
        card = ShadowDialog.getLatestDialog();
        find(card.getWindow().getDecorView(), Button.class, "关闭广告 ×").performClick();
        assertFalse(card.isShowing());
    }

    @Test public void accountAuthorisationCancelEndsTheApp() {
        WebView game = startGame();
        shadowOf(game).getWebViewClient().shouldOverrideUrlLoading(game, request(ORIGIN + "/account-deletion"));
        press(alert(), BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test public void accountAuthorisationCancelFailureKeepsTheGame() {
        WebView game = startGame();
        // The test cancels the authorisation once beforehand. The app's own cancel must then fail
        // and show an error title, while the app stays open and the game stays up.
        AccountAuthManager.getService(activity, null).cancelAuthorization();
        shadowOf(game).getWebViewClient().shouldOverrideUrlLoading(game, request(ORIGIN + "/account-deletion"));
        press(alert(), BUTTON_POSITIVE);
        assertEquals("取消授权失败", shadowOf(alert()).getTitle());
        assertFalse(activity.isFinishing());
        assertNotNull(game());
    }

    @Test public void backBeforeConsentAsksWithTheAppsOwnDialog() {
        launch();
        activity.onBackPressed();
        // Back before consent uses the app's own exit question rather than closing straight away.
        assertEquals("退出游戏？", shadowOf(alert()).getMessage());
        press(alert(), BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test public void backInTheGameSignsOutAndEnds() {
        startGame();
        activity.onBackPressed();
        press(alert(), BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        // The default of true makes a missing key fail too, so sign-out must write signedIn as
        // false.
        assertFalse(AccountAuthService.state(activity).getBoolean("signedIn", true));
    }

    @Test public void pauseAndResumeReachTheGameAndHideAds() {
        startGame();
        bridge().banner(true);
        bridge().requestNative("card", "defeat");
        Dialog card = ShadowDialog.getLatestDialog();
        // Pausing must reach the page through ApkLifecycle, remove the banner, dismiss the native
        // card and hide the buoy; resuming must reach the page and show the buoy again.
        controller.pause();
        assertEquals("window.ApkLifecycle&&window.ApkLifecycle.pause()", script());
        assertNull(find(root(), BannerView.class, null));
        assertFalse(card.isShowing());
        assertEquals("buoy hidden", lastHmsLog());
        controller.resume();
        assertEquals("window.ApkLifecycle&&window.ApkLifecycle.resume()", script());
        assertEquals("buoy shown", lastHmsLog());
    }

    @Test public void pendingLaunchIsDroppedOnPauseAndScheduledOnResume() {
        agreeAuthorised();
        // Pausing after consent but before the launch delay ends: 20 s pass with no game, and only
        // a new 10 s wait after resume brings it up.
        controller.pause();
        idle(20_000);
        assertNull(game());
        controller.resume();
        idle(10_000);
        assertNotNull(game());
    }

    @Test public void antiAddictionExitSignsOutAndEnds() {
        startGame();
        // The exit callback registered with the anti-addiction stub must end the activity once the
        // queued work runs.
        JosAppsClient.antiAddiction.onExit();
        idle(0);
        assertTrue(activity.isFinishing());
    }

    @Test public void gameCrashRemovesTheViewAndOffersExit() {
        WebView game = startGame();
        // true tells the WebView the app handled the lost renderer. A null detail must be
        // accepted, and the dead view must be removed before the exit dialog appears.
        assertTrue(shadowOf(game).getWebViewClient().onRenderProcessGone(game, null));
        assertNull(game());
        assertEquals("游戏运行已中断，请重新打开游戏。", shadowOf(alert()).getMessage());
        press(alert(), BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test public void closeReleasesEverythingAndNoCallbackRunsAfter() {
        WebView game = startGame();
        bridge().banner(true);
        bridge().requestReward("coin-x2");
        idle(0);
        Dialog ad = alert();
        // Tearing down while a rewarded ad is open must dismiss it.
        controller.pause().stop().destroy();
        assertFalse(ad.isShowing());
        // 600,000 ms is the rewarded time limit used in RulesTest. The last script still being the
        // pause call proves no scheduled callback reached the destroyed WebView.
        idle(600_000);
        assertTrue(shadowOf(game).wasDestroyCalled());
        assertNull(find(root(), BannerView.class, null));
        assertEquals("window.ApkLifecycle&&window.ApkLifecycle.pause()", shadowOf(game).getLastEvaluatedJavascript());
    }
}
