/*
 * Stand-in for Play services' ConnectionResult (com.google.android.gms.common). The Play services
 * host is absent here; GoogleApiClient's stand-in hands this to its failure listener when the
 * device has no location service.
 */
package com.google.android.gms.common;

public class ConnectionResult {

    public static final int SERVICE_MISSING = 1;

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
