/*
 * Stand-in for the native engine's system entry points (GameUtils' native methods): a Robolectric
 * shadow that hands each call to Engine.
 */
package standin.engine;

import com.lanriren.engine.GameUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = GameUtils.class, isInAndroidSdk = false)
public class ShadowGameUtils {
    @Implementation
    protected static void initJNI() {
        Engine.call("initJNI");
    }

    @Implementation
    protected static void releaseJNI() {
        Engine.call("releaseJNI");
    }

    @Implementation
    public static void sa(int initStep, int step) {
        Engine.call("sa", initStep, step);
    }

    @Implementation
    public static void cr() {
        Engine.call("cr");
    }

    @Implementation
    public static void op() {
        Engine.call("op");
    }

    @Implementation
    public static void ca() {
        Engine.call("ca");
    }

    @Implementation
    public static void ap(int gameId, String name, int priority, String url) {
        Engine.call("ap", gameId, name, priority, url);
    }

    @Implementation
    public static void cc(int code, String data) {
        Engine.call("cc", code, data);
    }

    @Implementation
    public static void cp(String data) {
        Engine.call("cp", data);
    }
}
