/*
 * Gives every subclass test a freshly launched CustomMainActivity plus shared helpers. launch
 * resets the static state listed in it before calling GameStart.launch, so the launch reads fresh
 * values. Subclass @Before methods run after it, with the activity already in place.
 */
package com.lanriren.tests;

import static org.junit.Assert.assertTrue;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.games.LeaderboardsClient;
import com.android.vending.billing.InAppBillingService;
import com.lanriren.engine.GameContext;
import com.lanriren.engine.RemoteConfig;
import com.lanriren.engine.ResourceManager;
import com.lanriren.engine.SoundEngine;
import com.lanriren.gunonline.CustomMainActivity;
import com.lanriren.start.GameStart;

import java.io.IOException;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import standin.engine.Engine;
import standin.server.GameServer;

/**
 * Launches CustomMainActivity as the start does, after clearing the process-wide state that one
 * Robolectric sandbox keeps from the test before.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTest {
    /**
     * Static, so it outlives single tests: server() creates it once, from whichever test calls
     * first, and every later call returns that same server.
     */
    private static GameServer server;

    protected ActivityController<CustomMainActivity> controller;
    protected CustomMainActivity activity;

    @Before
    public void launch() {
        Engine.CALLS.clear();
        ResourceManager.instance = null;
        GameContext.instance = null;
        ReflectionHelpers.setStaticField(SoundEngine.class, "instance", null);
        RemoteConfig.hasError = false;
        ReflectionHelpers.setStaticField(CustomMainActivity.class, "adsEnabled", true);
        ReflectionHelpers.setStaticField(CustomMainActivity.class, "adRatio", 0d);
        ReflectionHelpers.setStaticField(GoogleSignIn.class, "lastSignedInAccount", null);
        LeaderboardsClient.SUBMITTED.clear();
        // A plain service for each test; tests that need another service replace it before the
        // frames that run billing setup.
        InAppBillingService.current = new InAppBillingService();
        // A default MediaInfo for every source lets ShadowMediaPlayer accept whatever data source
        // the sound code sets.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        controller = GameStart.launch();
        activity = controller.get();
    }

    /** The game server stand-in, started once for all tests, at the port the code names. */
    protected GameServer server() throws IOException {
        if (server == null) {
            server = new GameServer(activity.getRequestCode(), activity.getLoginPath());
        }
        return server;
    }

    protected static void assertEngineGets(String call) throws InterruptedException {
        // Waits up to five seconds and, on failure, lists every call received so far.
        assertTrue(call + " not in " + GameStart.engineCalls(), GameStart.awaitEngine(call, 5000));
    }
}
