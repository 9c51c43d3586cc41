// Stand-in for Google Play services' GoogleCloudMessaging (no registry serves Play services).
// Only the scope constant passed to InstanceID.getToken.
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {

    public static final String INSTANCE_ID_SCOPE = "GCM";
}
