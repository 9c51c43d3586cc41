/*
 * Obtains a messaging token for the configured server client id, sends it with the stored auth
 * token to the backend, and records whether that worked. The result goes both to the default
 * shared preferences under sentTokenToServer and to GlobalState.tokenSentToServer, so the stored
 * and in-memory flags agree. Any exception while getting the token or sending it counts as
 * failure. A local registrationComplete broadcast follows in every case, so listeners can then
 * read the flag.
 */
package de.talletec.qu.crowdmaqa.android.services;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import de.talletec.qu.crowdmaqa.android.GlobalState;
import de.talletec.qu.crowdmaqa.android.R;
import de.talletec.qu.crowdmaqa.android.network.ApiClient;
import de.talletec.qu.crowdmaqa.android.util.AuthTokens;

public class RegistrationIntentService extends IntentService {

    private static final String[] EMPTY_STRINGS = new String[0];

    public RegistrationIntentService() {
        super("RegIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        try {
            // String literals are interned, so every instance in the process shares this lock and
            // token registrations run one at a time.
            synchronized ("RegIntentService") {
                InstanceID instanceID = InstanceID.getInstance(this);
                String gcmToken = instanceID.getToken(getString(R.string.server_client_id), GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);

                String authToken = AuthTokens.getToken();
                boolean isServerConnectionSuccessful = false;

                if (authToken != null) {
                    int serverResponseCode = ApiClient.registerGcm(gcmToken, authToken);
                    // Only a 2xx status counts as success, e.g. 201 passes and 304 fails; without
                    // an auth token no request is sent and the result stays false.
                    isServerConnectionSuccessful = serverResponseCode > 199 && serverResponseCode < 300;
                }

                if (isServerConnectionSuccessful) {
                    sharedPreferences.edit().putBoolean("sentTokenToServer", true).apply();
                    GlobalState.tokenSentToServer = true;
                } else {
                    sharedPreferences.edit().putBoolean("sentTokenToServer", false).apply();
                    GlobalState.tokenSentToServer = false;
                }
            }
        } catch (Exception e) {
            sharedPreferences.edit().putBoolean("sentTokenToServer", false).apply();
            GlobalState.tokenSentToServer = false;
        }

        Intent registrationComplete = new Intent("registrationComplete");
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }
}
