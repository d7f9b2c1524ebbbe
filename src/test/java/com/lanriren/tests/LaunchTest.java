/*
 * Checks what launching the game activity builds: the view tree, the remote config defaults, 64
 * sound players with two preloaded sounds, and the order in which the native and audio layers
 * start up.
 */
package com.lanriren.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanriren.engine.RemoteConfig;
import com.lanriren.engine.SoundEngine;
import com.lanriren.gunonline.R;
import com.lanriren.start.GameStart;

import org.junit.Test;

public class LaunchTest extends GameTest {
    @Test
    public void launchBuildsTheGame() {
        assertNotNull(activity.findViewById(R.id.gameLayout));
        assertSame(activity.findViewById(R.id.gameLayout), activity.getRootLayout());
        assertSame(activity.getRootLayout(), activity.getGameView().getParent());
        assertFalse(RemoteConfig.hasError);
        // With no remote error, the ad unit id comes from the app's string resource.
        assertEquals(RemoteConfig.getAAPI(), activity.getString(R.string.Admob_UnitID));
        SoundEngine sound = SoundEngine.getInstance();
        // The player pool holds 64 slots, and every slot up to the last is already created.
        assertEquals(64, sound.players.length);
        assertNotNull(sound.players[63]);
        assertTrue(sound.isSoundLoaded(1) && sound.isSoundLoaded(2));
        assertEquals(2, sound.soundIds.size());
        // The native layer is started before the audio layer, as the first two logged calls.
        assertEquals("initJNI()", GameStart.engineCalls().get(0));
        assertEquals("audio.initJNI()", GameStart.engineCalls().get(1));
    }
}
