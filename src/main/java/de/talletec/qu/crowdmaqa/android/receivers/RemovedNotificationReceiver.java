/*
 * Logs a NOTIFICATION_REMOVED event when a broadcast carries the removed-notification action; the
 * logger state is refreshed from the context first, for every broadcast received.
 */
package de.talletec.qu.crowdmaqa.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.talletec.qu.agent.AgentLogger;
import de.talletec.qu.crowdmaqa.android.util.NotificationHelper;

public class RemovedNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        AgentLogger.refreshState(context);
        if (intent.getAction().equals(NotificationHelper.ACTION_REMOVED)) {
            AgentLogger.logEvent("NOTIFICATION_REMOVED");
        }
    }

}
