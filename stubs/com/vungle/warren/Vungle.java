// Stand-in for the Vungle SDK, used because the real library is not available here.
package com.vungle.warren;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.vungle.warren.error.VungleException;

import java.util.HashSet;
import java.util.Set;

/**
 * Vungle without network. init() marks the SDK initialised and calls onSuccess at once.
 * loadAd() loads the placement at once and calls onAdLoad; before init it calls onError instead.
 * playAd() on a loaded placement calls onAdStart, unloads the placement and posts
 * onAdEnd(placement, true, false) to the main looper; on a placement that is not loaded it calls
 * onError.
 */
public class Vungle {
    private static boolean initialized;
    private static final Set<String> loaded = new HashSet<>();

    public static void init(String appId, Context context, InitCallback callback) {
        synchronized (Vungle.class) {
            initialized = true;
        }
        if (callback != null) {
            callback.onSuccess();
        }
    }

    public static synchronized boolean isInitialized() {
        return initialized;
    }

    public static void loadAd(String placementId, LoadAdCallback callback) {
        boolean ok;
        synchronized (Vungle.class) {
            ok = initialized;
            if (ok) {
                loaded.add(placementId);
            }
        }
        if (callback == null) {
            return;
        }
        if (ok) {
            callback.onAdLoad(placementId);
        } else {
            callback.onError(placementId, new VungleException("Vungle is not initialized"));
        }
    }

    public static synchronized boolean canPlayAd(String placementId) {
        return initialized && loaded.contains(placementId);
    }

    public static void playAd(final String placementId, AdConfig config, final PlayAdCallback callback) {
        boolean ok;
        synchronized (Vungle.class) {
            ok = initialized && loaded.remove(placementId);
        }
        if (callback == null) {
            return;
        }
        if (!ok) {
            callback.onError(placementId, new VungleException("ad not loaded: " + placementId));
            return;
        }
        callback.onAdStart(placementId);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onAdEnd(placementId, true, false);
            }
        });
    }
}
