// Stand-in for Google Play services (Mobile Ads: RewardedAdLoadCallback), used because the real library is not available here.
package com.google.android.gms.ads.rewarded;

public abstract class RewardedAdLoadCallback {
    public void onRewardedAdLoaded() {
    }

    public void onRewardedAdFailedToLoad(int errorCode) {
    }
}
