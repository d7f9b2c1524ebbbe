// Stand-in for the Unity Ads SDK, used because the real library is not available here.
package com.unity3d.services.banners;

import android.app.Activity;

import com.unity3d.services.banners.view.BannerPosition;

/** Banners without network: the calls only keep what they were given. */
public class UnityBanners {
    public static BannerPosition bannerPosition;
    public static Activity bannerActivity;
    public static String bannerPlacementId;

    public static void setBannerPosition(BannerPosition position) {
        bannerPosition = position;
    }

    public static void loadBanner(Activity activity, String placementId) {
        bannerActivity = activity;
        bannerPlacementId = placementId;
    }
}
