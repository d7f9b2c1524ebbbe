// Stand-in for the Unity Ads SDK, used because the real library is not available here.
package com.unity3d.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

/**
 * Unity Ads without network. After initialize every placement is ready until it is shown.
 * show() on a ready placement calls onUnityAdsStart, then posts to the main looper
 * onUnityAdsFinish(COMPLETED), after which the placement is ready again and onUnityAdsReady is
 * called. show() before initialize reports onUnityAdsError(NOT_INITIALIZED); show() on a
 * placement that is still being shown reports onUnityAdsError(SHOW_ERROR).
 */
public class UnityAds {
    public enum FinishState {
        ERROR,
        SKIPPED,
        COMPLETED
    }

    public enum UnityAdsError {
        NOT_INITIALIZED,
        INTERNAL_ERROR,
        SHOW_ERROR
    }

    private static boolean initialized;
    private static IUnityAdsListener listener;
    private static final Set<String> showing = new HashSet<>();

    public static synchronized void initialize(Activity activity, String gameId, IUnityAdsListener unityAdsListener, boolean testMode) {
        listener = unityAdsListener;
        initialized = true;
    }

    public static synchronized boolean isReady(String placementId) {
        return initialized && !showing.contains(placementId);
    }

    public static void show(Activity activity, final String placementId) {
        IUnityAdsListener current;
        UnityAdsError error = null;
        synchronized (UnityAds.class) {
            current = listener;
            if (!initialized) {
                error = UnityAdsError.NOT_INITIALIZED;
            } else if (showing.contains(placementId)) {
                error = UnityAdsError.SHOW_ERROR;
            } else {
                showing.add(placementId);
            }
        }
        if (error != null) {
            if (current != null) {
                current.onUnityAdsError(error, "placement not ready: " + placementId);
            }
            return;
        }
        if (current != null) {
            current.onUnityAdsStart(placementId);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                IUnityAdsListener l;
                synchronized (UnityAds.class) {
                    l = listener;
                }
                if (l != null) {
                    l.onUnityAdsFinish(placementId, FinishState.COMPLETED);
                }
                synchronized (UnityAds.class) {
                    showing.remove(placementId);
                    l = listener;
                }
                if (l != null) {
                    l.onUnityAdsReady(placementId);
                }
            }
        });
    }
}
