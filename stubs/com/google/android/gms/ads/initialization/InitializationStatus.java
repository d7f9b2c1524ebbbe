// Stand-in for Google Play services (Mobile Ads: InitializationStatus), used because the real library is not available here.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
