// Stand-in for Play services' ConnectionResult: the outcome codes of the availability check and of
// connecting a GoogleApiClient (here both always succeed).
package com.google.android.gms.common;

public final class ConnectionResult {

    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
