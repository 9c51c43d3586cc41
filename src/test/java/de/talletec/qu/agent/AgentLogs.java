package de.talletec.qu.agent;

import android.database.Cursor;

import org.robolectric.RuntimeEnvironment;

import de.talletec.qu.crowdmaqa.android.Await;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Resets the agent's static state for a test and reads its log files and name table. */
public final class AgentLogs {
    private AgentLogs() {
    }

    /** The agent as after a fresh start of the app (its statics outlive a test). */
    public static void reset() throws Exception {
        // an entry of the test before may still be in the writer's hand: it sleeps with it while an upload holds the lock
        final Thread writer = (Thread) field(AgentLogger.class, "writerThread").get(null);
        Await.until("the log writer to be idle", () -> !writer.isAlive() || writer.getState() == Thread.State.WAITING);
        if (AgentLogger.dbHelper != null) {
            AgentLogger.dbHelper.close();
        }
        AgentLogger.dbHelper = null;
        AgentLogger.appContext = null;
        AgentLogger.packageManager = null;
        AgentLogger.permissionsChecked = false;
        AgentLogger.wifiManager = null;
        AgentLogger.loggingEnabled = true;
        AgentLogger.nameTableChanged = true;
        AgentLogger.uploadPending = false;
        AgentLogger.resourceClasses.clear();
        AgentLogger.logQueue.clear();
        AgentLogger.clearCaches();
        ((Map) field(AgentLogger.class, "nameIdCache").get(null)).clear();
        for (String flag : new String[] {"refreshScheduled", "appChangesApplied"}) {
            field(AgentLogger.class, flag).set(null, false);
        }
        field(AgentLogger.class, "batteryStatus").set(null, null);
        field(InstallationId.class, "cachedInstallationId").set(null, null);
    }

    private static Field field(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** The content of one of the agent's files, "" when there is none. */
    public static String file(String name) throws Exception {
        if (!RuntimeEnvironment.getApplication().getFileStreamPath(name).exists()) {
            return "";
        }
        StringBuilder content = new StringBuilder();
        try (InputStream in = RuntimeEnvironment.getApplication().openFileInput(name)) {
            for (int c = in.read(); c != -1; c = in.read()) {
                content.append((char) c);
            }
        }
        return content.toString();
    }

    /** The name table (id -> name), from the agent's database (as far as it is open), or from an uploaded name table when given. */
    public static Map<String, String> names(String... nameTable) {
        Map<String, String> names = new HashMap<String, String>();
        if (nameTable.length > 0) {
            for (String line : nameTable[0].split("\r\n")) {
                names.put(line.substring(0, line.indexOf(',')), line.substring(line.indexOf(',') + 1));
            }
            return names;
        }
        if (AgentLogger.dbHelper != null) {
            Cursor c = AgentLogger.dbHelper.getReadableDatabase()
                    .query("name", new String[] {"id", "name"}, null, null, null, null, null);
            while (c.moveToNext()) {
                names.put(c.getString(0), c.getString(1));
            }
            c.close();
        }
        return names;
    }

    /**
     * The rows of a log without their time stamps, name ids shown as names: the name of the row, then for an event
     * log each parameter's name and value, for other logs their columns as they are.
     */
    public static List<String> rows(String csv, Map<String, String> names) {
        List<String> rows = new ArrayList<String>();
        for (String line : csv.split("\n")) {
            if (line.isEmpty()) {
                continue;
            }
            String[] cols = line.split(",", -1);
            boolean event = cols.length % 2 == 0 && cols.length > 2 && names.containsKey(cols[2]);
            StringBuilder row = new StringBuilder(String.valueOf(names.get(cols[1])));
            for (int i = 2; i < cols.length; i++) {
                row.append(',').append(event && i % 2 == 0 ? names.get(cols[i]) : cols[i]);
            }
            rows.add(row.toString());
        }
        return rows;
    }

    public static List<String> rows(String file) throws Exception {
        return rows(file(file), names());
    }
}
