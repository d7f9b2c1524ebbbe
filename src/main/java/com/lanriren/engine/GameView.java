/*
 * Hosts the game's OpenGL ES rendering in an Android GLSurfaceView and forwards touch input to the
 * native side. The constructor keeps the EGL context across pauses and installs a config chooser,
 * a context factory, a window surface factory and a renderer. The chooser picks a config from
 * values read from GL2JNILib. The context factory records the display, EGL instance and context,
 * and the surface factory keeps the current window surface in the shared arrays so that
 * setCurrentContext can bind them. The renderer runs a fixed startup sequence over its first
 * frames, then calls GL2JNILib.step once per frame, while touches are posted to the game thread as
 * GL2JNILib.touchEvent calls.
 */
package com.lanriren.engine;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import java.util.StringTokenizer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

public class GameView extends GLSurfaceView {
    /**
     * These are raw EGL attribute keys and values kept as plain integers. The two coverage keys
     * are queried per config in selectConfig, and the depth encoding pair is part of
     * coverageConfigSpec.
     */
    private static int coverageBuffersKey = 0x30e0;
    private static int coverageSamplesKey = 0x30e1;
    private static int depthEncodingKey = 0x30e2;
    private static int depthEncodingNonlinear = 0x30e3;

    /**
     * Passed as the EGL_RENDERABLE_TYPE value in both config specs.
     */
    private static int glesVersionBit = 0x00000004;

    /**
     * Paired with the value 2 in the attribute list given to eglCreateContext.
     */
    private static int contextClientVersionKey = 0x3098;

    private static int[] pbufferSpec = {
        EGL10.EGL_WIDTH, 1,
        EGL10.EGL_HEIGHT, 1,
        EGL10.EGL_NONE
    };

    /**
     * Filled in by ContextFactory.createContext; until then setCurrentContext catches the failure
     * and returns false.
     */
    private EGL10 eglInstance = null;
    private EGLDisplay eglDisplay = null;
    /**
     * Tracks the latest window surface from WindowSurfaceFactory, and createContext copies it into
     * eglSurfaces[0] when it builds the arrays.
     */
    private EGLSurface eglSurface = null;
    /**
     * One-element arrays indexed by the id given to setCurrentContext; they stay null until a
     * context is created.
     */
    private EGLContext[] eglContexts = null;
    private EGLSurface[] eglSurfaces = null;

    public GameView(Context context, boolean useTransparency) {
        super(context);
        setPreserveEGLContextOnPause(true);
        setupEgl(useTransparency);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Until MainActivity reports the game started, touches are consumed and dropped, so the
        // native side gets no input during the startup frames.
        if (!MainActivity.getInstance().isGameStarted()) {
            return true;
        }

        int action      = event.getAction();
        // action_msk strips the pointer index so that ACTION_POINTER_DOWN and ACTION_POINTER_UP
        // are recognised for any finger, while ACTION_DOWN and ACTION_MOVE carry no index and are
        // compared on the full action.
        int action_msk  = action & MotionEvent.ACTION_MASK;
        final int count = event.getPointerCount();
        // This is the index of the pointer that went down or up. The shift drops the action bits.
        // Move events ignore it and loop over all pointers instead.
        int index       = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;

        // A move can report every active pointer, so each pointer is forwarded as its own event.
        if (action == MotionEvent.ACTION_MOVE) {
            for (index = 0; index < count; index++) {
                final int x = (int) event.getX(index);
                final int y = (int) event.getY(index);
                // Android pointer ids start at 0; the native side gets them shifted by one, so the
                // first finger is id 1.
                final int pointerId = event.getPointerId(index) + 1;

                // Coordinates and id are copied into finals before posting, so the runnable, which
                // runs later on the game thread, never reads the MotionEvent that Android may
                // recycle after this method returns.
                ResourceManager.getInstance().postToGameThread(new Runnable() {
                    @Override
                    public void run() {
                        // The first argument gives the event kind: 2 for a move, 1 for a press and
                        // 0 for a release (pressedFlag below).
                        GL2JNILib.touchEvent(2, x, y, pointerId);
                    }
                });
            }
        } else {
            // A press is a first finger down or an extra finger down. A release is an extra finger
            // up or the last finger up. Every other action is consumed without being forwarded.
            boolean isPressed = (action == MotionEvent.ACTION_DOWN || action_msk == MotionEvent.ACTION_POINTER_DOWN);
            if (!isPressed && action_msk != MotionEvent.ACTION_POINTER_UP && action_msk != MotionEvent.ACTION_UP) {
                return true;
            }

            final int x = (int) event.getX(index);
            final int y = (int) event.getY(index);
            final int pointerId = event.getPointerId(index) + 1;
            // For example, ACTION_POINTER_DOWN for a second finger gives index 1, pointerId 2 and
            // flag 1, and ACTION_UP gives flag 0.
            final int pressedFlag = isPressed ? 1 : 0;

            ResourceManager.getInstance().postToGameThread(new Runnable() {
                @Override
                public void run() {
                    GL2JNILib.touchEvent(pressedFlag, x, y, pointerId);
                }
            });
        }

        // Returning true for every event, dropped ones included, keeps the view receiving the rest
        // of each gesture.
        return true;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Detaching ends the GL thread, which drops the events still queued (the engine's release
        // on destroy among them), so those run first.
        final CountDownLatch drained = new CountDownLatch(1);
        // queueEvent runs this on the GL thread after the events already queued, so the countdown
        // shows that they have run.
        queueEvent(new Runnable() {
            @Override
            public void run() {
                drained.countDown();
            }
        });
        try {
            // The wait is capped at two seconds, and on a timeout or an interruption detaching
            // goes ahead anyway.
            drained.await(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
        }
        super.onDetachedFromWindow();
    }

    private void setupEgl(boolean transparent) {
        if (transparent) {
            // A transparent surface format lets what lies behind the view show through wherever
            // the frame's alpha is below one.
            getHolder().setFormat(PixelFormat.TRANSPARENT);
        }

        // GLSurfaceView needs these set before setRenderer, which starts the GL thread; setting
        // them afterwards throws.
        setEGLContextFactory(new ContextFactory());
        setEGLWindowSurfaceFactory(new WindowSurfaceFactory());
        setEGLConfigChooser(new ConfigChooser());
        setRenderer(new FrameRenderer());
    }

    /**
     * A negative id releases whatever context is current on the calling thread; otherwise the id
     * indexes eglContexts and eglSurfaces, which have only index 0. Any exception, such as an
     * out-of-range id or a still-null eglInstance, yields false.
     */
    public boolean setCurrentContext(int contextId) {
        try {
            if (contextId < 0) {
                return eglInstance.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
            }
            return eglInstance.eglMakeCurrent(eglDisplay, eglSurfaces[contextId], eglSurfaces[contextId], eglContexts[contextId]);
        } catch (Exception e) {
            return false;
        }
    }

    private class FrameRenderer implements GLSurfaceView.Renderer {
        /**
         * Counts the frames drawn, and its value picks each frame's startup step, so the switch
         * cases set the startup order.
         */
        public int frameCounter = 0;

        @Override
        public void onDrawFrame(GL10 gl) {
            // Frames 0 and 3 do nothing, frame 1 calls initSdk and frame 2 calls checkAccount.
            // From frame 4 on, each frame runs GL2JNILib.step, with one-time extra calls on frames
            // 8, 50 and 200.
            switch (frameCounter) {
                case 0:
                case 3:
                    break;
                case 1:
                    MainActivity.getInstance().initSdk();
                    break;
                case 2:
                    MainActivity.getInstance().checkAccount();
                    break;
                default:
                    // The counter goes negative only after incrementing past Integer.MAX_VALUE,
                    // and from then on frames skip the step.
                    if (frameCounter < 0) {
                        break;
                    }

                    GL2JNILib.step();

                    if (frameCounter == 8) {
                        ResourceManager.getInstance().sendDeviceInfo();
                    } else if (frameCounter == 50) {
                        // setGameStarted is called at both frame 50 and frame 200, and
                        // onTouchEvent forwards touches only after it.
                        MainActivity.getInstance().setGameStarted();
                    } else if (frameCounter == 200) {
                        MainActivity.getInstance().setGameStarted();
                        // Checked once, at frame 200.
                        if (RemoteConfig.hasError) {
                            ResourceManager.getInstance().dispatchCode5();
                        }
                    }
                    break;
            }

            frameCounter++;
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            // Passes the surface size in pixels to the native side; GLSurfaceView calls this after
            // creation and on each size change.
            GL2JNILib.resize(width, height);
        }

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        }
    }

    private class WindowSurfaceFactory implements GLSurfaceView.EGLWindowSurfaceFactory {
        @Override
        public EGLSurface createWindowSurface(EGL10 egl, EGLDisplay display, EGLConfig config, Object nativeWindow) {
            // A null attribute list gives the window surface the default attributes.
            EGLSurface surface = egl.eglCreateWindowSurface(display, config, nativeWindow, null);
            // The surface is kept both in the field and, once the context arrays exist, in slot 0,
            // so setCurrentContext(0) binds the current surface.
            eglSurface = surface;
            if (eglSurfaces != null) {
                eglSurfaces[0] = surface;
            }
            return surface;
        }

        @Override
        public void destroySurface(EGL10 egl, EGLDisplay display, EGLSurface surface) {
            egl.eglDestroySurface(display, surface);
            // Slot 0 is cleared along with the field so that a destroyed surface is not handed out
            // again.
            eglSurface = null;
            if (eglSurfaces != null) {
                eglSurfaces[0] = null;
            }
        }
    }

    private static class ConfigChooser implements GLSurfaceView.EGLConfigChooser {
        /**
         * Same colour and renderable-type request as configSpec plus the depth encoding pair;
         * chooseConfig uses it only when GL2JNILib.viewRotation is 1 and at least one config
         * matches it.
         */
        private static int[] coverageConfigSpec = {
            EGL10.EGL_RED_SIZE, 4,
            EGL10.EGL_GREEN_SIZE, 4,
            EGL10.EGL_BLUE_SIZE, 4,
            EGL10.EGL_RENDERABLE_TYPE, glesVersionBit,
            depthEncodingKey, depthEncodingNonlinear,
            EGL10.EGL_NONE
        };

        private static int[] configSpec = {
            EGL10.EGL_RED_SIZE, 4,
            EGL10.EGL_GREEN_SIZE, 4,
            EGL10.EGL_BLUE_SIZE, 4,
            EGL10.EGL_RENDERABLE_TYPE, glesVersionBit,
            EGL10.EGL_NONE
        };

        /**
         * chooseConfig sets these before calling selectConfig, which reads them as its filter and
         * coverage target.
         */
        protected int redSize;
        protected int greenSize;
        protected int blueSize;
        protected int alphaSize;
        protected int minDepthSize;
        protected int minStencilSize;
        protected int coverageTarget;
        /**
         * One-element scratch buffer reused by every getConfigAttrib call.
         */
        private int[] attribValue = new int[1];

        public EGLConfig selectConfig(EGL10 egl, EGLDisplay display, EGLConfig[] configs, boolean hasCoverageExtension) {
            EGLConfig[] matchedConfigs = new EGLConfig[configs.length];
            int totalMatched = 0;

            int depthSize;
            int stencilSize;
            // A config passes when its depth and stencil sizes are at least the minimums and its
            // four colour sizes equal the requested ones exactly. For example, with minDepthSize
            // 16 a 24-bit depth config passes and a 0-bit one does not.
            for (EGLConfig config : configs) {
                depthSize = getConfigAttrib(egl, display, config, EGL10.EGL_DEPTH_SIZE, 0);
                stencilSize = getConfigAttrib(egl, display, config, EGL10.EGL_STENCIL_SIZE, 0);

                if (depthSize >= minDepthSize && stencilSize >= minStencilSize) {
                    int red = getConfigAttrib(egl, display, config, EGL10.EGL_RED_SIZE, 0);
                    int green = getConfigAttrib(egl, display, config, EGL10.EGL_GREEN_SIZE, 0);
                    int blue = getConfigAttrib(egl, display, config, EGL10.EGL_BLUE_SIZE, 0);
                    int alpha = getConfigAttrib(egl, display, config, EGL10.EGL_ALPHA_SIZE, 0);

                    if (red == redSize && green == greenSize && blue == blueSize && alpha == alphaSize) {
                        matchedConfigs[totalMatched] = config;
                        totalMatched++;
                    }
                }
            }

            if (totalMatched == 0) {
                return null;
            }

            // Prefer an exact coverage match, otherwise the closest non-zero coverage
            int bestScore = Integer.MAX_VALUE;
            EGLConfig bestConfig = matchedConfigs[0];
            // For example, with coverageTarget 4 and coverages 0, 2 and 8, none equals 4, the 0 is
            // skipped, 2 scores 2 and 8 scores 4 and loses, so the config with 2 is returned. Ties
            // keep the earlier config, and if every coverage is 0 the first matched config is
            // returned.
            for (int i = 0; i < totalMatched; i++) {
                EGLConfig config = matchedConfigs[i];
                int coverage = 0;
                if (hasCoverageExtension) {
                    // Without the extension every coverage is 0, so a target of 0 returns the
                    // first matched config at once.
                    coverage = getConfigAttrib(egl, display, config, coverageBuffersKey, 0) * getConfigAttrib(egl, display, config, coverageSamplesKey, 0);
                }

                if (coverageTarget == coverage) {
                    return config;
                }

                if (coverage > 0 && Math.abs(coverage - coverageTarget) < bestScore) {
                    bestScore = Math.abs(coverage - coverageTarget);
                    bestConfig = config;
                }
            }

            return bestConfig;
        }

        @Override
        public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
            // getViewSettings is called before any of the GL2JNILib fields below is read.
            GL2JNILib.getViewSettings();
            String extensions = egl.eglQueryString(display, EGL10.EGL_EXTENSIONS);
            // The extensions string is space-separated, and the loop scans every token.
            StringTokenizer tokenizer = new StringTokenizer(extensions);
            boolean hasCoverageExtension = false;

            while (tokenizer.hasMoreTokens()) {
                String extension = tokenizer.nextToken();
                if (extension.equals("EGL_NV_coverage_sample")) {
                    hasCoverageExtension = true;
                }
            }

            int configCount;
            // 24 asks for 8-bit RGB with no alpha, 32 for 8-bit RGBA, and any other value for
            // 5-6-5 RGB with no alpha.
            switch (GL2JNILib.viewWidth) {
                case 24:
                    redSize = 8;
                    greenSize = 8;
                    blueSize = 8;
                    alphaSize = 0;
                    break;
                case 32:
                    redSize = 8;
                    greenSize = 8;
                    blueSize = 8;
                    alphaSize = 8;
                    break;
                default:
                    redSize = 5;
                    greenSize = 6;
                    blueSize = 5;
                    alphaSize = 0;
                    break;
            }

            minDepthSize = GL2JNILib.viewHeight;
            minStencilSize = GL2JNILib.viewOffsetX;
            coverageTarget = GL2JNILib.viewOffsetY;
            boolean useCoverage = (GL2JNILib.viewRotation == 1);

            int[] configCountHolder = new int[1];
            // With a null array, eglChooseConfig only reports the number of matches, which sizes
            // the array filled by the second call.
            egl.eglChooseConfig(display, coverageConfigSpec, null, 0, configCountHolder);
            configCount = configCountHolder[0];

            // Falls back to configSpec when coverage is not requested or nothing matches the
            // coverage spec; useCoverage then tells the final call which spec to use.
            if (configCount <= 0 || !useCoverage) {
                useCoverage = false;
                egl.eglChooseConfig(display, configSpec, null, 0, configCountHolder);
                configCount = configCountHolder[0];
            }

            if (configCount <= 0) {
                throw new IllegalArgumentException("No configs match configSpec");
            }

            EGLConfig[] configs = new EGLConfig[configCount];
            if (useCoverage) {
                egl.eglChooseConfig(display, coverageConfigSpec, configs, configCount, configCountHolder);
            } else {
                egl.eglChooseConfig(display, configSpec, configs, configCount, configCountHolder);
            }

            return selectConfig(egl, display, configs, hasCoverageExtension);
        }

        /**
         * Returns defaultValue when the query fails, and every caller passes 0, so a failed query
         * counts as a size of 0.
         */
        private int getConfigAttrib(EGL10 egl, EGLDisplay display, EGLConfig config, int attribute, int defaultValue) {
            if (egl.eglGetConfigAttrib(display, config, attribute, attribValue)) {
                return attribValue[0];
            }
            return defaultValue;
        }
    }

    private class ContextFactory implements GLSurfaceView.EGLContextFactory {
        @Override
        public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig config) {
            EGLContext context;
            try {
                int[] contextAttrs = {contextClientVersionKey, 2, EGL10.EGL_NONE};
                // EGL_NO_CONTEXT as the share argument creates a context that shares no objects
                // with another.
                context = egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, contextAttrs);
                eglDisplay = display;
                eglInstance = egl;

                // The arrays are rebuilt on each context creation, with slot 0 holding the new
                // context and the last window surface seen.
                eglContexts = new EGLContext[1];
                eglSurfaces = new EGLSurface[1];
                eglContexts[0] = context;
                eglSurfaces[0] = eglSurface;

                int[] configBuffer = new int[1];
                int[] attribArray = {
                    EGL10.EGL_ALPHA_SIZE, 0,
                    EGL10.EGL_RED_SIZE, 0,
                    EGL10.EGL_GREEN_SIZE, 0,
                    EGL10.EGL_BLUE_SIZE, 0,
                    EGL10.EGL_DEPTH_SIZE, 0,
                    EGL10.EGL_STENCIL_SIZE, 0,
                    EGL10.EGL_RENDERABLE_TYPE, 0,
                    EGL10.EGL_SURFACE_TYPE, 1,
                    EGL10.EGL_NONE
                };

                int index;
                // Fills each zero value with the chosen config's attribute and stops at the first
                // non-zero slot, the surface-type value 1. After seven filled pairs, index is 15.
                for (index = 1; attribArray[index] == 0; index += 2) {
                    egl.eglGetConfigAttrib(display, config, attribArray[index - 1], configBuffer);
                    attribArray[index] = configBuffer[0];
                }

                // Counts the matches first, then fetches them into an array of that size.
                egl.eglChooseConfig(display, attribArray, null, 0, configBuffer);
                if (configBuffer[0] > 0) {
                    EGLConfig[] configs = new EGLConfig[configBuffer[0]];
                    egl.eglChooseConfig(display, attribArray, configs, configBuffer[0], configBuffer);
                    if (configBuffer[0] != configs.length) {
                        throw new RuntimeException("something is terribly wrong");
                    }

                    // index drops to 13, the renderable-type value, so the six pairs before it are
                    // compared exactly and renderable type is checked by shared bits.
                    index = index - 2;
                    for (int i = 0; i < configs.length; i++) {
                        boolean matchesAll = true;
                        for (int j = 1; j < index; j += 2) {
                            egl.eglGetConfigAttrib(display, configs[i], attribArray[j - 1], configBuffer);
                            if (configBuffer[0] != attribArray[j]) {
                                matchesAll = false;
                                break;
                            }
                        }

                        if (matchesAll) {
                            egl.eglGetConfigAttrib(display, configs[i], attribArray[index - 1], configBuffer);
                            if ((attribArray[index] & configBuffer[0]) != 0) {
                                break;
                            }
                        }
                    }
                }

                // Leaves no context current on this thread after creation, and GLSurfaceView then
                // makes the context current with the window surface itself.
                eglInstance.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
            } catch (Exception e) {
                // Any exception during setup returns null instead of the context.
                return null;
            }

            return context;
        }

        @Override
        public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
            try {
                // Destroying the context calls ResourceManager.exitProcess, and any exception from
                // that call is ignored.
                ResourceManager.getInstance().exitProcess();
            } catch (Exception ignored) {
            }
        }
    }
}
