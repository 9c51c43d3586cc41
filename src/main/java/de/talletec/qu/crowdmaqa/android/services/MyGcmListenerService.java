/*
 * Receives GCM push messages, refreshing AgentLogger state when the service is created. Each
 * message is logged as a NOTIFICATION_RECEIVED event carrying its nId, then passed whole to
 * NotificationHelper to be shown.
 */
package de.talletec.qu.crowdmaqa.android.services;

import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;

import de.talletec.qu.agent.AgentLogger;
import de.talletec.qu.crowdmaqa.android.util.NotificationHelper;

import java.util.HashMap;
import java.util.Map;

public class MyGcmListenerService extends GcmListenerService {

    @Override
    public void onCreate() {
        super.onCreate();
        AgentLogger.refreshState(this);
    }

    @Override
    public void onMessageReceived(String from, Bundle data) {

        Map<String, String> params = new HashMap<>();
        // Bundle.getString returns null when nId is absent, so the map then holds a null value.
        params.put("NOTIFICATION_ID", data.getString("nId"));

        AgentLogger.logEventWithParams("NOTIFICATION_RECEIVED", params);
        NotificationHelper.showNotification(MyGcmListenerService.this, data);
    }

}
