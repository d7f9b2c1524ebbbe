/*
 * Static helpers between Java and native code. init starts the native side, purge releases it on
 * the game view's queue, and system commands go to ResourceManager. isAssetFileExist checks for a
 * file in the packaged assets.
 */
package com.lanriren.engine;

import java.io.IOException;
import java.io.InputStream;

public class GameUtils {
	public static void init(){
		initJNI();
	}
	public static void purge(){
		// Release is queued on the game view rather than called directly, so it runs through that
		// view's event queue instead of the caller's thread.
		MainActivity.getInstance().getGameView().queueEvent(new Runnable() {
		     public void run() {
		    	 releaseJNI();
		     }
		  });
	}
	public static boolean handleSystemCmd(int p_code, String p_data){
		return ResourceManager.getInstance().handleCommand(p_code, p_data);
	}
	/**
	 * Returns true when the asset opens. A missing asset makes open throw IOException, which
	 * yields false.
	 */
	public static boolean isAssetFileExist(String name) {
        boolean result;

        InputStream is = null;
        try {
            is = MainActivity.getInstance().getAssets().open(name);
            result = (is != null);
            if (is != null) {
                is.close();
            }
        } catch (IOException e) {
            result = false;
        }
        finally {
        	if(is != null){
        		try {
					is.close();
	        	} catch (Exception e) { }
        	}
        }
        return result;
    }
	//native
	private static native void initJNI();
	private static native void releaseJNI();
	
	public static native void sa(int p_initStep, int p_step);
	
	public static native void cr();
	
	public static native void op();
	
	public static native void ca();
	
	public static native void ap(int p_gameId,
			String p_name, int p_priority, String p_url);
	
	public static native void cc(int p_code, String p_data);
	
	public static native void cp(String p_data);
	
}
