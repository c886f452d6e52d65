/*
 * Checks the rules under the jobs in JobsTest. These cover which asset URLs LocalAssets serves and
 * with what status; how a rewarded request settles on an early close, a time-out or a second
 * request; how cancelled and timed-out sign-in is handled; when the startup ad ends; when consent
 * is asked again; and which bridge inputs are ignored. It reuses AppRun's helpers and JobsTest's
 * ORIGIN and onResult, and measures time by idling the main looper.
 */
package com.velvonix.h5shell;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static com.velvonix.h5shell.JobsTest.ORIGIN;
import static com.velvonix.h5shell.JobsTest.onResult;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceResponse;

import com.huawei.hms.ads.splash.SplashView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The rules that the jobs rest on: local files, rewarded results, login, startup ad, consent, bridge. */
public class RulesTest extends AppRun {
    /**
     * Calls LocalAssets directly, with no WebView, and returns only the status code.
     */
    static int status(String url) { return LocalAssets.response(RuntimeEnvironment.getApplication(), Uri.parse(url)).getStatusCode(); }

    @Test public void localAssetsRefuseAnythingOutsideTheGameFolder() {
        // Each refused URL differs from the served one in a single part: the host, the http
        // scheme, port 8443, a user part, a file outside game, a "." segment or a ".." segment.
        // Only the explicit default port 443 is still served.
        assertEquals(403, status("https://example.com/assets/game/index.html"));
        assertEquals(403, status("http://appassets.androidplatform.net/assets/game/index.html"));
        assertEquals(403, status("https://appassets.androidplatform.net:8443/assets/game/index.html"));
        assertEquals(403, status("https://user@appassets.androidplatform.net/assets/game/index.html"));
        assertEquals(403, status(ORIGIN + "/assets/shell-config.json"));
        assertEquals(403, status(ORIGIN + "/assets/game/./index.html"));
        assertEquals(403, status(ORIGIN + "/assets/game/../shell-config.json"));
        assertEquals(200, status(ORIGIN + ":443/assets/game/index.html"));
    }

    @Test public void localAssetsServeTypesWithHeadersAndMissingFilesGet404() {
        WebResourceResponse page = LocalAssets.response(RuntimeEnvironment.getApplication(), Uri.parse(LocalAssets.GAME));
        assertEquals("text/html", page.getMimeType());
        assertEquals("UTF-8", page.getEncoding());
        assertEquals("nosniff", page.getResponseHeaders().get("X-Content-Type-Options"));
        // A file that is missing inside the game folder gets 404, not 403.
        assertEquals(404, status(ORIGIN + "/assets/game/missing.png"));
    }

    @Test public void rewardedClosedEarlyIsCancelledAfterTheWaitAndASecondRequestIsBusy() {
        startGame();
        bridge().requestReward("first");
        idle(0);
        AlertDialog ad = alert();
        // A second request while the first ad is open is answered at once as busy, under its own
        // id.
        bridge().requestReward("second");
        assertEquals(onResult("second", "busy", "已有广告请求进行中"), script());
        press(ad, BUTTON_NEGATIVE);
        // After the early close the result is held back. At 1,900 ms the last script is still the
        // busy reply, and at 2,000 ms the first request settles as cancelled.
        idle(1_900);
        assertEquals(onResult("second", "busy", "已有广告请求进行中"), script());
        idle(100);
        assertEquals(onResult("first", "cancelled", ""), script());
    }

    @Test public void rewardedFailsAtTheTimeLimitAndIgnoresALateReward() {
        startGame();
        bridge().requestReward("coin-x2");
        idle(0);
        AlertDialog ad = alert();
        // With the ad left open for 600,000 ms, the request fails with a time-out message and the
        // ad is dismissed.
        idle(600_000);
        assertEquals(onResult("coin-x2", "failed", "广告请求超时"), script());
        assertFalse(ad.isShowing());
        // A reward arriving after the time limit must not produce another result.
        press(ad, BUTTON_POSITIVE);
        assertEquals(onResult("coin-x2", "failed", "广告请求超时"), script());
    }

    @Test public void withoutAdIdsTheRewardedAdFailsToLoadAndTheStartupAdIsSkipped() {
        launch();
        List<String> results = new ArrayList<>();
        // An empty config gives no ad ids, and results are collected as "id result message".
        ChannelAds ads = new ChannelAds(activity, new JSONObject(), (id, result, message) -> results.add(id + " " + result + " " + message));
        ads.initialize();
        ads.show("coin-x2");
        idle(0);
        // "load:1" carries code 1, which the RewardAd stub reports for an empty ad id.
        assertEquals(List.of("coin-x2 failed load:1"), results);
        // With no splash id, the startup callback runs straight away and no SplashView is added.
        ads.showStartup(root(), () -> results.add("started"));
        assertEquals("started", results.get(1));
        assertNull(find(root(), SplashView.class, null));
    }

    @Test public void cancelledSignInOffersARetryThatSignsIn() {
        launch();
        // A null account hands back result 0 (RESULT_CANCELED) with no data, which must bring up
        // the retry dialog.
        agreeAndSignIn(null);
        assertEquals("华为游戏服务", shadowOf(alert()).getTitle());
        press(alert(), BUTTON_POSITIVE);
        Intent again = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(again, -1, new Intent().putExtra("account", "player"));
        idle(10_000);
        assertNotNull(game());
    }

    @Test public void signInTimesOutAtSixtySecondsAndALateResultIsIgnored() {
        launch();
        press(alert(), BUTTON_POSITIVE);
        Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
        idle(59_000);
        // At 59 s the newest alert is still the dismissed consent dialog; the retry dialog must
        // appear exactly at 60 s.
        assertFalse(alert().isShowing());
        idle(1_000);
        assertEquals("华为游戏服务", shadowOf(alert()).getTitle());
        // The result for the timed-out sign-in arrives late and must not start the game.
        shadowOf(activity).receiveResult(signIn, -1, new Intent().putExtra("account", "player"));
        idle(10_000);
        assertNull(game());
    }

    @Test public void startupAdEndsAtTheDisplayLimitWhilePaused() {
        agreeAuthorised();
        idle(3_000);
        // The pause comes while the splash is showing. The splash must still end at its limit
        // while paused, and the game appears on resume with no further wait.
        controller.pause();
        idle(30_000);
        assertNull(find(root(), SplashView.class, null));
        controller.resume();
        assertNotNull(game());
    }

    @Test public void startupAdClickedEndsWhenTheAppComesBack() {
        agreeAuthorised();
        idle(3_000);
        find(root(), SplashView.class, null).performClick();
        // After a click on the ad, 20 s paused do not end it; coming back ends it at once.
        controller.pause();
        idle(20_000);
        assertNull(game());
        controller.resume();
        assertNotNull(game());
    }

    @Test public void consentShowsAgainOnlyForAnotherVersion() {
        // getPreferences on MainActivity uses this same file, so a stored "0" differs from the
        // current version "1".
        RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", 0).edit().putString("privacyAccepted", "0").apply();
        launch();
        AlertDialog consent = alert();
        assertTrue(consent.isShowing());
        press(consent, BUTTON_POSITIVE);
        launch();
        idle(0);
        // The relaunch shows no new dialog and goes straight to sign-in.
        assertSame(consent, ShadowDialog.getLatestDialog());
        assertNotNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test public void bridgeIgnoresBadIdsAndOtherPlacements() {
        startGame();
        // An upper-case id, a 65-character id and the placement "menu" for a card must all be
        // dropped. No script may be evaluated and no dialog may be showing.
        bridge().requestReward("Coin");
        bridge().requestReward("x".repeat(65));
        bridge().requestNative("card", "menu");
        idle(0);
        assertNull(script());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
