// Stand-in for Google Play services (Mobile Ads: AdListener), used because the real library is not available here.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }
}
