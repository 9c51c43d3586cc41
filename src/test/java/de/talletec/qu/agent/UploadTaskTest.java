package de.talletec.qu.agent;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import de.talletec.qu.backend.BackendServer;
import de.talletec.qu.backend.BackendState;
import de.talletec.qu.crowdmaqa.android.Await;
import de.talletec.qu.crowdmaqa.android.BackendTest;
import de.talletec.qu.crowdmaqa.android.R;
import de.talletec.qu.crowdmaqa.android.activities.MainListActivity;
import de.talletec.qu.crowdmaqa.android.activities.ProviderActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UploadTaskTest extends BackendTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private BackendState server;

    @Before
    public void freshAgent() throws Exception {
        server = BackendServer.state();
        AgentLogs.reset();
    }

    @Test
    public void uploadSendsContextNameTableAndLogsAsMultipartThenDeletesThem() throws Exception {
        ProviderActivity screen = Robolectric.buildActivity(ProviderActivity.class).setup().get();
        AgentLogger.logGoal("Start the App");
        AgentLogger.logEvent("CHECK_OUT_FORM_SHOW");
        Await.until("the logs", () -> AgentLogs.rows("APPTEST_EVENT_LOG").size() == 1);
        new UploadTask(screen).run();

        BackendState.AnalyticsUpload upload = server.analyticsUploads.get(0);
        assertTrue(upload.authorization.startsWith("de.talletec.qu.crowdmaqa.android#--#CrowdMaQa#--#"));
        assertTrue(upload.authorization.endsWith(":local-apptest-token"));
        assertEquals("multipart/mixed; boundary=0000AppTest0000Boundary0000", upload.contentType);
        List<String> types = new ArrayList<String>();
        for (BackendState.Part part : upload.parts) {
            types.add(part.header("Content-Type"));
        }
        assertEquals(Arrays.asList("application/vnd.apptest.android.trackingcontext-v1+json",
                "text/vnd.apptest.nametable-v1+csv", "text/vnd.apptest.goallog-v1+csv",
                "text/vnd.apptest.eventlog-v1+csv", "text/vnd.apptest.activitylog-v1+csv"), types);
        assertTrue(upload.raw.endsWith("\n--0000AppTest0000Boundary0000--\r\n"));
        JSONObject context = new JSONObject(upload.parts.get(0).text());
        assertEquals(AgentLogs.file("APPTEST_INSTALLATION"), context.getString("installation"));
        assertTrue(context.getBoolean("active"));
        assertEquals(0, context.getLong("variantId"));
        assertTrue(context.has("device") && context.has("display"));
        Map<String, String> names = AgentLogs.names(upload.parts.get(1).text());
        assertEquals(Collections.singletonList("Start the App"), AgentLogs.rows(upload.parts.get(2).text(), names));
        assertEquals(Collections.singletonList("CHECK_OUT_FORM_SHOW"), AgentLogs.rows(upload.parts.get(3).text(), names));
        assertEquals(Collections.singletonList("activities.ProviderActivity,1"),
                AgentLogs.rows(upload.parts.get(4).text(), names));
        assertEquals("", AgentLogs.file("APPTEST_GOAL_LOG") + AgentLogs.file("APPTEST_EVENT_LOG")
                + AgentLogs.file("APPTEST_ACTIVITY_LOG"));
        assertEquals(Collections.emptyList(), openLogFiles());

        new UploadTask(screen).run(); // nothing left to send
        assertEquals(1, server.analyticsUploads.size());
    }

    @Test
    public void variantChangesViewsAndThemeUntilReturnToDefault() throws Exception {
        ActivityController<ProviderActivity> first = Robolectric.buildActivity(ProviderActivity.class).setup();
        server.queueAnalyticsCommand("{\"status\":\"APPLY_VARIANT\",\"variant\":{\"id\":7,\"elementChanges\":["
                + "{\"strId\":\"bt_provider_close\",\"changes\":[{\"method\":\"setText\",\"types\":\"java.lang.CharSequence\",\"parameters\":\"Done\"}]},"
                + "{\"intId\":" + R.id.toolbar + ",\"changes\":[{\"method\":\"setVisibility\",\"types\":\"int\",\"parameters\":\"8\"}]},"
                + "{\"tag\":\"provider_info\",\"changes\":[{\"method\":\"setTextSize\",\"types\":\"float\",\"parameters\":\"30\"}]}],"
                + "\"activityChanges\":[{\"activity\":\"activities.ProviderActivity\",\"changes\":{\"THEME\":\"android.R.style.Theme_Black\"}}]}}");
        awaitStartRow();
        first.pause().stop();
        AlertDialog dialog = awaitDialog(null);
        assertEquals("A new design was installed for this App! (Its ID is 7)\nIt is recommended to restart the App.",
                shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals(MainListActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        ActivityController<ProviderActivity> changed = startProvider();
        assertEquals("Done", ((Button) changed.get().findViewById(R.id.bt_provider_close)).getText().toString());
        assertEquals(View.GONE, changed.get().findViewById(R.id.toolbar).getVisibility());
        assertEquals(30f, infoText(changed.get()).getTextSize(), 0.01f);
        TypedValue background = new TypedValue();
        changed.get().getTheme().resolveAttribute(android.R.attr.colorBackground, background, true);
        assertEquals(Color.BLACK, background.data);
        assertEquals(Color.BLACK, ((ColorDrawable) changed.get().getWindow().getDecorView().getBackground()).getColor());

        server.queueAnalyticsCommand("{\"status\":\"RETURN_TO_DEFAULT\"}");
        awaitStartRow();
        changed.pause().stop();
        dialog = awaitDialog(dialog);
        assertEquals("The default design is now active.\nIt is recommended to restart the App.",
                shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        ProviderActivity plain = startProvider().get();
        assertEquals("Close", ((Button) plain.findViewById(R.id.bt_provider_close)).getText().toString());
        assertEquals(View.VISIBLE, plain.findViewById(R.id.toolbar).getVisibility());
    }

    @Test
    public void showMessageOpensADialogOnTheScreenInFront() throws Exception {
        ActivityController<ProviderActivity> closed = Robolectric.buildActivity(ProviderActivity.class).setup();
        awaitStartRow();
        closed.pause().stop().destroy();
        Await.until("its upload", () -> server.analyticsUploads.size() == 1 && AgentLogs.rows("APPTEST_ACTIVITY_LOG")
                .indexOf("activities.ProviderActivity,1") < 0);
        ActivityController<ProviderActivity> screen = Robolectric.buildActivity(ProviderActivity.class).setup();
        server.queueAnalyticsCommand("{\"status\":\"SHOW_MESSAGE\",\"message\":\"Thank you for testing!\"}");
        awaitStartRow();
        screen.pause().stop();
        AlertDialog dialog = awaitDialog(null);
        assertSame(screen.get(), ((ContextWrapper) dialog.getContext()).getBaseContext());
        assertEquals("New Message", shadowOf(dialog).getTitle().toString());
        assertEquals("Thank you for testing!", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void elementTableIsUploadedWithTheNextLogs() throws Exception {
        ProviderActivity screen = Robolectric.buildActivity(ProviderActivity.class).setup().get();
        awaitStartRow();
        server.queueAnalyticsCommand("{\"status\":\"UPLOAD_ELEMENT_TABLE\"}");
        new UploadTask(screen).run();
        Await.until("the element table", () -> AgentLogger.uploadPending);

        AgentLogger.logEvent("CHECK_OUT_FORM_SHOW");
        Await.until("the event", () -> !AgentLogs.file("APPTEST_EVENT_LOG").isEmpty());
        new UploadTask(screen).run();
        BackendState.Part table = server.analyticsUploads.get(1).parts.get(server.analyticsUploads.get(1).parts.size() - 1);
        assertEquals("text/vnd.apptest.android.elementtable-v1+csv", table.header("Content-Type"));
        assertTrue(table.text().contains("\nbt_provider_close," + R.id.bt_provider_close + "\n"));
        assertFalse(AgentLogger.uploadPending);
    }

    @Test
    public void serverDeactivatesAndActivatesTracking() throws Exception {
        AgentLogger.refreshState(app);
        try (FileOutputStream variant = app.openFileOutput("APPTEST_VARIANT", Context.MODE_PRIVATE)) {
            variant.write("5".getBytes("UTF-8"));
        }
        AgentLogger.logEvent("CHECK_OUT_FORM_SHOW");
        Await.until("the event", () -> !AgentLogs.file("APPTEST_EVENT_LOG").isEmpty());
        server.queueAnalyticsCommand("{\"status\":\"DEACTIVATE\"}");
        new UploadTask(app).run();
        assertFalse(AgentLogger.isOptedIn());
        assertEquals(0, UploadTask.readVariantId(app));

        AgentLogger.logEvent("CHECK_OUT_REVIEW_SHOW"); // logged before the agent refreshes its state
        Await.until("the event", () -> !AgentLogs.file("APPTEST_EVENT_LOG").isEmpty());
        server.queueAnalyticsCommand("{\"status\":\"ACTIVATE\"}");
        new UploadTask(app).run();
        assertFalse(new JSONObject(server.analyticsUploads.get(1).parts.get(0).text()).getBoolean("active"));
        assertTrue(AgentLogger.isOptedIn());
    }

    @Test
    public void variantWithAnUnknownTypeOrThemeLeavesTheScreensStarting() throws Exception {
        ActivityController<ProviderActivity> first = Robolectric.buildActivity(ProviderActivity.class).setup();
        server.queueAnalyticsCommand("{\"status\":\"APPLY_VARIANT\",\"variant\":{\"id\":8,\"elementChanges\":["
                + "{\"strId\":\"bt_provider_close\",\"changes\":[{\"method\":\"setText\",\"types\":\"java.lang.CharSequence\",\"parameters\":\"Done\"},"
                + "{\"method\":\"setTextAppearance\",\"types\":\"android.text.NoSuchAppearance\",\"parameters\":\"large\"}]}],"
                + "\"applicationChanges\":{\"THEME\":\"R.style.AppTheme\"}}}");
        awaitStartRow();
        first.pause().stop();
        awaitDialog(null).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AgentLogger.resourceClasses.remove("style"); // as in a build that keeps no R.style class

        ProviderActivity changed = startProvider().get();
        assertEquals("Done", ((Button) changed.findViewById(R.id.bt_provider_close)).getText().toString());
    }

    @Test
    public void nameTableIsSentAgainAfterAnUploadThatFailedOffline() throws Exception {
        AgentLogger.refreshState(app);
        AgentLogger.logEvent("CHECK_OUT_FORM_SHOW");
        Await.until("the event", () -> !AgentLogs.file("APPTEST_EVENT_LOG").isEmpty());
        BackendServer.stop();
        new UploadTask(app).run();
        BackendServer.ensureStarted();
        new UploadTask(app).run();

        BackendState.AnalyticsUpload upload = server.analyticsUploads.get(0);
        assertEquals("text/vnd.apptest.nametable-v1+csv", upload.parts.get(1).header("Content-Type"));
        assertEquals(Collections.singletonList("CHECK_OUT_FORM_SHOW"),
                AgentLogs.rows(upload.parts.get(2).text(), AgentLogs.names(upload.parts.get(1).text())));
    }

    @Test
    public void appWithoutMetaDataOptsOutInsteadOfUploading() throws Exception {
        AgentLogger.refreshState(app);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = null;
        AgentLogger.logEvent("CHECK_OUT_FORM_SHOW");
        Await.until("the event", () -> !AgentLogs.file("APPTEST_EVENT_LOG").isEmpty());
        new UploadTask(app).run();
        assertFalse(AgentLogger.isOptedIn());
        assertEquals(0, server.analyticsUploads.size());
    }

    /** The agent's log files of this test that the process still holds open. */
    private List<String> openLogFiles() throws IOException {
        List<String> open = new ArrayList<String>();
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                String target = Files.readSymbolicLink(fd.toPath()).toString();
                if (target.startsWith(app.getFilesDir().getCanonicalPath()) && target.contains("_LOG")) {
                    open.add(target);
                }
            } catch (IOException e) {
                // closed meanwhile
            }
        }
        return open;
    }

    private static void awaitStartRow() throws Exception {
        Await.until("the start row", () -> AgentLogs.rows("APPTEST_ACTIVITY_LOG").contains("activities.ProviderActivity,1"));
    }

    private static AlertDialog awaitDialog(final AlertDialog previous) throws Exception {
        Await.until("a dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != previous
                && ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static ActivityController<ProviderActivity> startProvider() {
        ActivityController<ProviderActivity> screen = Robolectric.buildActivity(ProviderActivity.class).create();
        infoText(screen.get()).setTag("provider_info");
        return screen.start().resume().visible();
    }

    private static TextView infoText(ProviderActivity screen) {
        return (TextView) ((ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
    }
}
