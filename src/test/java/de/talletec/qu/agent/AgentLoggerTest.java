package de.talletec.qu.agent;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import de.talletec.qu.backend.BackendServer;
import de.talletec.qu.backend.BackendState;
import de.talletec.qu.crowdmaqa.android.Await;
import de.talletec.qu.crowdmaqa.android.BackendTest;
import de.talletec.qu.crowdmaqa.android.activities.MainListActivity;
import de.talletec.qu.crowdmaqa.android.activities.ProviderActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AgentLoggerTest extends BackendTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private BackendState server;

    @Before
    public void freshAgent() throws Exception {
        server = BackendServer.state();
        AgentLogs.reset();
    }

    @Test
    public void screenStartAndStopAreLoggedAndUploadedThenDeleted() throws Exception {
        ActivityController<ProviderActivity> screen = Robolectric.buildActivity(ProviderActivity.class).setup();
        Await.until("the start row", () -> AgentLogs.rows("APPTEST_ACTIVITY_LOG").contains("activities.ProviderActivity,1"));

        screen.pause().stop();
        Await.until("the upload", () -> server.analyticsUploads.size() == 1);
        BackendState.AnalyticsUpload upload = server.analyticsUploads.get(0);
        Map<String, String> names = AgentLogs.names(upload.parts.get(1).text());
        assertEquals("activities.ProviderActivity,1", AgentLogs.rows(upload.parts.get(2).text(), names).get(0));
        Await.until("the log deleted", () -> !AgentLogs.rows("APPTEST_ACTIVITY_LOG").contains("activities.ProviderActivity,1"));
        Await.until("the stop row, uploaded or kept", () -> (AgentLogs.rows(upload.parts.get(2).text(), names) + ""
                + AgentLogs.rows("APPTEST_ACTIVITY_LOG")).contains("activities.ProviderActivity,0"));
    }

    @Test
    public void eventsGoalsAndLocationsAreWrittenAsCsvRows() throws Exception {
        AgentLogger.refreshState(app);
        long before = System.currentTimeMillis();
        AgentLogger.logEvent("CHECK_OUT_FORM_SHOW");
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("ANSWER", "tea, coffee");
        params.put("NOTIFICATION_ID", null);
        AgentLogger.logEventWithParams("TASK_SUBMITTED", params);
        AgentLogger.logGoal("Start the App");
        Await.until("the goal", () -> AgentLogs.file("APPTEST_GOAL_LOG").endsWith("\n"));
        Await.until("the events", () -> AgentLogs.rows("APPTEST_EVENT_LOG").size() == 2);

        assertEquals(Arrays.asList("CHECK_OUT_FORM_SHOW", "TASK_SUBMITTED,ANSWER,tea. coffee,NOTIFICATION_ID,null"),
                AgentLogs.rows("APPTEST_EVENT_LOG"));
        assertEquals(Collections.singletonList("Start the App"), AgentLogs.rows("APPTEST_GOAL_LOG"));
        long time = Long.parseLong(AgentLogs.file("APPTEST_GOAL_LOG").split(",")[0]) + 1300000000000L;
        assertTrue(time >= before && time <= System.currentTimeMillis());

        Location here = new Location("gps");
        here.setLongitude(8.5);
        here.setLatitude(49.25);
        here.setAccuracy(12f);
        AgentLogger.logQueue.put(new LocationCsvRow(here));
        Await.until("the location", () -> AgentLogs.rows("APPTEST_LOCATION_LOG").size() == 1);
        assertEquals("gps,8.5,49.25,12.0,,,", AgentLogs.rows("APPTEST_LOCATION_LOG").get(0));
    }

    @Test
    public void timersMeasureNanosecondsSinceTheirStart() throws Exception {
        AgentLogger.startTimer("TIME_Q_VIS");
        Thread.sleep(30);
        long elapsed = AgentLogger.elapsedSince("TIME_Q_VIS");
        assertTrue(elapsed >= 30000000L && elapsed < 10000000000L);
        assertEquals(0, AgentLogger.elapsedSince("TIME_NEVER_STARTED"));
    }

    @Test
    public void optedOutLogsNothingUntilOptedInAgain() throws Exception {
        AgentLogger.refreshState(app);
        AgentLogger.setOptedOut(true);
        assertFalse(AgentLogger.isOptedIn());
        AgentLogger.refreshState(app);
        AgentLogger.logEvent("WHILE_OPTED_OUT");
        AgentLogger.setOptedOut(false);
        AgentLogger.refreshState(app);
        AgentLogger.logEvent("AFTER_OPT_IN");
        Await.until("the event", () -> AgentLogs.rows("APPTEST_EVENT_LOG").contains("AFTER_OPT_IN"));
        assertEquals(Collections.singletonList("AFTER_OPT_IN"), AgentLogs.rows("APPTEST_EVENT_LOG"));
    }

    @Test
    public void wifiScanResultsOfAStartedScreenAreLogged() throws Exception {
        Robolectric.buildActivity(ProviderActivity.class).setup();
        ScanResult cafe = new ScanResult();
        cafe.SSID = "cafe";
        cafe.BSSID = "00:11:22:33:44:55";
        cafe.capabilities = "[WPA2-PSK-CCMP][ESS]";
        cafe.frequency = 2412;
        cafe.level = -50;
        ScanResult guests = new ScanResult();
        guests.SSID = "Cafe, guests\n2nd floor";
        guests.BSSID = "66:77:88:99:aa:bb";
        guests.capabilities = "[ESS]";
        guests.frequency = 5180;
        guests.level = -70;
        shadowOf(AgentLogger.wifiManager).setScanResults(Arrays.asList(cafe, guests));
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        ShadowLooper.idleMainLooper();
        Await.until("the scan rows", () -> AgentLogs.file("APPTEST_WIFI_LOG").contains("5180"));
        assertEquals(Arrays.asList("[WPA2-PSK-CCMP][ESS],00:11:22:33:44:55,cafe,2412,-50",
                "[ESS],66:77:88:99:aa:bb,Cafe. guests.2nd floor,5180,-70"), AgentLogs.rows("APPTEST_WIFI_LOG"));
    }

    @Test
    public void logWriterInterruptedWhileWaitingEndsWithoutAnError() throws Exception {
        AgentLogger.refreshState(app);
        Field field = AgentLogger.class.getDeclaredField("writerThread");
        field.setAccessible(true);
        Thread writer = (Thread) field.get(null);
        final List<Throwable> thrown = new ArrayList<Throwable>();
        writer.setUncaughtExceptionHandler((thread, e) -> thrown.add(e));
        writer.interrupt();
        writer.join(5000);
        assertEquals(Collections.emptyList(), thrown);
    }

    @Test
    public void leavingAScreenAfterComingBackToItKeepsItsScanReceiver() throws Exception {
        // offline: the stops start no upload that takes the scan row away or outlives the test
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ActivityController<MainListActivity> list = Robolectric.buildActivity(MainListActivity.class).setup().pause();
        ActivityController<ProviderActivity> provider = Robolectric.buildActivity(ProviderActivity.class).setup();
        list.stop();
        provider.pause();
        list.restart().resume(); // restart() starts it too
        provider.stop().destroy();
        ScanResult cafe = new ScanResult();
        cafe.capabilities = "[ESS]";
        shadowOf(AgentLogger.wifiManager).setScanResults(Collections.singletonList(cafe));
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        Await.until("the scan row", () -> AgentLogs.rows("APPTEST_WIFI_LOG").size() == 1);
        list.pause().stop();
    }

    @Test
    public void refreshTaskUploadsEveryFifteenMinutes() throws Exception {
        AgentLogger.refreshState(app);
        AgentLogger.logEvent("FIRST");
        Await.until("the event", () -> AgentLogs.rows("APPTEST_EVENT_LOG").size() == 1);
        ShadowLooper.idleMainLooper(14, TimeUnit.MINUTES);
        Thread.sleep(200);
        assertEquals(0, server.analyticsUploads.size());
        ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES);
        Await.until("the first upload", () -> server.analyticsUploads.size() == 1);

        AgentLogger.logEvent("SECOND");
        Await.until("the event", () -> AgentLogs.rows("APPTEST_EVENT_LOG").equals(Collections.singletonList("SECOND")));
        ShadowLooper.idleMainLooper(15, TimeUnit.MINUTES);
        Await.until("the second upload", () -> server.analyticsUploads.size() == 2);
    }
}
