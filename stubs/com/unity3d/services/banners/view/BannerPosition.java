// Stand-in for the Unity Ads SDK, used because the real library is not available here.
package com.unity3d.services.banners.view;

public enum BannerPosition {
    TOP_CENTER,
    BOTTOM_LEFT,
    BOTTOM_CENTER
}
