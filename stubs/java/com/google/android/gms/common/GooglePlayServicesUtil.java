// Stand-in for Google Play services' GooglePlayServicesUtil (no registry serves Play services).
// Play services always count as available.
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
