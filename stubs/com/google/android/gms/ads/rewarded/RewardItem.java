// Stand-in for Google Play services (Mobile Ads: RewardItem), used because the real library is not available here.
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
}
