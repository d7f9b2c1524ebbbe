// Stand-in for the Facebook Audience Network SDK, used because the real library is not available here.
package com.facebook.ads;

/** Callbacks shared by the interstitial and rewarded video listeners. */
public interface AdListener {
    void onError(Ad ad, AdError adError);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);

    void onLoggingImpression(Ad ad);
}
