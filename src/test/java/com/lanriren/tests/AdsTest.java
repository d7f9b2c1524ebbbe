/*
 * Checks which ad calls reach the engine after ad commands, and how owned items reach it through
 * inventory queries. Each test starts from GameTest's freshly launched activity, draws a few
 * frames and feeds remote config through reply on the game thread. It then compares the strings
 * the engine received, their order or their counts. resetNetworks clears the ad networks' static
 * state; JUnit runs it after GameTest.launch because superclass @Before methods come first.
 */
package com.lanriren.tests;

import static com.lanriren.tests.EngineCommandsTest.cmd;
import static com.lanriren.tests.EngineCommandsTest.count;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.android.vending.billing.InAppBillingService;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.lanriren.engine.RemoteConfig;
import com.lanriren.start.GameStart;
import com.unity3d.ads.UnityAds;
import com.vungle.warren.Vungle;

import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class AdsTest extends GameTest {
    /**
     * A billing service that owns the given skus from the start; own adds more later.
     */
    static class Store extends InAppBillingService {
        Store(String... skus) {
            for (String sku : skus) {
                own(sku);
            }
        }

        void own(String sku) {
            own(sku, "", "com.lanriren.gunonline");
        }
    }

    @Before
    public void resetNetworks() {
        ReflectionHelpers.setStaticField(UnityAds.class, "initialized", false);
        ReflectionHelpers.<Set<?>>getStaticField(UnityAds.class, "showing").clear();
        ReflectionHelpers.setStaticField(Vungle.class, "initialized", false);
        ReflectionHelpers.<Set<?>>getStaticField(Vungle.class, "loaded").clear();
    }

    /**
     * configs is spliced in as JSON members after InterstitialADStep, so it takes no braces, e.g.
     * "OrderI":[7].
     */
    private void reply(String configs) {
        GameStart.onGameThread(() -> activity.abc("{\"GamePromotionList\":[],\"GameConfigs\":{\"InterstitialADStep\":8," + configs + "}}"));
    }

    /** Asserts the calls reach the engine, in this order. */
    private static void assertInOrder(String first, String second) throws InterruptedException {
        // Waits for the second call first; indexOf compares earliest occurrences, and a missing
        // first call gives -1 and fails.
        assertEngineGets(second);
        List<String> calls = GameStart.engineCalls();
        assertTrue(calls.toString(), calls.indexOf(first) >= 0 && calls.indexOf(first) < calls.indexOf(second));
    }

    @Test
    public void interstitialShowsTheFirstNetworkWithAnAdOrFails() throws Exception {
        GameStart.drawFrames(1280, 720, 3);
        // With no order configured, command 1 answers true and ends in cc(18, ) after the first
        // show call; once OrderI holds only 7, the same command ends in cc(6, ) after the failure
        // call.
        assertEquals(true, cmd(1, ""));
        assertInOrder("cc(20, ShowFacebookAD)", "cc(18, )");
        reply("\"OrderI\":[7]");
        cmd(1, "");
        assertInOrder("cc(20, showInterstitialADFailed)", "cc(6, )");
    }

    @Test
    public void rewardedShowsTheFirstNetworkThatCanAndRewards() throws Exception {
        GameStart.drawFrames(1280, 720, 3);
        assertEquals(true, cmd(2, ""));
        assertInOrder("cc(20, ShowFacebookRewardAD)", "cc(7, )");
        reply("\"OrderR\":[7]");
        cmd(2, "");
        assertEngineGets("cc(20, ShowRewardVideoFailed)");
    }

    @Test
    public void gameStartAndStopReloadAdmobAdsThatAreNotLoaded() {
        GameStart.drawFrames(1280, 720, 2);
        InterstitialAd interstitial = ReflectionHelpers.getField(activity, "admobInterstitial");
        assertFalse(interstitial.isLoaded());
        // Command 12 answers false and loads the interstitial that was not loaded; command 13
        // replaces the rewarded ad just shown with a new, loaded one.
        assertEquals(false, cmd(12, ""));
        assertTrue(interstitial.isLoaded());
        GameStart.drawFrames(1280, 720, 1);
        RewardedAd used = ReflectionHelpers.getField(activity, "admobRewarded");
        used.show(activity, null);
        cmd(13, "");
        RewardedAd reloaded = ReflectionHelpers.getField(activity, "admobRewarded");
        assertNotSame(used, reloaded);
        assertTrue(reloaded.isLoaded());
    }

    @Test
    public void orderWalkTakesTheReplyOrderSkipsUnknownIdsAndNeedsAnOrder() throws Exception {
        GameStart.drawFrames(1280, 720, 3);
        // Orders from the reply replace the default ones, so neither command produces a
        // ShowFacebook call.
        reply("\"OrderI\":[0,3,2],\"OrderR\":[9,4,2]");
        cmd(1, "");
        assertInOrder("cc(20, ShowVInter)", "cc(18, )");
        cmd(2, "");
        assertInOrder("cc(20, ShowUReward)", "cc(7, )");
        assertEquals(0, count("cc(20, ShowFacebook"));
        assertFalse(RemoteConfig.hasError);
        // Empty orders make both commands mark RemoteConfig.hasError and emit neither a show
        // failure nor cc(6, ).
        ReflectionHelpers.setField(activity, "interstitialOrder", new int[0]);
        ReflectionHelpers.setField(activity, "rewardedOrder", new int[0]);
        cmd(1, "");
        cmd(2, "");
        assertTrue(RemoteConfig.hasError);
        assertEquals(0, count("cc(6, ") + count("cc(20, showInterstitialADFailed") + count("cc(20, ShowRewardVideoFailed"));
    }

    @Test
    public void adRatioDependsOnCountryAndLanguage() {
        Locale locale = Locale.getDefault();
        try {
            reply("\"ChanceShowUnityBanner\":0.5");
            // Only zh_CN gives 0 for 3 and 1 for 1 and 2. en_CN and zh_TW, like en_US, give the
            // configured 0.5 for 3 and 0 for the others, so both language and country count.
            Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
            assertEquals(0, activity.getAdRatio(3), 0);
            assertEquals(1, activity.getAdRatio(1), 0);
            assertEquals(1, activity.getAdRatio(2), 0);
            for (Locale other : new Locale[] {Locale.US, Locale.TRADITIONAL_CHINESE, new Locale("en", "CN")}) {
                Locale.setDefault(other);
                assertEquals(0.5, activity.getAdRatio(3), 0);
                assertEquals(0, activity.getAdRatio(1), 0);
                assertEquals(0, activity.getAdRatio(2), 0);
            }
        } finally {
            // The default locale is process-wide, so it is restored for later tests.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void inventoryDeliversOneItemAtATimeAndRemoveAdsComesFirst() throws Exception {
        Store store = new Store("lanriren_gunonline_999", "lanriren_gunonline_099");
        InAppBillingService.current = store;
        GameStart.drawFrames(1280, 720, 3);
        // After the frames and sixteen seconds, only one cp( call has arrived for the two owned
        // skus, the one for 099; each later query delivers another.
        GameStart.pass(Duration.ofSeconds(16));
        assertEngineGets("cp(lanriren_gunonline_099)");
        assertEquals(1, count("cp("));
        queryInventory();
        assertEngineGets("cp(lanriren_gunonline_999)");
        // Once removeads is owned, the query answers cc(1, ) and adds no cp( call, and command 1
        // then makes no ad calls.
        store.own("lanriren_gunonline_removeads");
        store.own("lanriren_gunonline_499");
        queryInventory();
        assertEngineGets("cc(1, )");
        cmd(1, "");
        assertEquals(2, count("cp("));
        assertEquals(0, count("cc(18, ") + count("cc(6, ") + count("cc(20, Show"));
    }

    private void queryInventory() {
        // Calls the activity's own listener, then idles because queryInventoryAsync posts its
        // result to the main looper.
        activity.billingHelper.queryInventoryAsync(ReflectionHelpers.getField(activity, "inventoryListener"));
        GameStart.idle();
    }
}
