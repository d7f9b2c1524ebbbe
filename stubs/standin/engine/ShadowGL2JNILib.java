/*
 * Stand-in for the native engine's view and input entry points (GL2JNILib's native methods):
 * a Robolectric shadow that hands each call to Engine.
 */
package standin.engine;

import com.lanriren.engine.GL2JNILib;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = GL2JNILib.class, isInAndroidSdk = false)
public class ShadowGL2JNILib {
    @Implementation
    public static void resize(int w, int h) {
        Engine.call("resize", w, h);
    }

    @Implementation
    public static void step() {
        Engine.call("step");
    }

    @Implementation
    public static void touchEvent(int action, int x, int y, int id) {
        Engine.call("touchEvent", action, x, y, id);
    }

    @Implementation
    public static void getViewSettings() {
        Engine.call("getViewSettings");
    }
}
