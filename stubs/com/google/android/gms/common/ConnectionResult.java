// Stand-in for Google Play services (common: ConnectionResult), used because the real library is not available here.
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
