// Stand-in for the Facebook Audience Network SDK, used because the real library is not available here.
package com.facebook.ads;

import android.content.Context;

/**
 * Interstitial ad without network (see FullScreenAd). Showing it calls onInterstitialDisplayed,
 * then posts onInterstitialDismissed to the main looper.
 */
public class InterstitialAd extends FullScreenAd<InterstitialAdListener> {
    public InterstitialAd(Context context, String placementId) {
    }

    @Override
    protected void onShown() {
        if (listener != null) {
            listener.onInterstitialDisplayed(this);
        }
        postToListener(new Runnable() {
            @Override
            public void run() {
                listener.onInterstitialDismissed(InterstitialAd.this);
            }
        });
    }
}
