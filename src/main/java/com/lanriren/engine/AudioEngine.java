/*
 * Static facade that routes sound playback, pause, resume, stop, volume and seek requests, each
 * addressed by an audio id, to the SoundEngine singleton, and declares the native audio hooks.
 * init must run before any other call here: it sets up the SoundEngine players first and then the
 * native side.
 */
package com.lanriren.engine;

public class AudioEngine {
	public static void init(){
		SoundEngine.getInstance().initPlayers();
		
		// Native setup runs only after the Java-side players exist.
		initJNI();
	}
	public static native void initJNI();
	
	public static native void releaseJNI();

	/**
	 * The audioId given here is the key that later pause, resume, stop, volume and seek calls use
	 * to reach the same player.
	 */
	public static void playSoundFromBuffer(byte[] audio, int audioId, int soundID, boolean loop, final float p_volume, boolean callbackEnabled) {
		SoundEngine.getInstance().playData(audio, audioId, soundID, loop, p_volume, callbackEnabled);
	}
	
	public static void playSoundFromCharacterID(int audioId, int soundID, boolean loop, float p_volume) {
		SoundEngine.getInstance().play(audioId, soundID, loop, p_volume);
	}
	
	public static void pauseSound(int audioId) {
		SoundEngine.getInstance().pausePlayer(audioId);
	}
	
	public static void resumeSound(int audioId) {
		SoundEngine.getInstance().resumePlayer(audioId);
	}

    public static void stopSound(int audioId) {
    	SoundEngine.getInstance().stopPlayer(audioId);
    }

    public static void stopAllSounds() {
    	SoundEngine.getInstance().stopAll();
    }
    
    public static void setVolume(int audioId, float volume) {
    	SoundEngine.getInstance().setPlayerVolume(audioId, volume);
    }
    
    public static void seekToTime(int audioId, int sec) {
    	SoundEngine.getInstance().seekPlayer(audioId, sec);
    }
    
    /**
     * Unlike seekToTime, which passes seconds to seekPlayer, this passes a position to
     * restartFrom.
     */
    public static void seekToPos(int audioId, int pos) {
    	SoundEngine.getInstance().restartFrom(audioId, pos);
    }
    
    public static native void onAudioOver(int audioId, String packageName, boolean hasOverlayPermission);
}
