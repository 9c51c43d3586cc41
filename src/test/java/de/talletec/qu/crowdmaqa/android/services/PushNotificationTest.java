package de.talletec.qu.crowdmaqa.android.services;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.iid.InstanceID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import de.talletec.qu.agent.AgentLogs;
import de.talletec.qu.backend.BackendServer;
import de.talletec.qu.backend.BackendState;
import de.talletec.qu.crowdmaqa.android.Await;
import de.talletec.qu.crowdmaqa.android.BackendTest;
import de.talletec.qu.crowdmaqa.android.GlobalState;
import de.talletec.qu.crowdmaqa.android.activities.MainListActivity;
import de.talletec.qu.crowdmaqa.android.activities.ProfileActivity;
import de.talletec.qu.crowdmaqa.android.network.ApiClient;
import de.talletec.qu.crowdmaqa.android.util.AuthTokens;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest extends BackendTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void signedInStartRegistersTheTokenOnce() throws Exception {
        final BackendState server = BackendServer.state();
        AuthTokens.setCredentials(app, ApiClient.requestToken(AuthTokens.clientId, AuthTokens.clientSecret,
                "grant_type=password&username=anna@tasks.example&password=anna-secret-1&scope=swym"));
        Intent registration = startMainList();
        Robolectric.buildIntentService(RegistrationIntentService.class, registration).create().startCommand(0, 1);
        Await.until("the registration", () -> GlobalState.tokenSentToServer);
        assertEquals(1, server.gcmRegistrations.size());
        assertEquals(1001, server.gcmRegistrations.get(0).userId);
        assertEquals(InstanceID.getInstance(app).getToken(null, null, null), server.gcmRegistrations.get(0).regId);

        assertNull(startMainList());
        GlobalState.tokenSentToServer = false; // the next start of the app's process
        ((GlobalState) app).onCreate();
        assertNull(startMainList());

        Robolectric.buildService(MyInstanceIDListenerService.class, new Intent("com.google.android.gms.iid.InstanceID"))
                .create().startCommand(0, 1); // a new token registers again
        assertEquals(RegistrationIntentService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void messageIsShownOpensTheProfileAndItsDismissalIsLogged() throws Exception {
        AgentLogs.reset();
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        deliver("n-17", "New jobs", "Three new surveys are waiting");
        Notification shown = notifications.getAllNotifications().get(0);
        assertEquals("New jobs", shadowOf(shown).getContentTitle().toString());
        assertEquals("Three new surveys are waiting", shadowOf(shown).getContentText().toString());

        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(ProfileActivity.class.getName(), tap.getComponent().getClassName());
        Robolectric.buildActivity(ProfileActivity.class, tap).setup();
        assertEquals(0, notifications.size());

        deliver(null, "Payout", "Your payout was approved");
        notifications.getAllNotifications().get(0).deleteIntent.send();
        ShadowLooper.idleMainLooper();
        Await.until("the events", () -> AgentLogs.rows("APPTEST_EVENT_LOG").size() == 4);
        assertEquals(Arrays.asList("NOTIFICATION_RECEIVED,NOTIFICATION_ID,n-17", "NOTIFICATION_CLICKED,NOTIFICATION_ID,n-17",
                "NOTIFICATION_RECEIVED,NOTIFICATION_ID,null", "NOTIFICATION_REMOVED"), AgentLogs.rows("APPTEST_EVENT_LOG"));
    }

    /** Creates the main list as the launcher does; returns the registration it started, if any. */
    private Intent startMainList() {
        Robolectric.buildActivity(MainListActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).create();
        Intent registration = null;
        for (Intent started = shadowOf(app).getNextStartedService(); started != null; started = shadowOf(app).getNextStartedService()) {
            if (RegistrationIntentService.class.getName().equals(started.getComponent().getClassName())) {
                registration = started;
            }
        }
        return registration;
    }

    /** Delivers a push message the way GCM does. */
    private static void deliver(String nId, String title, String message) {
        Intent receive = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "gcm-sender")
                .putExtra("title", title).putExtra("message", message);
        if (nId != null) {
            receive.putExtra("nId", nId);
        }
        Robolectric.buildService(MyGcmListenerService.class, receive).create().startCommand(0, 1);
    }
}
