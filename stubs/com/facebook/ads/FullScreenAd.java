// Stand-in for the Facebook Audience Network SDK, used because the real library is not available here.
package com.facebook.ads;

import android.os.Handler;
import android.os.Looper;

/**
 * What the interstitial and the rewarded video ad share, without network. loadAd() loads at once
 * and calls onAdLoaded inside the call. show() on a loaded ad unloads it and runs onShown; on an ad
 * that is not loaded it does nothing and returns false. destroy() unloads the ad and drops the
 * listener, so reports that onShown posted are not delivered.
 */
abstract class FullScreenAd<L extends AdListener> implements Ad {
    protected L listener;
    private boolean loaded;

    public void setAdListener(L listener) {
        this.listener = listener;
    }

    public void loadAd() {
        loaded = true;
        if (listener != null) {
            listener.onAdLoaded(this);
        }
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public boolean isAdInvalidated() {
        return false;
    }

    public boolean show() {
        if (!loaded) {
            return false;
        }
        loaded = false;
        onShown();
        return true;
    }

    public void destroy() {
        loaded = false;
        listener = null;
    }

    /** Reports the show to the listener. */
    protected abstract void onShown();

    /** Runs report on the main looper, unless the listener is gone by then. */
    protected void postToListener(final Runnable report) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    report.run();
                }
            }
        });
    }
}
