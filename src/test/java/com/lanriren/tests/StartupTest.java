/*
 * Checks the start-up work the renderer does frame by frame, the promotion and config report
 * against a local GameServer, cache clearing on a version change, icon downloads, and how
 * malformed or partial server replies are handled. frames() draws 1280x720 frames through
 * GameStart, and calls() and steps() read the engine's call log. abc() sends a reply to
 * activity.abc on the game thread and then posts two empty tasks so the follow-up work gets a
 * turn. Files live in ResourceManager's cache directory, reached through cache().
 */
package com.lanriren.tests;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.ads.InterstitialAd;
import com.lanriren.engine.GameContext;
import com.lanriren.engine.GameUtils;
import com.lanriren.engine.LogUtil;
import com.lanriren.engine.RemoteConfig;
import com.lanriren.engine.ResourceManager;
import com.lanriren.gunonline.CustomMainActivity;
import com.lanriren.start.GameStart;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import standin.engine.Engine;
import standin.server.GameServer;

public class StartupTest extends GameTest {
    /**
     * A full promotion entry; replyErrorPaths expects it logged as ap(101, n, 2, u).
     */
    private static final String ENTRY = "{\"GameID\":101,\"Priority\":2,\"URL\":\"u\",\"GameName\":\"n\"}";

    @Test
    public void startUpFramesRunTheirWorkOnTheirFrames() throws Exception {
        write(cache("gameConfig.sav"), "0");
        write(cache("data1.bin"), "old");
        write(cache("mc2/a.bin"), "old");
        frames(2);
        // Frames 1 and 2 set up the native layer with the assets, cache path, language and
        // package, create the icons folder, bump the saved version from 0 to 1 and clear stale
        // data.
        assertTrue(calls().contains("main.sa(assets, " + ResourceManager.getInstance().getCacheDir() + ", en, com.lanriren.gunonline)"));
        assertTrue(cache("icons").isDirectory());
        assertEquals("1", read(cache("gameConfig.sav")));
        assertFalse(cache("data1.bin").exists() || cache("mc2").exists());
        // Frame 3 copies data1.bin from the assets back into the cache, creates the billing helper
        // and loads the interstitial.
        frames(1);
        assertArrayEquals(activity.getAssets().open("data1.bin").readAllBytes(), Files.readAllBytes(cache("data1.bin").toPath()));
        assertNotNull(activity.billingHelper);
        assertTrue(((InterstitialAd) ReflectionHelpers.getField(activity, "admobInterstitial")).isLoaded());
        // Frame 4 is not yet a game step; frames 5 to 8 give one step() each.
        frames(1);
        assertEquals(0, steps());
        frames(4);
        assertEquals(4, steps());
        assertFalse(calls().contains("cc(16, US)"));
        // Frame 9 sends the country and then cc(17, 1).
        frames(1);
        assertEngineGets("cc(16, US)");
        assertEngineGets("cc(17, 1)");
        // Frames 10 to 50 leave the game unstarted, and frame 51 starts it.
        frames(41);
        assertFalse(activity.gameStarted);
        frames(1);
        assertTrue(activity.gameStarted);
        RemoteConfig.hasError = true;
        frames(149);
        RemoteConfig.hasError = false;
        frames(1);
        // Steps run on frames 5 to 201, 197 in all; hasError during frames 52 to 200, cleared
        // before frame 201, leads to no cc(5, ).
        assertEquals(197, steps());
        assertFalse(calls().contains("cc(5, )"));
        RemoteConfig.hasError = true;
        // With the renderer's frameCounter forced to 200 and hasError set, the next frame sends
        // cc(5, ).
        ReflectionHelpers.setField(ReflectionHelpers.getField(activity.getGameView(), "mRenderer"), "frameCounter", 200);
        frames(1);
        assertEngineGets("cc(5, )");
    }

    @Test
    public void reportReachesTheServerAndItsReplyTheEngine() throws Exception {
        GameServer server = server();
        server.received.clear();
        frames(3);
        // The report has not gone out after 7 seconds of game time; one more second brings the
        // reply through to the engine.
        GameStart.pass(Duration.ofSeconds(7));
        assertFalse(activity.analyticsSent);
        GameStart.pass(Duration.ofSeconds(1));
        assertEngineGets("cc(14, ");
        List<String> calls = calls();
        // Expected log from ca() onward: the two promoted games, then the values applied from the
        // reply's configs.
        assertEquals(List.of("ca()", "ap(101, First Promoted Game, 2, market://details?id=com.example.promoted.first)",
                "ap(102, Second Promoted Game, 1, market://details?id=com.example.promoted.second)",
                "sa(3, 8)", "cc(8, Show)", "cc(20, 11)", "cc(15, 7)", "cc(14, )"), calls.subList(calls.indexOf("ca()"), calls.size()));
        assertFalse(activity.getAdvertisingId().isEmpty());
        // The login request carries these six query parameters, with the advertising id as
        // AndroidID.
        assertEquals(Set.of("platform=googleplay", "gameName=GunOnline", "AndroidID=" + activity.getAdvertisingId(),
                "Lang=en", "Country=US", "Version=1"), body(server, activity.getLoginPath()));
        byte[] icon = Files.readAllBytes(new File(GameServer.FOLDER, "icons/icon_102.sp").toPath());
        // Only icon_102 is downloaded, and it has to match the server's file byte for byte;
        // icon_101 is not fetched.
        await(() -> Arrays.equals(icon, bytes(cache("icons/icon_102.splocal"))));
        assertFalse(cache("icons/icon_101.splocal").exists());
        assertArrayEquals(new int[] {1, 2, 4, 3}, ReflectionHelpers.getField(activity, "interstitialOrder"));
        assertArrayEquals(new int[] {1, 2, 4, 3}, ReflectionHelpers.getField(activity, "rewardedOrder"));
        assertEquals(0.5, (double) ReflectionHelpers.getStaticField(CustomMainActivity.class, "adRatio"), 0);

        // Command 10 takes a URL followed by ^-separated key/value pairs and sends them as a
        // query, with Country added.
        String url = GameContext.getInstance().getGameDataUrl() + "hit";
        GameStart.onGameThread(() -> GameUtils.handleSystemCmd(10, url + "^score^42"));
        await(() -> body(server, "/gamedatas/hit") != null);
        assertEquals(Set.of("score=42", "Country=US"), body(server, "/gamedatas/hit"));
        // A trailing empty value is still sent, as note=.
        GameStart.onGameThread(() -> GameUtils.handleSystemCmd(10, url + "2^score^42^note^"));
        await(() -> body(server, "/gamedatas/hit2") != null);
        assertEquals(Set.of("score=42", "note=", "Country=US"), body(server, "/gamedatas/hit2"));
    }

    @Test
    public void cacheIsClearedOnlyWhenTheVersionCodeGrew() throws Exception {
        // A missing saved version, or 0, clears the cache and writes 1; 1, 2 or unparsable text
        // leave it.
        assertTrue(clears(null));
        assertEquals("1", read(cache("gameConfig.sav")));
        assertTrue(clears("0"));
        assertEquals("1", read(cache("gameConfig.sav")));
        assertFalse(clears("1"));
        assertFalse(clears("2"));
        assertFalse(clears("junk"));
    }

    @Test
    public void iconsAreDownloadedOnlyWhenNeitherBundledNorCached() throws Exception {
        String reply = read(new File(GameServer.FOLDER, "reply.json"));
        int before = GameContext.requestCounter;
        abc(reply);
        // With no bundled or cached icon_102, exactly one request goes out.
        assertEquals(1, GameContext.requestCounter - before);
        write(cache("icons/icon_102.splocal"), "cached");
        before = GameContext.requestCounter;
        abc(reply);
        assertEquals(0, GameContext.requestCounter - before);

        // a download that breaks off leaves no file, so the icon is fetched again later
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try (Socket client = socket.accept()) {
                    client.getInputStream().read(new byte[4096]);
                    client.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n10\r\nhalf".getBytes());
                } catch (IOException e) {
                }
            }).start();
            // The download thread is named after the connection key and the request counter, so
            // the name is computed before the call increments it.
            String name = LogUtil.getHttpConnectionKey() + GameContext.requestCounter;
            GameContext.getInstance().downloadRequest("http://" + socket.getInetAddress().getHostAddress() + ":" + socket.getLocalPort() + "/icon", "icons/icon_103.splocal", null, null);
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (thread.getName().equals(name)) {
                    // Waits up to five seconds for that download thread to finish.
                    thread.join(5000);
                }
            }
        }
        assertFalse(cache("icons/icon_103.splocal").exists());
    }

    @Test
    public void replyErrorPaths() throws Exception {
        Engine.CALLS.clear();
        // The first three replies are each dropped as a whole: no engine calls are made and ads
        // stay enabled.
        abc(reply(ENTRY, "\"InterstitialADStep\":5,\"EnableADS\":false,\"ActiveVersionCode\":1,\"OrderI\":[3]"));
        abc("not json");
        abc("{\"GameConfigs\":{\"InterstitialADStep\":8}}");
        assertEquals(List.of(), calls());
        assertTrue(adsEnabled());

        abc(reply("", "\"InterstitialADStep\":8"));
        // An empty promotion list is still applied, with the default orders and an ads-not-shown
        // flag.
        assertEquals(List.of("ca()", "sa(0, 8)", "cc(8, NotShow)", "cc(20, 0)", "cc(15, 0)", "cc(14, )"), calls());
        assertArrayEquals(new int[] {2, 1, 4, 3}, ReflectionHelpers.getField(activity, "interstitialOrder"));
        assertTrue(adsEnabled());

        Engine.CALLS.clear();
        // The second entry lacks fields, so only the first is added, the reply stops before cc(14,
        // ), and EnableADS false with ActiveVersionCode 2 leaves ads enabled.
        abc(reply(ENTRY + ",{\"GameID\":103}", "\"InterstitialADStep\":8,\"EnableADS\":false,\"ActiveVersionCode\":2"));
        assertEquals(List.of("ca()", "ap(101, n, 2, u)"), calls().subList(0, 2));
        assertFalse(calls().contains("cc(14, )"));
        assertTrue(adsEnabled());

        // With hasError set, EnableADS false at ActiveVersionCode 1 turns ads off and sends cc(5,
        // ).
        RemoteConfig.hasError = true;
        abc(reply("", "\"InterstitialADStep\":8,\"EnableADS\":false,\"ActiveVersionCode\":1"));
        assertFalse(adsEnabled());
        assertTrue(calls().contains("cc(5, )"));
    }

    private static String reply(String list, String configs) {
        return "{\"GamePromotionList\":[" + list + "],\"GameConfigs\":{" + configs + "}}";
    }

    private void abc(String json) {
        GameStart.onGameThread(() -> activity.abc(json));
        GameStart.onGameThread(() -> { });
        GameStart.onGameThread(() -> { });
    }

    private static boolean adsEnabled() {
        return ReflectionHelpers.getStaticField(CustomMainActivity.class, "adsEnabled");
    }

    /**
     * Returns whether data1.bin was removed, and asserts that data1.bin and the mc2 folder always
     * go together.
     */
    private boolean clears(String saved) throws Exception {
        File config = cache("gameConfig.sav");
        if (saved == null) {
            config.delete();
        } else {
            write(config, saved);
        }
        write(cache("data1.bin"), "x");
        write(cache("mc2/a/b.bin"), "x");
        ResourceManager.getInstance().updateCacheIfNeeded();
        assertEquals(cache("data1.bin").exists(), cache("mc2").exists());
        return !cache("data1.bin").exists();
    }

    /**
     * Finds the first request to the path and splits its query on & into a set, or returns null if
     * the path hasn't been requested.
     */
    private static Set<String> body(GameServer server, String path) {
        // Copied to an array first because the server thread may add to received while this loop
        // runs.
        for (String request : server.received.toArray(new String[0])) {
            if (request.startsWith(path + "?")) {
                return new HashSet<>(Arrays.asList(request.substring(path.length() + 1).split("&")));
            }
        }
        return null;
    }

    private static void frames(int n) {
        GameStart.drawFrames(1280, 720, n);
    }

    private static List<String> calls() {
        return GameStart.engineCalls();
    }

    private static long steps() {
        return calls().stream().filter("step()"::equals).count();
    }

    private static File cache(String name) {
        return new File(ResourceManager.getInstance().getCacheDir(), name);
    }

    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes());
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()));
    }

    /**
     * Returns null while the file is missing, so await can keep polling.
     */
    private static byte[] bytes(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Polls every 20 ms, up to 250 times (about 5 seconds), then asserts one last time.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }
}
