/*
 * Feeds touches, back-key presses and activity lifecycle steps through the game activity, then
 * checks the engine's call log and the state of the sound players. touch() builds a MotionEvent
 * with one or two pointers, dispatches it to the game view and then posts an empty task to the
 * game thread. touches() then reads the log for touchEvent calls only.
 */
package com.lanriren.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.lanriren.engine.AudioEngine;
import com.lanriren.engine.SoundEngine;
import com.lanriren.engine.util.BillingHelper;
import com.lanriren.start.GameStart;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

import standin.engine.Engine;

public class InputLifecycleTest extends GameTest {
    @Test
    public void touchesReachTheEngineOnceTheGameHasStarted() {
        // Before gameStarted is set, the view still consumes the touch, but no touchEvent reaches
        // the engine.
        touch(MotionEvent.ACTION_DOWN, 1, 10, 20, 0, 0);
        assertEquals(List.of(), touches());
        activity.gameStarted = true;
        touch(MotionEvent.ACTION_DOWN, 1, 10, 20, 0, 0);
        // Pointer index 1 sits in the action's pointer-index bits, from bit 8 up.
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << 8), 2, 10, 20, 30, 40);
        touch(MotionEvent.ACTION_MOVE, 2, 11, 21, 31, 41);
        touch(MotionEvent.ACTION_POINTER_UP | (1 << 8), 2, 11, 21, 31, 41);
        touch(MotionEvent.ACTION_UP, 1, 12, 22, 0, 0);
        // A down or up event reports only the pointer that acted, while a move reports every
        // pointer; the last argument is the pointer id plus one, so pointer 1 shows up as 2.
        assertEquals(List.of("touchEvent(1, 10, 20, 1)", "touchEvent(1, 30, 40, 2)", "touchEvent(2, 11, 21, 1)",
                "touchEvent(2, 31, 41, 2)", "touchEvent(0, 31, 41, 2)", "touchEvent(0, 12, 22, 1)"), touches());
    }

    @Test
    public void lifecycleReachesTheEngineAndTheSounds() throws Exception {
        assertTrue(GameStart.engineCalls().contains("cc(10, )"));
        GameStart.drawFrames(1280, 720, 3);
        // Plays one sound from a three-byte buffer on the game thread, which puts it in player
        // slot 0.
        GameStart.onGameThread(() -> AudioEngine.playSoundFromBuffer(new byte[] {1, 2, 3}, 5, 0, false, 1f, false));
        MediaPlayer player = SoundEngine.getInstance().players[0];
        assertTrue(player.isPlaying());
        // Pausing the activity pauses the playing sound, and resuming starts it again.
        controller.pause();
        assertFalse(player.isPlaying());
        controller.resume();
        assertTrue(player.isPlaying());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEngineGets("cc(12, )");
        // Cleared so the cc(10, ) expected after restart can't be matched by the one logged at
        // launch.
        Engine.CALLS.clear();
        controller.pause().stop();
        assertEngineGets("cc(13, )");
        controller.restart().resume();
        assertEngineGets("cc(10, )");
        BillingHelper billing = activity.billingHelper;
        // Destroying the activity releases the media player (shadow state END), both native layers
        // and the billing helper, clears the activity's billingHelper field and kills the process
        // as recorded by ShadowProcess.
        controller.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, ((ShadowMediaPlayer) org.robolectric.shadow.api.Shadow.extract(player)).getState());
        assertEngineGets("releaseJNI()");
        assertEngineGets("audio.releaseJNI()");
        assertTrue(ReflectionHelpers.<Boolean>getField(billing, "disposed"));
        assertNull(activity.billingHelper);
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    /**
     * Pointer ids equal their index; pointer 0 takes x0,y0 and every later pointer takes x1,y1.
     */
    private void touch(int action, int count, int x0, int y0, int x1, int y1) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = i == 0 ? x0 : x1;
            coords[i].y = i == 0 ? y0 : y1;
        }
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, count, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        // The game view has to report every touch as consumed, whether or not the game has
        // started.
        assertTrue(activity.getGameView().dispatchTouchEvent(event));
        // The empty task gives the touch's game-thread work a turn to run before the log is read.
        GameStart.onGameThread(() -> { });
    }

    private static List<String> touches() {
        return GameStart.engineCalls().stream().filter(c -> c.startsWith("touchEvent")).collect(Collectors.toList());
    }
}
