/*
 * Runs the remove-ads purchase from engine command to activity result. Command 3 starts the buy
 * screen with request code 101, the current service's purchaseScreen builds the result that screen
 * would return, and receiveResult hands it to the activity. The default service pays nothing, so
 * no cp( call arrives and ads stay on. PaidStore pays every sku, giving cp and cc(1, ) and turning
 * adsEnabled off.
 */
package com.lanriren.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;

import com.android.vending.billing.InAppBillingService;
import com.lanriren.engine.GameUtils;
import com.lanriren.gunonline.CustomMainActivity;
import com.lanriren.start.GameStart;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

public class BillingTest extends GameTest {
    private static final String REMOVE_ADS = "lanriren_gunonline_removeads";

    static class PaidStore extends InAppBillingService {
        @Override
        protected boolean pays(String sku) {
            return true;
        }
    }

    /** Frames 1 and 2 set billing up; command 3 buys; the store's screen answers the activity. */
    private void buyRemoveAds() {
        GameStart.drawFrames(1280, 720, 3);
        GameStart.onGameThread(() -> GameUtils.handleSystemCmd(3, REMOVE_ADS));
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(101, started.requestCode);
        Instrumentation.ActivityResult answer = InAppBillingService.current.purchaseScreen(started.intent);
        shadowOf(activity).receiveResult(started.intent, answer.getResultCode(), answer.getResultData());
        GameStart.idle();
    }

    private static boolean adsEnabled() {
        return ReflectionHelpers.getStaticField(CustomMainActivity.class, "adsEnabled");
    }

    @Test
    public void purchaseAgainstTheUnpaidStoreDeliversNothing() throws Exception {
        buyRemoveAds();
        // Waits only half a second, since nothing is expected to arrive.
        assertFalse(GameStart.awaitEngine("cp(", 500));
        assertTrue(adsEnabled());
    }

    @Test
    public void paidRemoveAdsTurnsAdsOff() throws Exception {
        // Set before buyRemoveAds draws the frames that run setup, which reads
        // InAppBillingService.current.
        InAppBillingService.current = new PaidStore();
        buyRemoveAds();
        assertEngineGets("cp(" + REMOVE_ADS + ")");
        assertEngineGets("cc(1, )");
        assertFalse(adsEnabled());
    }
}
