/*
 * Hands out fixed key strings through static getters and passes debug messages to Android's Log at
 * debug level under the caller's tag.
 */
package com.lanriren.engine;

import android.util.Log;

public class LogUtil {
    public static String getHttpConnectionKey() {
        return "HttpConnection";
    }

    public static String getOrderIKey() {
        return "OrderI";
    }

    public static String getOrderRKey() {
        return "OrderR";
    }

    public static String getChanceShowUnityBannerKey() {
        return "ChanceShowUnityBanner";
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

}
