/*
 * Checks how the game view picks an EGL config, creates its context and window surface, and binds
 * them through GL2JNILib.setCurrentContext, all against a hand-written EGL10 that answers from
 * this test's fields. choose() pushes the view settings through GL2JNILib, reads the chooser out
 * of the game view by reflection and runs it against that EGL10. eglChooseConfig answers from the
 * coverage list when the spec holds key 0x30e2, and from the plain list otherwise. Each test sets
 * plain, coverage, extensions and context before the call that reads them, while contextAttributes
 * and current record what the code passed in so it can be asserted afterward.
 */
package com.lanriren.tests;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.opengl.GLSurfaceView;

import com.lanriren.engine.GL2JNILib;

import java.util.List;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class GlSurfaceTest extends GameTest {
    /**
     * The position of an attribute in this list is the index into Config.values that
     * eglGetConfigAttrib answers from; the last two entries are raw keys with no EGL10 constant.
     */
    private static final List<Integer> KEYS = List.of(EGL10.EGL_RED_SIZE, EGL10.EGL_GREEN_SIZE, EGL10.EGL_BLUE_SIZE,
            EGL10.EGL_ALPHA_SIZE, EGL10.EGL_DEPTH_SIZE, EGL10.EGL_STENCIL_SIZE, 0x30e0, 0x30e1);
    /**
     * The display and surface are bare marker objects, checked only by identity with assertSame.
     */
    private final EGLDisplay display = new EGLDisplay() { };
    private final EGLSurface surface = new EGLSurface() { };
    /**
     * Stays null until the first test assigns it, so eglCreateContext returns null before that
     * point.
     */
    private EGLContext context;
    private List<Config> plain = List.of();
    private List<Config> coverage = List.of();
    /**
     * eglQueryString returns this string whatever name is asked; configSelectionRules later
     * removes the second name to see how the chooser behaves without it.
     */
    private String extensions = "EGL_KHR_x EGL_NV_coverage_sample";
    /**
     * The attribute array last passed to eglCreateContext, kept so the test can compare it as a
     * whole.
     */
    private int[] contextAttributes;
    /**
     * The last draw surface, read surface and context given to eglMakeCurrent, in that order.
     */
    private Object[] current;

    /** A config's values in the order of KEYS. */
    private static class Config extends EGLConfig {
        /**
         * Holds one value per KEYS entry, so each Config needs eight values or a lookup of a later
         * key runs past the end of the array.
         */
        final int[] values;

        Config(int... values) {
            this.values = values;
        }
    }

    private final EGL10 egl = new StandInEgl();

    /** The GPU's EGL: answers only what GameView's chooser, factories and setCurrentContext ask. */
    private class StandInEgl implements EGL10 {
        public String eglQueryString(EGLDisplay d, int name) {
            return extensions;
        }

        public boolean eglChooseConfig(EGLDisplay d, int[] spec, EGLConfig[] out, int size, int[] count) {
            // The spec is read as attribute/value pairs, so only the even positions are searched
            // for the key.
            List<Config> found = indexOf(spec, 0x30e2) >= 0 ? coverage : plain;
            // Follows the two-call EGL pattern: a null out array asks only for the count, and
            // otherwise the count is capped at size; with three plain configs and size 2, count is
            // 2 and the first two are copied.
            count[0] = out == null ? found.size() : Math.min(found.size(), size);
            for (int i = 0; out != null && i < count[0]; i++) {
                out[i] = found.get(i);
            }
            return true;
        }

        public boolean eglGetConfigAttrib(EGLDisplay d, EGLConfig config, int attribute, int[] value) {
            // An attribute missing from KEYS reports value 0 and returns false.
            int key = KEYS.indexOf(attribute);
            value[0] = key < 0 ? 0 : ((Config) config).values[key];
            return key >= 0;
        }

        public EGLContext eglCreateContext(EGLDisplay d, EGLConfig config, EGLContext share, int[] attributes) {
            contextAttributes = attributes;
            return context;
        }

        public EGLSurface eglCreateWindowSurface(EGLDisplay d, EGLConfig config, Object window, int[] attributes) {
            return surface;
        }

        public boolean eglMakeCurrent(EGLDisplay d, EGLSurface draw, EGLSurface read, EGLContext context) {
            // Recorded on every call, so the test can see both binding and unbinding.
            current = new Object[] {draw, read, context};
            return true;
        }

        /**
         * The remaining methods give fixed false, null or 0 answers and record nothing.
         */
        public boolean eglCopyBuffers(EGLDisplay d, EGLSurface s, Object pixmap) { return false; }
        public EGLSurface eglCreatePbufferSurface(EGLDisplay d, EGLConfig c, int[] a) { return null; }
        public EGLSurface eglCreatePixmapSurface(EGLDisplay d, EGLConfig c, Object p, int[] a) { return null; }
        public boolean eglDestroyContext(EGLDisplay d, EGLContext c) { return false; }
        public boolean eglDestroySurface(EGLDisplay d, EGLSurface s) { return false; }
        public boolean eglGetConfigs(EGLDisplay d, EGLConfig[] c, int size, int[] n) { return false; }
        public EGLContext eglGetCurrentContext() { return null; }
        public EGLDisplay eglGetCurrentDisplay() { return null; }
        public EGLSurface eglGetCurrentSurface(int which) { return null; }
        public EGLDisplay eglGetDisplay(Object display) { return null; }
        public int eglGetError() { return 0; }
        public boolean eglInitialize(EGLDisplay d, int[] version) { return false; }
        public boolean eglQueryContext(EGLDisplay d, EGLContext c, int a, int[] v) { return false; }
        public boolean eglQuerySurface(EGLDisplay d, EGLSurface s, int a, int[] v) { return false; }
        public boolean eglReleaseThread() { return false; }
        public boolean eglSwapBuffers(EGLDisplay d, EGLSurface s) { return false; }
        public boolean eglTerminate(EGLDisplay d) { return false; }
        public boolean eglWaitGL() { return false; }
        public boolean eglWaitNative(int engine, Object target) { return false; }
    }

    @Test
    public void surfaceGetsTheEnginesConfigAndItsContextIsMadeCurrent() throws Exception {
        Config c565 = new Config(5, 6, 5, 0, 16, 0, 0, 0);
        Config c888 = new Config(8, 8, 8, 0, 24, 8, 0, 0);
        plain = List.of(c565, c888);
        // c565 has 5-6-5 colour, depth 16 and no stencil, so asking for 24-bit colour, depth 16
        // and stencil 8 leaves c888, with depth 24 and stencil 8, as the config that is returned.
        assertSame(c888, choose(24, 16, 8, 0, 0));
        // The engine's call log has to show that the settings were read back through
        // getViewSettings().
        assertEngineGets("getViewSettings()");
        // Assigned before createContext because eglCreateContext hands back whatever this field
        // holds at that moment.
        context = new EGLContext() {
            public GL getGL() {
                return null;
            }
        };
        // Read from GLSurfaceView's private fields by name, so the game view has to have installed
        // its own factories by the time the activity is built.
        GLSurfaceView.EGLContextFactory factory = ReflectionHelpers.getField(activity.getGameView(), "mEGLContextFactory");
        GLSurfaceView.EGLWindowSurfaceFactory surfaces = ReflectionHelpers.getField(activity.getGameView(), "mEGLWindowSurfaceFactory");
        assertSame(context, factory.createContext(egl, display, c888));
        // Expects a single attribute pair, 0x3098 with value 2, ended by EGL_NONE.
        assertArrayEquals(new int[] {0x3098, 2, EGL10.EGL_NONE}, contextAttributes);
        // Creating the context has already called eglMakeCurrent with no surfaces and no context.
        assertArrayEquals(new Object[] {EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT}, current);
        assertSame(surface, surfaces.createWindowSurface(egl, display, c888, null));
        // Argument 0 binds the created surface as both draw and read along with the context; -1
        // then unbinds all three.
        assertTrue(GL2JNILib.setCurrentContext(0));
        assertArrayEquals(new Object[] {surface, surface, context}, current);
        assertTrue(GL2JNILib.setCurrentContext(-1));
        assertArrayEquals(new Object[] {EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT}, current);
    }

    @Test
    public void configSelectionRules() {
        Config c8888 = new Config(8, 8, 8, 8, 24, 8, 0, 0);
        Config c888 = new Config(8, 8, 8, 0, 24, 8, 0, 0);
        Config c565 = new Config(5, 6, 5, 0, 24, 8, 0, 0);
        plain = List.of(c8888, c888, c565);
        // The three configs differ only in colour bits, so colour alone decides: 16 gives c565, 24
        // gives c888 and 32 gives c8888.
        assertSame(c565, choose(16, 0, 0, 0, 0));
        assertSame(c888, choose(24, 0, 0, 0, 0));
        assertSame(c8888, choose(32, 0, 0, 0, 0));

        Config d16s8 = new Config(5, 6, 5, 0, 16, 8, 0, 0);
        Config d24s0 = new Config(5, 6, 5, 0, 24, 0, 0, 0);
        plain = List.of(d16s8, d24s0, c565);
        assertSame(d16s8, choose(16, 16, 8, 0, 0));
        assertSame(d24s0, choose(16, 24, 0, 0, 0));
        assertSame(c565, choose(16, 24, 8, 0, 0));
        // No config has depth 32, and the new list has no 8-bit colour config, so both requests
        // return null instead of a nearer match.
        assertNull(choose(16, 32, 0, 0, 0));
        assertNull(choose(32, 0, 0, 0, 0));

        // The last two values fill the two unnamed keys: cov2 holds 1 and 2, cov8 holds 2 and 4.
        Config cov0 = new Config(5, 6, 5, 0, 24, 8, 0, 0);
        Config cov2 = new Config(5, 6, 5, 0, 24, 8, 1, 2);
        Config cov8 = new Config(5, 6, 5, 0, 24, 8, 2, 4);
        coverage = List.of(cov0, cov8, cov2);
        assertSame(cov2, choose(16, 0, 0, 4, 1));
        assertSame(cov8, choose(16, 0, 0, 8, 1));
        assertSame(cov0, choose(16, 0, 0, 0, 1));
        // With coverageOn 0 the spec has no 0x30e2 key, so the plain list is searched and c565
        // meets 24 depth and 8 stencil.
        assertSame(c565, choose(16, 24, 8, 4, 0));
        // Without the second extension name, a coverage request of 4 still searches the coverage
        // list but yields cov0, whose two unnamed values are 0.
        extensions = "EGL_KHR_x";
        assertSame(cov0, choose(16, 0, 0, 4, 1));
        coverage = List.of();
        // With the coverage list empty, the same request falls back to the plain list and gets its
        // first entry.
        assertSame(d16s8, choose(16, 0, 0, 4, 1));
        plain = List.of();
        // With both lists empty, the chooser throws IllegalArgumentException instead of returning
        // null.
        assertThrows(IllegalArgumentException.class, () -> choose(16, 0, 0, 0, 0));
    }

    /**
     * The settings are pushed first and the chooser is read again on every call, so each call sees
     * the current settings and lists.
     */
    private EGLConfig choose(int colour, int depth, int stencil, int coverage, int coverageOn) {
        GL2JNILib.setViewSettings(colour, depth, stencil, coverage, coverageOn);
        GLSurfaceView.EGLConfigChooser chooser = ReflectionHelpers.getField(activity.getGameView(), "mEGLConfigChooser");
        return chooser.chooseConfig(egl, display);
    }

    /**
     * Steps by two so a value equal to the key is never taken for an attribute; returns -1 when
     * the key is absent.
     */
    private static int indexOf(int[] spec, int key) {
        for (int i = 0; i < spec.length; i += 2) {
            if (spec[i] == key) {
                return i;
            }
        }
        return -1;
    }
}
