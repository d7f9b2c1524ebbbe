/*
 * Stand-in for the platform's EGLContext, whose static EGL instance loads the GPU driver's native
 * EGL at class load; there is none here. Robolectric never acquires javax.* classes, so the
 * platform's own class would be loaded unshadowed.
 */
package javax.microedition.khronos.egl;

import javax.microedition.khronos.opengles.GL;

public abstract class EGLContext {
    public static EGL getEGL() {
        return new com.google.android.gles_jni.EGLImpl();
    }

    public abstract GL getGL();
}
