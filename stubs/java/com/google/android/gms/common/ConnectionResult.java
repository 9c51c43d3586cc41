// Stand-in for Google Play services' ConnectionResult (no registry serves Play services).
// Only the SUCCESS code.
package com.google.android.gms.common;

public class ConnectionResult {

    public static final int SUCCESS = 0;
}
