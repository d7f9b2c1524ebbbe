// Stand-in for the Facebook Audience Network SDK, used because the real library is not available here.
package com.facebook.ads;

public interface RewardedVideoAdListener extends AdListener {
    void onRewardedVideoCompleted();

    void onRewardedVideoClosed();
}
