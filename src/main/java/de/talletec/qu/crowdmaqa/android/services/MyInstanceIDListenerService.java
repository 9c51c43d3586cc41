/*
 * When the instance ID token is refreshed, starts RegistrationIntentService to handle registration
 * with the new token.
 */
package de.talletec.qu.crowdmaqa.android.services;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

public class MyInstanceIDListenerService extends InstanceIDListenerService {

    @Override
    public void onTokenRefresh() {
        Intent startServiceIntent = new Intent(this, RegistrationIntentService.class);
        startService(startServiceIntent);
    }
}
