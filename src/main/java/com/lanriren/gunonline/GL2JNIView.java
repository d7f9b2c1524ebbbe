/*
 * Hosts the game's OpenGL ES rendering surface and routes its lifecycle and touch input into the
 * native library and the game thread. configureView installs custom EGL context, window surface
 * and config choosers plus a renderer, and GLSurfaceView then calls them from its render thread.
 * ContextFactory records the EGL instance, display and context in the outer view's fields, and
 * WindowSurfaceFactory keeps the current surface in the same fields, which the static accessors
 * expose. FrameRenderer counts frames to run startup steps on fixed frames and forwards size
 * changes. Touch events become Runnables queued on the game thread.
 */
package com.lanriren.gunonline;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.MotionEvent;

import com.lanriren.utils.JNILib;

import game.GameSettings;
import game.GameThread;

import java.util.StringTokenizer;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

public class GL2JNIView extends GLSurfaceView {
	
	/**
	 * Filled in by the factories below; until a context has been created these stay null.
	 */
	public EGL10 eglInstance = null;
	public EGLDisplay eglDisplay = null;
	public EGLSurface eglSurface = null;
	/**
	 * One-element arrays allocated in createContext whose slot 0 mirrors the current context and
	 * window surface.
	 */
	public EGLContext[] eglContexts = null;
	public EGLSurface[] eglSurfaces = null;
	
	/**
	 * Attribute keys used by ConfigChooser through the getters: A and B are multiplied into a
	 * coverage score, and C and D form an extra key/value pair in mConfigSpec2.
	 */
	public static int eglAttribTypeA = 0x30E0;
	public static int eglAttribTypeB = 0x30E1;
	public static int eglAttribTypeC = 0x30E2;
	public static int eglAttribTypeD = 0x30E3;
	public static int renderableTypeGles2 = 4;
	/**
	 * Paired with the value 2 in the context attribute list built by createContext.
	 */
	public static int eglContextClientVersion = 0x3098;
	public static int[] pbufferAttribs = {EGL10.EGL_WIDTH, 1, EGL10.EGL_HEIGHT, 1, EGL10.EGL_NONE};

	/**
	 * Preserving the context on pause keeps GLSurfaceView from destroying it when the activity
	 * pauses.
	 */
	public GL2JNIView(Context context, boolean translucent) {
		super(context);
		setPreserveEGLContextOnPause(true);
		configureView(translucent);
	}
	
	/**
	 * Keeps eglSurface and eglSurfaces[0] in step with the window surface that GLSurfaceView
	 * creates and destroys.
	 */
	public class WindowSurfaceFactory implements EGLWindowSurfaceFactory {

		@Override
		public void destroySurface(EGL10 egl, EGLDisplay display,
				EGLSurface surface) {
			egl.eglDestroySurface(display, surface);
			// Cleared after destruction so the accessors never hand out a destroyed surface.
			eglSurface = null;
			
			// eglSurfaces exists only after createContext has run, so it may still be null here.
			if (eglSurfaces != null) {
				eglSurfaces[0] = null;
			}
		}

		@Override
		public EGLSurface createWindowSurface(EGL10 egl, EGLDisplay display,
				EGLConfig config, Object nativeWindow) {
			// A null attribute list creates the window surface with default attributes.
			EGLSurface surface = egl.eglCreateWindowSurface(display, config, nativeWindow, null);
			eglSurface = surface;
			
			if (eglSurfaces != null) {
				eglSurfaces[0] = surface;;
			}
			
			return surface;
		}
	}
	
	/**
	 * All factory and chooser setters must run before setRenderer, because GLSurfaceView rejects
	 * them once a renderer is set.
	 */
	public final void configureView(boolean translucent) {
		// Request a translucent pixel format if translucency was requested.
		if (translucent) {
			getHolder().setFormat(PixelFormat.TRANSLUCENT);
		}
		
		setEGLContextFactory(new GL2JNIView.ContextFactory());
		
		setEGLWindowSurfaceFactory(new GL2JNIView.WindowSurfaceFactory());
		
		setEGLConfigChooser(new GL2JNIView.ConfigChooser());

		setRenderer(new FrameRenderer());
	}
	
	/**
	 * frameCount starts at 0 and only grows, so each numbered step below fires once.
	 */
	public class FrameRenderer implements GLSurfaceView.Renderer {
		public int frameCount = 0;

		@Override
        public void onDrawFrame(GL10 gl) {
        	// The first frames trigger the activity's startup steps.
        	if (frameCount == 1) {
        		GameActivity.getInstance().onFirstFrame();
        	} else if (frameCount == 2) {
        		GameActivity.getInstance().onSecondFrame();
        	}
        	
        	// The native per-frame call starts at count 4, the fifth frame, and then runs on every
        	// frame.
        	if (frameCount > 3) {
        		JNILib.OldEStickud();
        		
        		// Nested inside the count > 3 branch, so these milestones run after that frame's
        		// native call: 8 for the game thread's startup, and 50 and 200 for the activity.
        		if (frameCount == 8) {
        			GameThread.getInstance().onStartupFrame();
        		} else if (frameCount == 50) {
        			GameActivity.getInstance().onFrameMilestone();
        		} else if (frameCount == 200) {
        			GameActivity.getInstance().onFrameMilestone();
        			// At frame 200 the delayed game-thread step runs only when the settings flag
        			// is on at that moment.
        			if (GameSettings.getInstance().enabled) {
        				GameThread.getInstance().onDelayedFrame();
        			}
        		}
        	}
        	frameCount++;
        }

		@Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            // Sent on every surface size change, including the first one after creation.
            JNILib.OldESticksss(width, height);
        }

		@Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        }
    }
	
	public class ContextFactory implements EGLContextFactory {
    	
		@Override
        public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig) {
        	try {
	            // Requests a context of client version 2, terminated by EGL_NONE.
	            int[] attrib_list = {getContextClientVersion(), 2, EGL10.EGL_NONE };
	            // EGL_NO_CONTEXT as the share argument means the new context shares no objects
	            // with another context.
	            EGLContext context = egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, attrib_list);
	            
	    		// The arrays are reallocated on every context creation, so slot 0 of eglSurfaces
	    		// copies whatever eglSurface holds now, which is null before the first window
	    		// surface exists.
	    		eglDisplay = display;
	    		eglInstance = egl;
	    		eglContexts = new EGLContext[1];
	    		eglSurfaces = new EGLSurface[1];
	    		eglContexts[0] = context;
	    		eglSurfaces[0] = eglSurface;
	    		
	    		int[] value = new int[1];
	            
	            // Zero values are filled in from the chosen config below.
	            int[] requestedConfig = {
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
	            
	            int lastIndex;
                for (lastIndex = 1; requestedConfig[lastIndex] == 0; lastIndex += 2) {
                    egl.eglGetConfigAttrib(
                            display, 
                            eglConfig, 
                            requestedConfig[lastIndex - 1], 
                            value);
                    requestedConfig[lastIndex] = value[0];
                }
                
                // See how many configurations match:
                egl.eglChooseConfig(
                        display, 
                        requestedConfig, 
                        null,
                        0, 
                        value);
                int returned = value[0];
                if (returned > 0) {
                    final EGLConfig[] configs = new EGLConfig[returned];
                    egl.eglChooseConfig(
                            display, 
                            requestedConfig, 
                            configs, 
                            returned, 
                            value);
                    
                    if (value[0] != returned) {
                        throw new RuntimeException("something is terribly wrong");
                    }
                    
                    // Look for a config with the exact sizes and the renderable type bit.
                    lastIndex -= 2;
                    for (int i = 0; i < returned; i++) {
                        boolean matches = true;
                        for (int j = 1; j < lastIndex; j += 2) {
                            egl.eglGetConfigAttrib(
                                    display, 
                                    configs[i], 
                                    requestedConfig[j - 1], 
                                    value);
                            
                            if (value[0] != requestedConfig[j]) {
                                matches = false;
                                break;
                            }
                        }
                        if (matches) {
                            egl.eglGetConfigAttrib(
                                    display, 
                                    configs[i], 
                                    requestedConfig[lastIndex - 1], 
                                    value);
                            if ((requestedConfig[lastIndex] & value[0]) !=0) {
                                eglConfig = configs[i];
                                break;
                            }
                        }
                    }
                }
	            
	            final int contextCount = eglContexts.length - 1;
	            if (contextCount != 0) {
	                final EGLContext[] contextShadow = new EGLContext[1];
	                final EGLSurface[] surfaceShadow = new EGLSurface[1];
	                System.arraycopy(eglContexts, 0, contextShadow, 0, 1);
	                System.arraycopy(eglSurfaces, 0, surfaceShadow, 0, 1);
	            }
	            
	            // Leaves no surface or context current on this thread; GLSurfaceView binds the
	            // returned context itself once it has a window surface.
	            eglInstance.eglMakeCurrent(
	                    eglDisplay, 
	                    EGL10.EGL_NO_SURFACE,
	                    EGL10.EGL_NO_SURFACE,
	                    EGL10.EGL_NO_CONTEXT);
        	
	            return context;
        	} catch (Exception e) {
        		return null;
        	}
        }

		@Override
        public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
        	try {
				// Only notifies the game thread; an exception there is swallowed so teardown goes
				// on.
				GameThread.getInstance().onContextDestroyed();
        	} catch (Exception e) {
        	}
        }
    }
	
	/**
	 * Picks a config whose colour sizes exactly match the native colour depth and whose depth and
	 * stencil meet native minimums. When coverage is enabled, it prefers the coverage score
	 * nearest the native target.
	 */
	public static class ConfigChooser implements GLSurfaceView.EGLConfigChooser {
		
		public ConfigChooser() {
		}
		
		@Override
		public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
			// Runs the native call before any setting below is read from JNILib.
			JNILib.OldEStickoiv();
			// Check for coverage setting support.
			final String extensions = egl.eglQueryString(display, EGL10.EGL_EXTENSIONS);
			boolean coverageSupport = false;
			for ( final StringTokenizer tok = new StringTokenizer(extensions); tok.hasMoreTokens(); ) {
				if ( tok.nextToken().equals("EGL_NV_coverage_sample") ) {
					coverageSupport = true;
				}
			}
			
			// Set the required color channel sizes.
			switch (JNILib.colorBits) {
			case 24:
				m_iRedSize = m_iGreenSize = m_iBlueSize = 8;
				m_iAlphaSize = 0;
				break;
			case 32:
				m_iRedSize = m_iGreenSize = m_iBlueSize = m_iAlphaSize = 8;
				break;
			default:
				m_iRedSize = 5;
				m_iGreenSize = 6;
				m_iBlueSize = 5;
				m_iAlphaSize = 0;
				break;
			}
			
			// Despite the names, the width field holds the minimum depth size and the height field
			// the minimum stencil size; selectBestConfig compares them against those attributes.
			m_iMinPixelWidth  = JNILib.minDepthSize;
			m_iMinPixelHeight = JNILib.minStencilSize;
			m_iTargetCoverage = JNILib.targetCoverage;
			boolean selectCoverageSetting = (JNILib.coverageMode == 1) ? true : false;
			
			final int[] config = new int[1];
			
			// Try the coverage configuration first.
			egl.eglChooseConfig(display, mConfigSpec2, null, 0, config);
			int actualCount = config[0];
			// Falls back to the plain spec when the coverage spec matches nothing or coverageMode
			// isn't 1. With mode 0 the plain spec is used even if coverage configs exist.
			if (actualCount <= 0 || !selectCoverageSetting) {
				// Fall back on the plain configuration.
				selectCoverageSetting = false;
				egl.eglChooseConfig(display, mConfigSpec, null, 0, config);
				actualCount = config[0];
				if (actualCount <= 0) {
					throw new IllegalArgumentException("No configs match configSpec");
				}
			}
			// A second call with the same spec fills an array of exactly the counted size.
			final EGLConfig[] configSpecs = new EGLConfig[actualCount];
			if (selectCoverageSetting) {
				egl.eglChooseConfig(display, mConfigSpec2, configSpecs, actualCount, config);
			} else {
				egl.eglChooseConfig(display, mConfigSpec, configSpecs, actualCount, config);
			}
			// Coverage scoring depends on the extension being advertised, not on which spec was
			// used; the result is null when no config has the exact colour sizes.
			return selectBestConfig(egl, display, configSpecs, coverageSupport);
		}
		
		/**
		 * Filters first, then scores: depth and stencil must be at least the minimums, and each
		 * colour channel must match exactly.
		 */
		public EGLConfig selectBestConfig(EGL10 egl, EGLDisplay display, EGLConfig[] configSpecs, boolean quality) {
			final EGLConfig[] acceptable = new EGLConfig[configSpecs.length];
			int acceptable2 = 0;
			for (final EGLConfig config : configSpecs) {
				final int w = getConfigAttrib(egl, display, config, EGL10.EGL_DEPTH_SIZE, 0);
				final int h = getConfigAttrib(egl, display, config, EGL10.EGL_STENCIL_SIZE, 0);
				if ((w >= m_iMinPixelWidth) && (h >= m_iMinPixelHeight)) {
					final int r = getConfigAttrib(egl, display, config, EGL10.EGL_RED_SIZE, 0);
					final int g = getConfigAttrib(egl, display, config, EGL10.EGL_GREEN_SIZE, 0);
					final int b = getConfigAttrib(egl, display, config, EGL10.EGL_BLUE_SIZE, 0);
					final int a = getConfigAttrib(egl, display, config, EGL10.EGL_ALPHA_SIZE, 0);
					if ((r == m_iRedSize) && (g == m_iGreenSize) && (b == m_iBlueSize) && (a == m_iAlphaSize)) {
						acceptable[acceptable2++] = config;
					}
				}
			}
			// Returns null rather than a near match when nothing passes the filter.
			if (acceptable2 == 0) {
				return null;
			}
			EGLConfig ret = acceptable[0];
			// Starts at MAX_VALUE so the first positive score always becomes the best so far.
			int bestQuality = Integer.MAX_VALUE;
			for (int i = 0; i < acceptable2; i++) {
				final EGLConfig config = acceptable[i];
				int q = 0;
				// Without quality, q stays 0: a target of 0 returns the first acceptable config,
				// and any other target falls through to acceptable[0].
				if (quality) {
					q = (getConfigAttrib(egl, display, config, GL2JNIView.getAttribTypeA(), 0) * getConfigAttrib(egl, display, config, GL2JNIView.getAttribTypeB(), 0));
				}
				// Exact match.
				if (m_iTargetCoverage == q) {
					return config;
				}
				if (q > 0) {
					final int currentQuality = Math.abs(q - m_iTargetCoverage);
					// The strict comparison keeps the earliest config when two scores tie.
					if (currentQuality < bestQuality) {
						bestQuality = Math.abs(q - m_iTargetCoverage);
						ret = config;
					}
				}
			}
			return ret;
		}
		
		/**
		 * Uses the shared attr array as the output buffer and reads it right after the call;
		 * returns defaultValue when the query fails.
		 */
		public final int getConfigAttrib(EGL10 egl, EGLDisplay display, EGLConfig config, int configAttrib, int defaultValue) {
			if (egl.eglGetConfigAttrib(display, config, configAttrib, attr)) {
				return attr[0];
			}
			return defaultValue;
		}
		
		public int[] attr = new int[1];
		/**
		 * EGL returns configs with at least these channel sizes, and selectBestConfig enforces the
		 * exact sizes afterwards.
		 */
		public static int[] mConfigSpec = new int[] {
			EGL10.EGL_RED_SIZE, 4,
	        EGL10.EGL_GREEN_SIZE, 4,
	        EGL10.EGL_BLUE_SIZE, 4,
	        EGL10.EGL_RENDERABLE_TYPE, getRenderableTypeGles2(),
	        EGL10.EGL_NONE
		};
		
		/**
		 * The same minimums as mConfigSpec plus the C/D attribute pair, tried first when
		 * coverageMode is 1.
		 */
		public static int[] mConfigSpec2 = new int[] {
			EGL10.EGL_RED_SIZE, 4,
	        EGL10.EGL_GREEN_SIZE, 4,
	        EGL10.EGL_BLUE_SIZE, 4,
	        EGL10.EGL_RENDERABLE_TYPE, getRenderableTypeGles2(),
	        getAttribTypeC(), getAttribTypeD(),
	        EGL10.EGL_NONE
		};
		
		/**
		 * Overwritten by each chooseConfig call before selectBestConfig reads them.
		 */
		public int m_iMinPixelWidth;
		public int m_iMinPixelHeight;
		public int m_iTargetCoverage;
		public int m_iRedSize;
		public int m_iGreenSize;
		public int m_iBlueSize;
		public int m_iAlphaSize;
	}
	
	public static int getAttribTypeA() {
		return eglAttribTypeA;
	}
	public static int getAttribTypeB() {
		return eglAttribTypeB;
	}
	public static int getAttribTypeD() {
		return eglAttribTypeD;
	}
	public static int getAttribTypeC() {
		return eglAttribTypeC;
	}
	public static int getRenderableTypeGles2() {
		return renderableTypeGles2;
	}
	/**
	 * Static accessors that read or replace the EGL fields of the given view instance.
	 */
	public static EGLContext[] getContexts(GL2JNIView self) {
		return self.eglContexts;
	}
	public static void setContexts(GL2JNIView self, EGLContext[] value) {
		self.eglContexts = value;
	}
	public static EGLSurface getSurface(GL2JNIView self) {
		return self.eglSurface;
	}
	public static EGLSurface[] getSurfaces(GL2JNIView self) {
		return self.eglSurfaces;
	}
	public static void setSurfaces(GL2JNIView self, EGLSurface[] value) {
		self.eglSurfaces = value;
	}
	public static EGLDisplay getDisplay(GL2JNIView self) {
		return self.eglDisplay;
	}
	public static void setDisplay(GL2JNIView self, EGLDisplay value) {
		self.eglDisplay = value;
	}
	public static EGL10 getEgl(GL2JNIView self) {
		return self.eglInstance;
	}
	public static int getContextClientVersion() {
		return eglContextClientVersion;
	}
	public static void setEgl(GL2JNIView self, EGL10 value) {
		self.eglInstance = value;
	}
	public static void setSurface(GL2JNIView self, EGLSurface value) {
		self.eglSurface = value;
	}
    
	@Override
	public boolean onTouchEvent(MotionEvent e) {
		// While touch is disabled every event is consumed and nothing is forwarded.
		if(!GameActivity.getInstance().isTouchEnabled()) {
			return true;
		}
		
		final int action = e.getAction();
	    final int actionCode = action & MotionEvent.ACTION_MASK;
	    final int pointerCount = e.getPointerCount();
	    int index = 0;
	    
	    // ACTION_MOVE carries no pointer index bits, so the whole action is compared and every
	    // pointer's position is sent with event code 2.
	    if (action == MotionEvent.ACTION_MOVE) {
	    	for (index = 0; index < pointerCount; index++) {
	    		final int x = (int) e.getX(index);
				final int y = (int) e.getY(index);
				// Adding 1 makes the forwarded pointer IDs start at 1.
				final int pointerID = e.getPointerId(index) + 1;
				// The coordinates are final locals captured by the Runnable, so the native call
				// runs later on the game thread with the values taken here.
				GameThread.getInstance().queueEvent(new Runnable() {
					@Override
					public void run() {
						JNILib.OldEStickrte(2, x, y, pointerID);
					}
				});
	    	}
	    } else {
		    int ev;
		    // Code 1 is a press and 0 a release; cancel and other actions return early without
		    // forwarding.
		    if ((action == MotionEvent.ACTION_DOWN) || (actionCode == MotionEvent.ACTION_POINTER_DOWN)) {
		        ev = 1;
		    } else if ((actionCode == MotionEvent.ACTION_POINTER_UP) || (actionCode == MotionEvent.ACTION_UP)) {
		        ev = 0;
		    } else {
		    	return true;
		    }
		    
		    // The pointer index sits in the action's upper bits. For example, 0x0105 masks to
		    // 0x0100 and shifts down to index 1 for a second-finger press, while plain DOWN or UP
		    // gives index 0.
		    index = (action & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
			final int x = (int) e.getX(index);
			final int y = (int) e.getY(index);
			final int pointerID = e.getPointerId(index) + 1;
			final int specialEV = ev;
			
			GameThread.getInstance().queueEvent(new Runnable() {
				@Override
				public void run() {
					JNILib.OldEStickrte(specialEV, x, y, pointerID);
				}
			});
	    }
	    // Always returns true, so the view keeps receiving the rest of each gesture.
	    return true;
	}
}
