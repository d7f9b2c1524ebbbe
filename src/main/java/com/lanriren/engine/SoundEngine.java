/*
 * Plays game sounds in two ways: ids preloaded into a SoundPool are fired straight from it, and
 * every other id is streamed through one of 64 reusable MediaPlayer slots, fed from a cached sound
 * file or from raw bytes written to a temporary file. Each slot is tagged with the caller's
 * audioId, which the pause, seek, volume, restart and stop calls search for, and is freed again by
 * clearState. A shared completion listener frees finished slots and, where a slot asked for it,
 * reports the end to AudioEngine on the game thread. initPlayers must run before any call that
 * touches players, and the muted and suppressed flags decide the volume of each new sound.
 */
package com.lanriren.engine;

import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;

public class SoundEngine {
    private static SoundEngine instance = null;
    /**
     * Maps a sound id to the ID SoundPool returned for it; null until loadSounds creates it.
     */
    public HashMap<Integer, Integer> soundIds;
    /**
     * Ids the pool was asked to load; null when loadSounds never ran or got none, which sends
     * every sound to the player slots.
     */
    public int[] loadedIds;
    public boolean muted = false;
    public boolean suppressed = false;
    private int maxPlayers = 64;
    public MediaPlayer.OnCompletionListener completionListener;
    /**
     * Entries stay null until initPlayers fills them, so every slot method needs that call first.
     */
    public SoundPlayer[] players = new SoundPlayer[maxPlayers];
    public SoundPool soundPool;

    /**
     * MediaPlayer carrying the bookkeeping the engine needs to reuse a pool slot. ready marks the
     * slot as free; audioId is what the lookup methods (pausePlayer, seekPlayer, stopPlayer and
     * the rest) match against.
     */
    public class SoundPlayer extends MediaPlayer {
        private boolean looping = false;
        /**
         * Byte length of the current data, which restartFrom uses to work out how much to play
         * from an offset.
         */
        public long dataLength = -1;
        private boolean ready = true;
        private boolean callbackEnabled = false;
        /**
         * Kept open after start so restartFrom can reuse its descriptor; closed only when the slot
         * is reused for another sound.
         */
        public FileInputStream dataStream;
        private int audioId = -1;

        /**
         * Frees the slot without closing dataStream or stopping the MediaPlayer; audioId goes back
         * to -1, so lookups by -1 land on free slots.
         */
        public void clearState() {
            looping = false;
            ready = true;
            callbackEnabled = false;
            audioId = -1;
            dataLength = -1;
        }

        public boolean isCallbackEnabled() {
            return callbackEnabled;
        }

        public boolean isRepeating() {
            return looping;
        }

        public boolean isReady() {
            return ready;
        }

        public void setCallbackEnabled(boolean newVal) {
            callbackEnabled = newVal;
        }

        public void setRepeating(boolean newVal) {
            looping = newVal;
        }

        public void setReady(boolean newVal) {
            ready = newVal;
        }

        public void setAudioId(int newAudioId) {
            audioId = newAudioId;
        }

        public int getAudioId() {
            return audioId;
        }
    }

    public SoundEngine() {
        new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
            }
        };
        // The listener finds the slot by identity. A repeating slot is only paused and stays
        // claimed, which lets resumeAll start it again; any other slot is freed.
        completionListener = new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                for (int i = 0; i < players.length; i++) {
                    if (players[i] == mediaPlayer) {
                        SoundPlayer mp = players[i];
                        if (mp.isRepeating()) {
                            mp.pause();
                        } else {
                            int id = mp.getAudioId();
                            // Only playSoundData turns callbackEnabled on, so sounds started by
                            // playSound never reach onAudioOver.
                            if (id != -1 && mp.isCallbackEnabled()) {
                                // The id is read before clearState resets it to -1, and the report
                                // runs later on the game thread rather than inside MediaPlayer's
                                // callback.
                                ResourceManager.getInstance().postToGameThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        AudioEngine.onAudioOver(id, GameContext.getInstance().invokeActivityGetter(), ResourceManager.getInstance().hasOverlayPermission());
                                    }
                                });
                            }
                            mp.clearState();
                        }
                        break;
                    }
                }
            }
        };
    }

    /**
     * Creates the shared engine on first call and returns the same one afterwards.
     */
    public static SoundEngine getInstance() {
        if (instance == null) {
            instance = new SoundEngine();
        }
        return instance;
    }

    /**
     * Claims the first free slot by clearing its ready flag; returns null when all 64 are busy.
     */
    private SoundPlayer acquireFreePlayer() {
        for (int i = 0; i < players.length; i++) {
            SoundPlayer player = players[i];
            if (player.isReady()) {
                player.setReady(false);
                return player;
            }
        }
        return null;
    }

    /**
     * Sets volume 1 on every claimed or repeating slot, not the volume each sound was started
     * with.
     */
    public void unmute() {
        muted = false;
        for (int i = 0; i < maxPlayers; i++) {
            if (players[i].isReady() == false || players[i].isRepeating()) {
                players[i].setVolume(1, 1);
            }
        }
    }

    public void unsuppress() {
        suppressed = false;
    }

    /**
     * Linear scan of loadedIds; false before loadSounds has stored any.
     */
    public boolean isSoundLoaded(int id) {
        if (loadedIds == null) {
            return false;
        }
        for (int i = 0; i < loadedIds.length; i++) {
            if (loadedIds[i] == id) {
                return true;
            }
        }
        return false;
    }

    /**
     * audioId tags the slot for later control while id picks the sound; pool sounds ignore
     * audioId, bg and volume. The file is opened before a slot is claimed, so a missing file
     * throws without using one; id 7 reads <cacheDir>/sound/sd_7.sd.
     */
    public void playSound(int audioId, int id, boolean bg, float volume) {
        FileInputStream mLocalFis = null;
        SoundPlayer mPlayer = null;
        try {
            if (isSoundLoaded(id)) {
                playFromPool(id);
            } else {
                String filename = ResourceManager.getInstance().getCacheDir() + "/sound/sd_" + id + ".sd";
                File f = new File(filename);
                mLocalFis = new FileInputStream(f);
                mPlayer = acquireFreePlayer();
                // With all slots busy the sound is dropped silently.
                if (mPlayer == null) {
                    mLocalFis.close();
                    return;
                }
                mPlayer.reset();
                // The stream the slot kept from its last sound is no longer needed.
                if (mPlayer.dataStream != null) {
                    mPlayer.dataStream.close();
                }
                mPlayer.setDataSource(mLocalFis.getFD());
                mPlayer.setAudioId(audioId);
                mPlayer.setOnCompletionListener(completionListener);
                mPlayer.setRepeating(bg);
                // A muted sound still plays at volume 0 in a claimed slot, so a later unmute makes
                // it audible.
                if (isSoundMuted(id)) {
                    mPlayer.setVolume(0, 0);
                } else {
                    mPlayer.setVolume(volume, volume);
                }
                // prepare blocks until the data is ready; any error here or earlier lands in
                // freeFailedPlayer.
                mPlayer.prepare();
                mPlayer.start();
                mPlayer.dataStream = mLocalFis;
                mPlayer.dataLength = f.length();
            }
        } catch (Exception ex) {
            freeFailedPlayer(mPlayer, mLocalFis);
        }
    }

    /**
     * Separator from ResourceManager followed by "mp4".
     */
    public String getVideoSuffix() {
        return ResourceManager.getInstance().getExtensionSeparator() + RemoteConfig.getMp4Extension();
    }

    /**
     * Plays at full volume with priority 0, no loop and normal rate. An id in loadedIds whose
     * asset failed to load has no soundIds entry and plays nothing; loadSounds sets soundIds
     * whenever it sets loadedIds, so the lookup needs no null check.
     */
    public void playFromPool(int id) {
        if (isSoundMuted(id)) {
            return;
        }
        if (soundIds.containsKey(id)) {
            int soundId = soundIds.get(id);
            soundPool.play(soundId, 1, 1, 0, 0, 1);
        }
    }

    public void play(int audioId, int id, boolean bg, float volume) {
        playSound(audioId, id, bg, volume);
    }

    public void playData(byte[] data, int audioId, int id, boolean bg, float volume, boolean callbackEnabled) {
        playSoundData(data, audioId, id, bg, volume, callbackEnabled);
    }

    /**
     * Same slot path as playSound, with the bytes going through a temporary file and
     * callbackEnabled passed on to the completion listener.
     */
    public void playSoundData(byte[] data, int audioId, int id, boolean bg, float volume, boolean callbackEnabled) {
        if (isSoundLoaded(id)) {
            playFromPool(id);
        } else {
            FileInputStream mLocalFis = null;
            SoundPlayer mPlayer = null;
            try {
                // The raw sound data is written to a temporary cache file so MediaPlayer can read it
                File f = File.createTempFile("tmep", getMp3Extension(), MainActivity.getInstance().getCacheDir());
                // deleteOnExit covers a write that fails; otherwise the file is deleted as soon as
                // it is open for reading.
                f.deleteOnExit();
                FileOutputStream mLocalFos = new FileOutputStream(f);
                mLocalFos.write(data);
                mLocalFos.close();
                mLocalFis = new FileInputStream(f);
                // The open stream keeps the data readable after its name is gone.
                f.delete();
                // If no slot is free the stream is closed and, with the file already deleted, the
                // data is gone.
                mPlayer = acquireFreePlayer();
                if (mPlayer == null) {
                    mLocalFis.close();
                    return;
                }
                mPlayer.reset();
                // The stream the slot kept from its last sound is no longer needed.
                if (mPlayer.dataStream != null) {
                    mPlayer.dataStream.close();
                }
                mPlayer.setDataSource(mLocalFis.getFD());
                mPlayer.setAudioId(audioId);
                mPlayer.setOnCompletionListener(completionListener);
                mPlayer.setRepeating(bg);
                mPlayer.setCallbackEnabled(callbackEnabled);
                if (isSoundMuted(id)) {
                    mPlayer.setVolume(0, 0);
                } else {
                    mPlayer.setVolume(volume, volume);
                }
                mPlayer.prepare();
                mPlayer.start();
                mPlayer.dataStream = mLocalFis;
                mPlayer.dataLength = data.length;
            } catch (Exception ex) {
                freeFailedPlayer(mPlayer, mLocalFis);
            }
        }
    }

    /**
     * A slot claimed for a sound that could not start is freed again, so pauseAll and resumeAll
     * leave it alone, and the file opened for it is closed.
     */
    private void freeFailedPlayer(SoundPlayer player, FileInputStream stream) {
        if (player != null) {
            player.clearState();
        }
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Acts only on the first slot whose audioId equals id; later slots with the same id are left
     * alone.
     */
    public void resumePlayer(int id) {
        for (int i = 0; i < maxPlayers; i++) {
            SoundPlayer mp = players[i];
            // Passing -1 matches the first free slot, since clearState sets audioId to -1.
            if (mp.getAudioId() != id) {
                continue;
            }
            players[i].start();
            return;
        }
    }

    public void pausePlayer(int id) {
        for (int i = 0; i < maxPlayers; i++) {
            SoundPlayer mp = players[i];
            if (mp.getAudioId() != id) {
                continue;
            }
            // Checking isPlaying leaves a slot that is already paused or finished untouched.
            if (players[i].isPlaying()) {
                players[i].pause();
            }
            return;
        }
    }

    /**
     * The volume is not stored; mute, unmute and the next play on the slot overwrite it.
     */
    public void setPlayerVolume(int id, float volume) {
        for (int i = 0; i < maxPlayers; i++) {
            if (players[i].getAudioId() != id) {
                continue;
            }
            players[i].setVolume(volume, volume);
            return;
        }
    }

    /**
     * newPos is a byte offset into the data, not a time: with dataLength 1000 and newPos 200 the
     * player reopens the same descriptor and plays the last 800 bytes. A failure is swallowed and
     * the slot stays claimed.
     */
    public void restartFrom(int id, int newPos) {
        for (int i = 0; i < maxPlayers; i++) {
            SoundPlayer mp = players[i];
            if (mp.getAudioId() != id) {
                continue;
            }
            try {
                mp.reset();
                mp.setDataSource(mp.dataStream.getFD(), newPos, mp.dataLength - newPos);
                mp.prepare();
                mp.start();
            } catch (Exception ex) {
            }
            return;
        }
    }

    /**
     * seekTo takes milliseconds, and start follows so a paused slot plays from the new position.
     */
    public void seekPlayer(int id, int newPos) {
        for (int i = 0; i < maxPlayers; i++) {
            SoundPlayer mp = players[i];
            if (mp.getAudioId() != id) {
                continue;
            }
            mp.seekTo(newPos);
            mp.start();
            return;
        }
    }

    public void stopPlayer(int id) {
        for (int i = 0; i < maxPlayers; i++) {
            SoundPlayer mp = players[i];
            if (mp.getAudioId() != id) {
                continue;
            }
            // Stopping this way fires no completion callback, so onAudioOver is not reported for
            // this sound.
            mp.stop();
            mp.clearState();
            return;
        }
    }

    /**
     * Loads every asset listed by ResourceManager into a new SoundPool with at most 9 simultaneous
     * streams. Entries of -1 are skipped, and an asset that fails to open is left out of soundIds
     * while staying in loadedIds. SoundPool.load returns at once and decodes in the background.
     */
    public void loadSounds() {
        loadedIds = ResourceManager.getInstance().listAssetVersions();
        if (loadedIds == null) {
            return;
        }
        soundPool = new SoundPool(9, AudioManager.STREAM_MUSIC, 0);
        soundIds = new HashMap<>();
        for (int i = 0; i < loadedIds.length; i++) {
            int id = loadedIds[i];
            if (id == -1) {
                continue;
            }
            try {
                String filename = "sound/sd_" + id + ResourceManager.getInstance().getFileSuffix();
                AssetFileDescriptor afd = MainActivity.getInstance().getAssetManager().openFd(filename);
                soundIds.put(id, soundPool.load(afd, 1));
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Outside debug builds loadSounds is not called, so loadedIds stays null and every sound goes
     * through the player slots.
     */
    public void initPlayers() {
        for (int i = 0; i < players.length; i++) {
            players[i] = new SoundPlayer();
        }
        if (MainActivity.getInstance().isDebugBuild()) {
            loadSounds();
        }
    }

    /**
     * Only claimed or repeating slots are silenced now; later sounds pick up the flag through
     * isSoundMuted.
     */
    public void mute() {
        muted = true;
        for (int i = 0; i < maxPlayers; i++) {
            if (players[i].isReady() == false || players[i].isRepeating()) {
                players[i].setVolume(0, 0);
            }
        }
    }

    /**
     * Changes no volume now; only sounds started afterwards that isSuppressible selects are
     * affected.
     */
    public void suppress() {
        suppressed = true;
    }

    /**
     * Acts on claimed slots and repeating ones, the same set that mute and resumeAll use.
     */
    public void pauseAll() {
        for (int i = 0; i < maxPlayers; i++) {
            if (players[i].isReady() == false || players[i].isRepeating()) {
                players[i].pause();
            }
        }
    }

    /**
     * releaseJNI is queued to run later on the game view, while the players and the pool are
     * released at once.
     */
    public void release() {
        MainActivity.getInstance().getGameView().queueEvent(new Runnable() {
            @Override
            public void run() {
                AudioEngine.releaseJNI();
            }
        });
        for (int i = 0; i < maxPlayers; i++) {
            if (players[i] != null) {
                players[i].release();
            }
        }
        if (soundPool != null) {
            soundPool.release();
        }
    }

    /**
     * Does nothing in test mode. A repeating slot that the completion listener paused is started
     * again here.
     */
    public void resumeAll() {
        if (MainActivity.getInstance().isTestMode()) {
            return;
        }
        for (int i = 0; i < maxPlayers; i++) {
            if (players[i].isReady() == false || players[i].isRepeating()) {
                players[i].start();
            }
        }
    }

    /**
     * Stops claimed slots, then frees every slot, leaving each dataStream open until the slot is
     * reused.
     */
    public void stopAll() {
        for (int i = 0; i < maxPlayers; i++) {
            if (players[i].isReady() == false || players[i].isRepeating()) {
                players[i].stop();
            }
            players[i].clearState();
        }
    }

    /**
     * Mute and suppress each apply only to ids the activity selects through isMutable and
     * isSuppressible respectively.
     */
    public boolean isSoundMuted(int id) {
        // A flag counts only with its matching test: muted with isMutable(id) false and suppressed
        // off gives false, so the sound plays at its volume.
        if (muted && MainActivity.getInstance().isMutable(id)) {
            return true;
        }
        if (suppressed && MainActivity.getInstance().isSuppressible(id)) {
            return true;
        }
        return false;
    }

    /**
     * Returns a fixed string; the getters from here to the end of the class likewise touch no
     * engine state.
     */
    public String getHttpPrefix() {
        return "http://";
    }

    public String getGameConfigsKey() {
        return "GameConfigs";
    }

    public String getInterstitialStepKey() {
        return "InterstitialADStep";
    }

    public String getInterstitialInitStepKey() {
        return "InterstitialADInitStep";
    }

    public String getShowMoreGameKey() {
        return "ShowMoreGame";
    }

    public String getShowFacebookAdKey() {
        return "ShowFacebookAD";
    }

    public String getShowVideoRewardKey() {
        return "ShowVReward";
    }

    public String getShowVideoInterKey() {
        return "ShowVInter";
    }

    public String getShowUnityRewardKey() {
        return "ShowUReward";
    }

    public String getWavExtension() {
        return "wav";
    }

    public String getPackageKey() {
        return "Package";
    }

    public String getAbcString() {
        return "abc";
    }

    public String getGetKey() {
        return "get";
    }

    /**
     * playSoundData passes this as the temp-file suffix exactly as returned.
     */
    public String getMp3Extension() {
        return "mp3";
    }

    public String getMissingConfigMessage() {
        return "did not find config file";
    }

    public String getHttpDownloadKey() {
        return "httpDownload";
    }

    public String getShowKey() {
        return "Show";
    }

}
