/*
 * Drives GameUtils.handleSystemCmd one command code at a time through cmd, which runs it on the
 * game thread as the engine does. Each test checks the effects its code should have: started
 * intents, children of the root layout, sound players, leaderboard submissions and strings sent to
 * the engine. Tests that depend on startup work draw frames first; the others issue commands
 * straight after launch.
 */
package com.lanriren.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.VideoView;

import com.android.vending.billing.InAppBillingService;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.LeaderboardsClient;
import com.lanriren.engine.GameUtils;
import com.lanriren.engine.RemoteConfig;
import com.lanriren.engine.ResourceManager;
import com.lanriren.engine.SoundEngine;
import com.lanriren.start.GameStart;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowVideoView;

public class EngineCommandsTest extends GameTest {
    /** The engine's call GameUtils.handleSystemCmd on the game thread: its answer, or what it threw. */
    static Object cmd(int code, String data) {
        // A one-slot array carries the answer out of the lambda. A RuntimeException is returned
        // instead of thrown, so tests can assert on it; onGameThread waits for the task, so the
        // slot is filled on return.
        Object[] answer = new Object[1];
        GameStart.onGameThread(() -> {
            try {
                answer[0] = GameUtils.handleSystemCmd(code, data);
            } catch (RuntimeException e) {
                answer[0] = e;
            }
        });
        return answer[0];
    }

    /** How many engine calls start with prefix, once the game thread has run what was queued. */
    static long count(String prefix) {
        // An empty task works as a barrier: everything queued on the game thread before it has
        // run, and onGameThread's idle has run the main-looper posts.
        GameStart.onGameThread(() -> { });
        return GameStart.engineCalls().stream().filter(c -> c.startsWith(prefix)).count();
    }

    private <T extends View> T child(Class<T> type) {
        // Looks only at direct children and returns the first match, or null.
        for (int i = 0; i < activity.getRootLayout().getChildCount(); i++) {
            if (type.isInstance(activity.getRootLayout().getChildAt(i))) {
                return type.cast(activity.getRootLayout().getChildAt(i));
            }
        }
        return null;
    }

    private Intent started() throws InterruptedException {
        // Polls up to 250 times at 20 ms, about five seconds, since the intent may be started
        // after cmd returns; returns null if none came.
        for (int i = 0; i < 250; i++) {
            Intent intent = shadowOf(activity).getNextStartedActivity();
            if (intent != null) {
                return intent;
            }
            Thread.sleep(20);
        }
        return null;
    }

    private SoundEngine.SoundPlayer playSound() {
        SoundEngine.getInstance().playData(new byte[16], 5, 9, false, 1f, false);
        SoundEngine.SoundPlayer player = SoundEngine.getInstance().players[0];
        assertTrue(player.isPlaying());
        return player;
    }

    @Test
    public void buyStartsThePurchaseFlowAndTheUnpaidStoreDeliversNothing() {
        GameStart.drawFrames(1280, 720, 3);
        // Command 3 answers true and starts a buy screen carrying the sku; the default service's
        // screen delivers no cp( call.
        assertEquals(true, cmd(3, "lanriren_gunonline_099"));
        IntentForResult buy = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("lanriren_gunonline_099", buy.intent.getStringExtra("sku"));
        Instrumentation.ActivityResult result = InAppBillingService.current.purchaseScreen(buy.intent);
        shadowOf(activity).receiveResult(buy.intent, result.getResultCode(), result.getResultData());
        assertEquals(0, count("cp("));
    }

    @Test
    public void openUrlStartsAViewIntentOrOffersTheStorePage() throws Exception {
        cmd(4, "http://example.com/page");
        Intent view = started();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://example.com/page", view.getDataString());
        // With checkActivities on, Robolectric throws for intents that nothing resolves. Only the
        // chooser is registered, so the market link ends as a chooser whose EXTRA_INTENT holds the
        // http store link.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ResolveInfo chooser = new ResolveInfo();
        chooser.activityInfo = new ActivityInfo();
        chooser.activityInfo.packageName = "android";
        chooser.activityInfo.name = "Chooser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_CHOOSER), chooser);
        cmd(4, "market://details?id=com.example.game");
        Intent offered = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("http://play.google.com/store/apps/details?id=com.example.game", offered.getDataString());
    }

    @Test
    public void bannerStaysOffAndFiveAnswersTheSettingsError() {
        GameStart.drawFrames(1280, 720, 3);
        // Command 5 answers false and command 6 answers true; after RemoteConfig.markError,
        // command 5 answers true, and no AdView is ever added.
        assertEquals(false, cmd(5, "1"));
        assertEquals(true, cmd(6, "1"));
        RemoteConfig.markError();
        assertEquals(true, cmd(5, "0"));
        assertNull(child(AdView.class));
    }

    @Test
    public void backRunsTheDefaultAction() {
        // Command 7 finishes the activity without sending cc(12, ).
        cmd(7, "");
        assertTrue(activity.isFinishing());
        assertEquals(0, count("cc(12, "));
    }

    @Test
    public void leaderboardsAndScoresWaitForSignIn() {
        // A score sent before sign-in is not submitted. Command 8 first starts sign-in with 9001
        // and opens the leaderboard once the result arrives; after that it opens it directly with
        // 9004, and scores are submitted.
        cmd(9, "500");
        assertTrue(LeaderboardsClient.SUBMITTED.isEmpty());
        cmd(8, "");
        IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(9001, signIn.requestCode);
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent().putExtra(GoogleSignInAccount.ACCOUNT_EXTRA, "player1"));
        assertEquals("com.google.android.gms.games.SHOW_LEADERBOARD", shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        cmd(8, "");
        assertEquals(9004, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        cmd(9, "700");
        assertEquals(Arrays.asList("=700"), LeaderboardsClient.SUBMITTED);
    }

    @Test
    public void videoPlaysFromTheCacheAndReportsStartAndEnd() throws Exception {
        File video = new File(ResourceManager.getInstance().getCacheDir() + "video/intro.mp4");
        // Both mkdirs and createNewFile must return true, so the directory must not exist yet; the
        // empty file only has to exist at the path command 11 builds from "intro".
        assertTrue(video.getParentFile().mkdirs() && video.createNewFile());
        SoundEngine.SoundPlayer player = playSound();
        cmd(11, "intro");
        VideoView view = child(VideoView.class);
        ShadowVideoView shadow = shadowOf(view);
        assertEquals(video, new File(shadow.getVideoPath()));
        assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());
        // Starting the video pauses the playing sound and sends cc(3, ); completion hides the
        // view, resumes the sound and sends cc(4, ).
        assertFalse(player.isPlaying());
        assertEngineGets("cc(3, )");
        shadow.getOnCompletionListener().onCompletion(null);
        assertEquals(View.INVISIBLE, view.getVisibility());
        assertTrue(player.isPlaying());
        assertEngineGets("cc(4, )");
    }

    @Test
    public void textBoxShowsTheTextAndDoneSendsWhatIsTyped() throws Exception {
        cmd(14, "name");
        EditText box = child(EditText.class);
        assertEquals("name", box.getText().toString());
        box.setText("typed");
        // Done sends the typed text as cc(2, ...) and hides the box; command 14 with empty text
        // still shows it, and command 15 hides it.
        box.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEngineGets("cc(2, typed)");
        assertEquals(View.INVISIBLE, box.getVisibility());
        cmd(14, "");
        assertEquals(View.VISIBLE, box.getVisibility());
        box.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEngineGets("cc(2, )");
        cmd(14, "again");
        cmd(15, "");
        assertEquals(View.INVISIBLE, box.getVisibility());
    }

    @Test
    public void soundCommandsReachThePlayers() {
        SoundEngine sound = SoundEngine.getInstance();
        SoundEngine.SoundPlayer player = playSound();
        cmd(16, "");
        // Commands 16 and 17 mute and unmute; 18 and 19 also set the player's volume to 0 and 1.
        // Command 22 pauses, 21 resumes, and 20 stops while leaving the player ready.
        assertTrue(sound.isSoundMuted(9));
        cmd(17, "");
        assertFalse(sound.isSoundMuted(9));
        cmd(18, "");
        assertTrue(sound.isSoundMuted(9));
        assertEquals(0f, shadowOf(player).getLeftVolume(), 0f);
        cmd(19, "");
        assertFalse(sound.isSoundMuted(9));
        assertEquals(1f, shadowOf(player).getLeftVolume(), 0f);
        cmd(22, "");
        assertFalse(player.isPlaying());
        cmd(21, "");
        assertTrue(player.isPlaying());
        cmd(20, "");
        assertFalse(player.isPlaying());
        assertTrue(player.isReady());
    }

    @Test
    public void reportPermissionAndDeviceInfoAnswers() throws Exception {
        GameStart.drawFrames(1280, 720, 3);
        // Command 23 answers false until the eight seconds pass, then true.
        assertEquals(false, cmd(23, ""));
        GameStart.pass(Duration.ofSeconds(8));
        assertEquals(true, cmd(23, ""));
        // Command 24 answers true for INTERNET and false for CAMERA, and command 25 sends the
        // default locale's country as cc(16, ...) and then cc(17, 1).
        assertEquals(true, cmd(24, "android.permission.INTERNET"));
        assertEquals(false, cmd(24, "android.permission.CAMERA"));
        cmd(25, "");
        assertEngineGets("cc(16, " + Locale.getDefault().getCountry() + ")");
        assertEngineGets("cc(17, 1)");
    }

    @Test
    public void unlistedCodesAnswerTrueAndBadNumbersThrow() {
        // Unknown codes answer true; data that is not a number makes commands 5, 6 and 9 throw
        // NumberFormatException, which cmd returns.
        assertEquals(true, cmd(99, "x"));
        assertTrue(cmd(5, "x") instanceof NumberFormatException);
        assertTrue(cmd(6, "x") instanceof NumberFormatException);
        assertTrue(cmd(9, "x") instanceof NumberFormatException);
    }
}
