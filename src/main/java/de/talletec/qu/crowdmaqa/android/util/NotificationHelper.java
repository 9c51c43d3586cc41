package de.talletec.qu.crowdmaqa.android.util;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import de.talletec.qu.crowdmaqa.android.R;
import de.talletec.qu.crowdmaqa.android.activities.ProfileActivity;
import de.talletec.qu.crowdmaqa.android.receivers.RemovedNotificationReceiver;

public final class NotificationHelper {

    public static final String ACTION_REMOVED = "de.talletec.qu.crowdmaqa.android.NOTIFICATION_REMOVED";
    public static final String EXTRA_FROM_NOTIFICATION = "EXTRA_FROM_NOTIFICATION";
    public static final String EXTRA_NOTIFICATION_INTENT = "EXTRA_NOTIFICATION_INTENT";

    private static final int NOTIFICATION_MID = 1;

    public static void showNotification(Context context, Bundle data) {
        Intent intent = new Intent(context, ProfileActivity.class);
        intent.putExtra(EXTRA_FROM_NOTIFICATION, true);
        intent.putExtra(EXTRA_NOTIFICATION_INTENT, new Intent().putExtras(data));
        intent.putExtra("NOTIFICATION_ID", data.getString("nId"));
        Intent deleteIntent = new Intent(context, RemovedNotificationReceiver.class).setAction(ACTION_REMOVED);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.logo)
                .setContentTitle(data.getString("title"))
                .setContentText(data.getString("message"))
                .setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT))
                .setDeleteIntent(PendingIntent.getBroadcast(context, 0, deleteIntent, 0));
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_MID, builder.build());
    }

    public static void handleNotificationIntent(Context context, Intent originalIntent) {
        if (originalIntent != null) {
            Log.i("NotificationHelper", "notification opened: " + originalIntent.getStringExtra("nId"));
        }
        cancelNotification(context, NOTIFICATION_MID);
    }

    public static void cancelNotification(Context context, int notificationId) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(notificationId);
    }
}
