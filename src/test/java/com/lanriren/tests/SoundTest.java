/*
 * Drives AudioEngine's static calls on the game thread and checks the resulting SoundEngine
 * players through Robolectric's MediaPlayer shadow. Sounds play from a raw buffer, from a cached
 * sound file, or through the SoundPool for preloaded ids, and each media-player sound takes a
 * player slot. A slot is free again (isReady, audio id -1) once its sound ends, is stopped, or
 * can't be played. GameStart.pass moves time on so that playback can reach its end.
 */
package com.lanriren.tests;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.lanriren.engine.AudioEngine;
import com.lanriren.engine.GameUtils;
import com.lanriren.engine.ResourceManager;
import com.lanriren.engine.SoundEngine;
import com.lanriren.engine.SoundEngine.SoundPlayer;
import com.lanriren.start.GameStart;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class SoundTest extends GameTest {
    /**
     * One hundred zero bytes; only the length matters, as the data length and for the seek offset.
     */
    private static final byte[] AUDIO = new byte[100];

    private static SoundPlayer player(int slot) {
        return SoundEngine.getInstance().players[slot];
    }

    /**
     * Every buffer sound is played with the last flag true and offset 0.
     */
    private static void buffer(int audioId, boolean repeat, float volume) {
        GameStart.onGameThread(() -> AudioEngine.playSoundFromBuffer(AUDIO, audioId, 0, repeat, volume, true));
    }

    private static void command(int code) {
        GameStart.onGameThread(() -> GameUtils.handleSystemCmd(code, ""));
    }

    /**
     * Counts the plays recorded by the SoundPool's shadow in its private playedSounds list.
     */
    private static int poolPlays() {
        List<?> played = ReflectionHelpers.getField(shadowOf(SoundEngine.getInstance().soundPool), "playedSounds");
        return played.size();
    }

    @Test
    public void playFromBufferReportsTheEnd() throws Exception {
        buffer(5, false, 0.5f);
        SoundPlayer p = player(0);
        assertEquals(5, p.getAudioId());
        assertEquals(State.STARTED, shadowOf(p).getState());
        assertEquals(0.5f, shadowOf(p).getLeftVolume(), 0);
        assertEquals(AUDIO.length, p.dataLength);
        // Two seconds of playback take the shadow player past the end, so the engine hears
        // onAudioOver and the slot is freed with audio id -1.
        GameStart.pass(Duration.ofSeconds(2));
        assertEngineGets("onAudioOver(5, ");
        assertTrue(p.isReady());
        assertEquals(-1, p.getAudioId());
    }

    @Test
    public void playSoundIdFromPoolOrCache() throws Exception {
        // Sound 1 is one of the preloaded ids, so it plays through the pool and player 0 stays
        // free.
        GameStart.onGameThread(() -> AudioEngine.playSoundFromCharacterID(7, 1, false, 1f));
        assertEquals(1, poolPlays());
        assertTrue(player(0).isReady());
        // A cached file sd_9.sd makes sound 9 play through a media player with the file's 60 bytes
        // as its data.
        File sound = new File(ResourceManager.getInstance().getCacheDir() + "sound/sd_9.sd");
        sound.getParentFile().mkdirs();
        Files.write(sound.toPath(), new byte[60]);
        GameStart.onGameThread(() -> AudioEngine.playSoundFromCharacterID(8, 9, false, 0.7f));
        assertEquals(8, player(0).getAudioId());
        assertEquals(60, player(0).dataLength);
        assertEquals(State.STARTED, shadowOf(player(0)).getState());
        assertEquals(0.7f, shadowOf(player(0)).getLeftVolume(), 0);
        // Sound 11 has neither a preload nor a cache file, so nothing plays: no pool play is added
        // and player 1 stays free.
        GameStart.onGameThread(() -> AudioEngine.playSoundFromCharacterID(10, 11, false, 1f));
        assertTrue(player(1).isReady());
        assertEquals(1, poolPlays());
    }

    @Test
    public void soundsThatCannotPlayGiveTheirSlotBack() throws Exception {
        // A null media info makes the shadow players fail to prepare, so both the buffer path and
        // the file path have to give slot 0 back.
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        buffer(5, false, 1f);
        assertTrue(player(0).isReady());
        File sound = new File(ResourceManager.getInstance().getCacheDir() + "sound/sd_9.sd");
        sound.getParentFile().mkdirs();
        Files.write(sound.toPath(), new byte[60]);
        GameStart.onGameThread(() -> AudioEngine.playSoundFromCharacterID(8, 9, false, 1f));
        assertTrue(player(0).isReady());
    }

    @Test
    public void controlsActOnThePlayerOfTheId() throws Exception {
        buffer(5, false, 1f);
        buffer(6, false, 1f);
        SoundPlayer p = player(0);
        // Each control looks up the player by audio id, so sound 6 in player 1 is untouched.
        GameStart.onGameThread(() -> AudioEngine.pauseSound(5));
        assertEquals(State.PAUSED, shadowOf(p).getState());
        assertEquals(State.STARTED, shadowOf(player(1)).getState());
        GameStart.onGameThread(() -> AudioEngine.resumeSound(5));
        assertEquals(State.STARTED, shadowOf(p).getState());
        GameStart.onGameThread(() -> AudioEngine.setVolume(5, 0.3f));
        assertEquals(0.3f, shadowOf(p).getLeftVolume(), 0);
        assertEquals(1f, shadowOf(player(1)).getLeftVolume(), 0);
        GameStart.onGameThread(() -> AudioEngine.seekToTime(5, 400));
        assertEquals(400, p.getCurrentPosition());
        GameStart.onGameThread(() -> AudioEngine.seekToPos(5, 40));
        // Seeking by byte position reopens the data source at offset 40 with the remaining 60
        // bytes, and playback carries on.
        assertEquals(DataSource.toDataSource(p.dataStream.getFD(), 40, AUDIO.length - 40), shadowOf(p).getDataSource());
        assertEquals(State.STARTED, shadowOf(p).getState());
        GameStart.onGameThread(() -> AudioEngine.stopSound(5));
        assertEquals(State.STOPPED, shadowOf(p).getState());
        // Stopping frees the slot, while the other sound keeps playing until stopAllSounds.
        assertTrue(p.isReady());
        assertEquals(State.STARTED, shadowOf(player(1)).getState());
        GameStart.onGameThread(AudioEngine::stopAllSounds);
        assertEquals(State.STOPPED, shadowOf(player(1)).getState());
        assertTrue(player(1).isReady());
    }

    @Test
    public void muteAndSuppressSilenceNewSounds() throws Exception {
        // After command 18, new buffer sounds start at volume 0 whatever volume was asked for;
        // command 19 then brings player 0 back to 1.
        command(18);
        buffer(5, false, 0.8f);
        assertEquals(0f, shadowOf(player(0)).getLeftVolume(), 0);
        GameStart.onGameThread(() -> AudioEngine.playSoundFromCharacterID(7, 1, false, 1f));
        command(19);
        assertEquals(1f, shadowOf(player(0)).getLeftVolume(), 0);
        // After command 16, buffer sounds start at volume 0 and pool sounds don't play at all;
        // command 17 restores the requested volume for new sounds.
        command(16);
        buffer(6, false, 0.8f);
        assertEquals(0f, shadowOf(player(1)).getLeftVolume(), 0);
        GameStart.onGameThread(() -> AudioEngine.playSoundFromCharacterID(7, 2, false, 1f));
        assertEquals(0, poolPlays());
        command(17);
        buffer(7, false, 0.8f);
        assertEquals(0.8f, shadowOf(player(2)).getLeftVolume(), 0);
    }

    @Test
    public void fullPoolDropsAndRepeatingKeepsItsSlot() throws Exception {
        // A repeating sound is still in its slot after two seconds: its id is kept, the slot is
        // not free, the shadow is paused and no onAudioOver is logged.
        buffer(5, true, 1f);
        GameStart.pass(Duration.ofSeconds(2));
        GameStart.onGameThread(() -> { });
        assertEquals(5, player(0).getAudioId());
        assertFalse(player(0).isReady());
        assertEquals(State.PAUSED, shadowOf(player(0)).getState());
        assertFalse(GameStart.engineCalls().toString().contains("onAudioOver"));
        // Slot 0 is held, so sounds 101 to 163 fill slots 1 to 63 and sound 164 finds no free
        // slot.
        for (int i = 1; i <= 64; i++) {
            buffer(100 + i, false, 1f);
        }
        assertEquals(163, player(63).getAudioId());
        for (int i = 0; i < 64; i++) {
            // The dropped sound replaces no slot.
            assertTrue(player(i).getAudioId() != 164);
        }
    }

    @Test
    public void assetVersionsComeFromTheSoundNames() throws Exception {
        // Versions are read from the numbers after the underscore in the sound asset names, giving
        // 1 and 2 for the bundled assets.
        assertArrayEquals(new int[] {1, 2}, ResourceManager.getInstance().listAssetVersions());
        File apk = new File(activity.getCacheDir(), "more.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/sound/x_12.wav"));
            zip.putNextEntry(new ZipEntry("assets/sound/notes.txt"));
        }
        // a second asset path adds its names to the listing of "sound"
        ReflectionHelpers.callInstanceMethod(activity.getAssets(), "addAssetPath", ClassParameter.from(String.class, apk.getPath()));
        // The extra names add 12 from x_12.wav and -1 from notes.txt, which has no number, and the
        // result is sorted ascending.
        assertArrayEquals(new int[] {-1, 1, 2, 12}, ResourceManager.getInstance().listAssetVersions());
    }
}
