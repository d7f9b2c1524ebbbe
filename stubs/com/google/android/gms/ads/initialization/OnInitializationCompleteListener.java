// Stand-in for Google Play services (Mobile Ads: OnInitializationCompleteListener), used because the real library is not available here.
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus initializationStatus);
}
