/*
 * Stand-in for the native engine's audio entry points (AudioEngine's native methods): a
 * Robolectric shadow that hands each call to Engine.
 */
package standin.engine;

import com.lanriren.engine.AudioEngine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = AudioEngine.class, isInAndroidSdk = false)
public class ShadowAudioEngine {
    @Implementation
    public static void initJNI() {
        Engine.call("audio.initJNI");
    }

    @Implementation
    public static void releaseJNI() {
        Engine.call("audio.releaseJNI");
    }

    @Implementation
    public static void onAudioOver(int audioId, String packageName, boolean hasOverlayPermission) {
        Engine.call("onAudioOver", audioId, packageName, hasOverlayPermission);
    }
}
