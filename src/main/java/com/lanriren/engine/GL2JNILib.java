/*
 * Declares the native resize, frame-step and touch entry points, and keeps view width, height,
 * offset and rotation in static fields that setViewSettings overwrites. createView builds the game
 * view and attaches it to the activity's root layout, and setCurrentContext passes a context
 * request on to that view.
 */
package com.lanriren.engine;

// Wrapper for native library
public class GL2JNILib {

    public static native void resize(int w, int h);
    public static native void step();
    public static native void touchEvent(int p_action, int p_x, int p_y, int p_id);
    public static native void getViewSettings();

    /**
     * These start at 16 by 16 with no offset or rotation until setViewSettings replaces them.
     */
    public static int viewWidth = 16;
    public static int viewHeight = 16;
    public static int viewOffsetX = 0;
    public static int viewOffsetY = 0;
    public static int viewRotation = 0;
    public static void setViewSettings(int width, int height, int offsetX, int offsetY, int rotation){
    	viewWidth = width;
    	viewHeight = height;
    	viewOffsetX = offsetX;
    	viewOffsetY = offsetY;
    	viewRotation = rotation;
    }
    
    public static void createView(){
    	// The root layout must already exist, or addView is called on null.
    	MainActivity.getInstance().gameView = new GameView(MainActivity.getInstance(), false);
		MainActivity.getInstance().getRootLayout().addView(MainActivity.getInstance().gameView);
    }
    
    public static boolean setCurrentContext(int requestor) {  	
    	return MainActivity.getInstance().getGameView().setCurrentContext(requestor);
    }
}
