// Stand-in for the Facebook Audience Network SDK, used because the real library is not available here.
package com.facebook.ads;

import android.content.Context;

/**
 * Rewarded video ad without network (see FullScreenAd). Showing it posts onRewardedVideoCompleted
 * then onRewardedVideoClosed to the main looper.
 */
public class RewardedVideoAd extends FullScreenAd<RewardedVideoAdListener> {
    public RewardedVideoAd(Context context, String placementId) {
    }

    @Override
    protected void onShown() {
        postToListener(new Runnable() {
            @Override
            public void run() {
                listener.onRewardedVideoCompleted();
                if (listener != null) {
                    listener.onRewardedVideoClosed();
                }
            }
        });
    }
}
