/*
 * The start: runs the game in Robolectric, its host here, as a device would. It builds
 * CustomMainActivity (create, start, resume), plays the GL thread's part (the view's renderer,
 * frame by frame, on the game thread), lets the report delay pass, waits for the game server's
 * reply, and prints what reached the engine and what the server received.
 * Run: mvn -q test -Dtest=GameStart
 */
package com.lanriren.start;

import static org.robolectric.Shadows.shadowOf;

import android.opengl.GLSurfaceView;
import android.os.Looper;

import com.lanriren.engine.MainActivity;
import com.lanriren.gunonline.CustomMainActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import standin.engine.Engine;
import standin.server.GameServer;

@RunWith(RobolectricTestRunner.class)
public class GameStart {
    public static final int FRAMES = 201;

    /** Creates, starts and resumes the game activity, then runs what its start posted. */
    public static ActivityController<CustomMainActivity> launch() {
        ActivityController<CustomMainActivity> controller = Robolectric.buildActivity(CustomMainActivity.class);
        controller.create().start().resume().visible();
        idle();
        return controller;
    }

    /** Runs the task on the game (GL) thread and waits for it, then runs what it posted. */
    public static void onGameThread(final Runnable task) {
        final CountDownLatch done = new CountDownLatch(1);
        MainActivity.getInstance().getGameView().queueEvent(new Runnable() {
            public void run() {
                try {
                    task.run();
                } finally {
                    done.countDown();
                }
            }
        });
        try {
            if (!done.await(10, TimeUnit.SECONDS)) {
                throw new IllegalStateException("the game thread did not run the task");
            }
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        idle();
    }

    /** The GL thread's part: the surface's size, then the given number of frames. */
    public static void drawFrames(int width, int height, int frames) {
        final GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(MainActivity.getInstance().getGameView(), "mRenderer");
        onGameThread(() -> renderer.onSurfaceChanged(null, width, height));
        for (int i = 0; i < frames; i++) {
            onGameThread(() -> renderer.onDrawFrame(null));
        }
    }

    /** Runs what is due on the main looper, and what is due after the given time has passed. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void pass(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    /** Waits until a call starting with the given text has reached the engine. */
    public static boolean awaitEngine(String call, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            for (String c : engineCalls()) {
                if (c.startsWith(call)) {
                    return true;
                }
            }
            Thread.sleep(20);
            idle();
        }
        return false;
    }

    public static List<String> engineCalls() {
        synchronized (Engine.CALLS) {
            return new ArrayList<>(Engine.CALLS);
        }
    }

    @Test
    public void run() throws Exception {
        CustomMainActivity activity = launch().get();
        GameServer server = new GameServer(activity.getRequestCode(), activity.getLoginPath());
        try {
            drawFrames(1280, 720, FRAMES);
            pass(Duration.ofSeconds(8));
            boolean replied = awaitEngine("cc(15", 10000);
            pass(Duration.ofSeconds(16));
            Thread.sleep(500);
            idle();
            System.out.println("== reached the engine (" + Engine.CALLS.size() + " calls; step() left out below) ==");
            for (String call : engineCalls()) {
                if (!call.equals("step()")) {
                    System.out.println("  " + call);
                }
            }
            System.out.println("== the server received ==");
            for (String request : server.received) {
                System.out.println("  " + request);
            }
            System.out.println(replied ? "the server's reply reached the engine" : "no reply reached the engine");
        } finally {
            server.stop();
        }
    }
}
