/*
 * Stand-in for the native engine's start-up entry point (MainActivity's native sa): a Robolectric
 * shadow that hands the call to Engine.
 */
package standin.engine;

import android.content.res.AssetManager;

import com.lanriren.engine.MainActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(value = MainActivity.class, isInAndroidSdk = false)
public class ShadowMainActivity extends ShadowActivity {
    @Implementation
    protected static void sa(AssetManager assets, String configPath, String language, String packageName) {
        Engine.call("main.sa", assets != null ? "assets" : null, configPath, language, packageName);
    }
}
