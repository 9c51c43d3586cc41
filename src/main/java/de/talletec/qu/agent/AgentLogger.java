package de.talletec.qu.agent;

import android.R;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.view.View;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * This class is the core of the agent. It takes care of collecting data, applying changes and starting uploads of the
 * collected data. It is also responsible for initializing the {@link DatabaseHelper} as well as interacting with the
 * operating system for wifi and battery status.
 * 
 */
public final class AgentLogger {

	static Context appContext;
	static boolean loggingEnabled = true;
	static PackageManager packageManager;
	static boolean permissionsChecked = false;
	private static boolean wifiPermitted = false;
	static boolean networkStateAllowed = false;
	public static boolean sessionStarted = false;
	public static String sessionTag = null;
	public static final Handler handler = new Handler();
	public static WifiManager wifiManager;
	private static final Map scanReceivers = new HashMap();
	private static boolean refreshScheduled = false;
	private static final Runnable refreshTask = new RefreshTask();
	private static final Map nameIdCache = new HashMap();
	private static final Map timers = new HashMap();
	private static Map idChanges;
	private static Map activityChanges;
	private static Map tagChanges;
	private static Map applicationChanges;
	static DatabaseHelper dbHelper;
	static Map<String, Class<?>> resourceClasses = new HashMap<String, Class<?>>();
	static boolean nameTableChanged = true;
	static boolean uploadPending = false;
	static final BlockingQueue logQueue = new LinkedBlockingQueue();
	static final Lock queueLock = new ReentrantLock();
	private static Thread writerThread = new Thread(new LogWriter());
	private static Map primitiveTypes = new HashMap();

	static {
		primitiveTypes.put("int", int.class);
		primitiveTypes.put("long", long.class);
		primitiveTypes.put("double", double.class);
		primitiveTypes.put("float", float.class);
		primitiveTypes.put("boolean", boolean.class);
		primitiveTypes.put("char", char.class);
		primitiveTypes.put("byte", byte.class);
		primitiveTypes.put("void", void.class);
		primitiveTypes.put("short", short.class);
	}

	private static boolean appChangesApplied = false;
	static int userAge = 0;
	static int userGender = 0;
	private static Intent batteryStatus;

	static long lookupNameId(String name) {
		long nameId = -1;
		if (nameIdCache.containsKey(name)) {
			nameId = ((Long) nameIdCache.get(name)).longValue();
		} else if ((dbHelper != null) || ((dbHelper == null) && (appContext != null))) {
			Cursor result;
			if (dbHelper == null) {
				dbHelper = new DatabaseHelper(appContext);
			}
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			result = db.query("name", new String[] { "id" }, "name=?", new String[] { name }, null, null, null);

			if (result.getCount() == 0) {
				ContentValues newEntry = new ContentValues(1);
				newEntry.put("name", name);
				long rowId = db.insert("name", null, newEntry);
				result.close();
				nameTableChanged = true;
				result = db.query("name", new String[] { "id" }, "rowid = " + rowId, null, null, null, null);
				if (result.moveToFirst()) {
					nameId = result.getLong(0);
					if (!nameIdCache.containsKey(name)) {
						nameIdCache.put(name, nameId);
					}
				} else {
					nameId = -1;
				}
			} else if (result.getCount() == 1) {
				result.moveToFirst();
				nameId = result.getLong(0);
				if (!nameIdCache.containsKey(name)) {
					nameIdCache.put(name, nameId);
				}
			} else {
				// the name is not unique in the name table
				nameId = -1;
			}
			result.close();
		}
		return nameId;
	}

	/**
	 * This method clears all cached changes for the application, activities and graphical user interface elements. This
	 * is useful, for example, if a change has been deleted.
	 */
	static void clearCaches() {
		idChanges = null;
		tagChanges = null;
		applicationChanges = null;
		activityChanges = null;
	}

	/**
	 * Determine if logging is enabled.
	 * 
	 * @return True if logging is enabled.
	 */
	public static boolean isOptedIn() {
		boolean result = true;
		File file = appContext.getFileStreamPath("APPTEST_OPTOUT");
		if (file.exists()) {
			result = false;
		}
		return result;
	}

	/**
	 * This method enables or disables logging.
	 * 
	 * @param optOut True to disable logging.
	 */
	public static void setOptedOut(boolean optOut) {
		if (optOut && isOptedIn()) {
			try {
				FileOutputStream fileOut = appContext.openFileOutput("APPTEST_OPTOUT", Context.MODE_PRIVATE);
				fileOut.close();
			} catch (FileNotFoundException ex) {
			} catch (IOException ex) {
			}
		} else if (!optOut && !isOptedIn()) {
			appContext.deleteFile("APPTEST_OPTOUT");
		}
	}

	/**
	 * Logs the start of an activity and registers the wifi scan receiver if wifi access is permitted.
	 * 
	 * @param activity The activity to start logging.
	 */
	public static void onActivityStart(final Activity activity) {
		long timeStamp = System.currentTimeMillis();
		appContext = activity; // the started screen replaces the one kept before
		refreshState(activity);
		applyChanges(activity);
		if (permissionsChecked && wifiPermitted) {
			BroadcastReceiver scanReceiver = new ScanReceiver();
			scanReceivers.put(activity, scanReceiver);
			activity.registerReceiver(scanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		}
		if (loggingEnabled) {
			try {
				logQueue.put(new ActivityEntry(timeStamp, activity.getLocalClassName(), 1));
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Applies the loaded changes of the variant to a started activity: the element changes to its views (by id or by
	 * tag) and its THEME.
	 * 
	 * @param activity The started activity.
	 */
	private static void applyChanges(Activity activity) {
		View root = activity.getWindow().getDecorView();
		if (idChanges != null) {
			for (Object id : idChanges.keySet()) {
				for (Object call : (List) idChanges.get(id)) {
					((ReflectiveCall) call).invoke(root.findViewById((Integer) id));
				}
			}
		}
		if (tagChanges != null) {
			for (Object tag : tagChanges.keySet()) {
				for (Object call : (List) tagChanges.get(tag)) {
					((ReflectiveCall) call).invoke(root.findViewWithTag(tag));
				}
			}
		}
		Map changes = (activityChanges == null) ? null : (Map) activityChanges.get(activity.getLocalClassName());
		if ((changes != null) && (changes.get(ChangeKind.THEME) != null)) {
			String value = (String) changes.get(ChangeKind.THEME);
			try {
				Class styles = value.startsWith("android.R.style.") ? R.style.class : resourceClasses.get("style");
				activity.setTheme(styles.getField(value.substring(value.lastIndexOf('.') + 1)).getInt(null));
				TypedArray background = activity.obtainStyledAttributes(new int[] { R.attr.windowBackground });
				activity.getWindow().setBackgroundDrawable(background.getDrawable(0));
				background.recycle();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Logs the stop of an activity, unregisters the wifi scan receiver if wifi access is permitted and starts an
	 * upload.
	 * 
	 * @param activity The activity to stop logging.
	 */
	public static void onActivityStop(final Activity activity) {
		final long timeStamp = System.currentTimeMillis();
		refreshState(activity);
		if (permissionsChecked && wifiPermitted) {
			activity.unregisterReceiver((BroadcastReceiver) scanReceivers.remove(activity));
		}
		if (loggingEnabled) {
			try {
				logQueue.put(new ActivityEntry(timeStamp, activity.getLocalClassName(), 0));
			} catch (InterruptedException e) {
			}
		}
		new Thread(new UploadTask(appContext)).start(); // immediate upload
	}

	public static void refreshState(Context context) {
		if ((appContext == null) || !(appContext instanceof Activity)) {
			appContext = context;
		}
		loggingEnabled = isOptedIn();
		if (packageManager == null) {
			packageManager = context.getPackageManager();
		}
		if (!permissionsChecked) {
			wifiPermitted = packageManager.checkPermission("android.permission.CHANGE_WIFI_STATE", context
					.getPackageName()) == PackageManager.PERMISSION_GRANTED;
			networkStateAllowed = packageManager.checkPermission("android.permission.ACCESS_NETWORK_STATE", context
					.getPackageName()) == PackageManager.PERMISSION_GRANTED;
			permissionsChecked = true;
		}
		if (permissionsChecked && wifiPermitted && (wifiManager == null)) {
			wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		}
		if (batteryStatus == null) {
			batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		}
		if (!refreshScheduled) {
			AgentLogger.handler.postDelayed(refreshTask, 15 * 60 * 1000); // 15 minutes
			refreshScheduled = true;
		}
		switch (writerThread.getState()) {
			case NEW:
				writerThread.start();
				break;
			case TERMINATED:
				writerThread = new Thread(new LogWriter());
				writerThread.start();
				break;
		}
		if (resourceClasses.size() == 0) {
			try {
				PackageInfo pkgInfo = packageManager.getPackageInfo(appContext.getPackageName(), 0);
				Class mainResourceClass = Class.forName(pkgInfo.packageName + ".R");
				Class[] mainResourceClasses = mainResourceClass.getClasses();
				for (Class clazz : mainResourceClasses) {
					resourceClasses.put(clazz.getSimpleName(), clazz);
				}
			} catch (NameNotFoundException ex) {
			} catch (ClassNotFoundException ex) {
			}
		}
		long varId = UploadTask.readVariantId(context);
		if ((varId > 0) && (idChanges == null) && (tagChanges == null) && (activityChanges == null)
				&& (applicationChanges == null)) {
			if (dbHelper == null) {
				dbHelper = new DatabaseHelper(context);
			}
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			/* set up change caches */
			Cursor changeResult = db.query("element_change", new String[] { "id", "tag", "method", "types",
					"parameters" }, null, null, null, null, null);
			if (changeResult.getCount() == 0) {
				// no element changes for this variant
			} else if (changeResult.getCount() > 0) {
				idChanges = new HashMap();
				tagChanges = new HashMap();

				changeResult.moveToFirst();
				do {
					String[] typeStrings = changeResult.getString(3).split(",");
					String[] valueStrings = changeResult.getString(4).split(",");
					Class[] types = new Class[typeStrings.length];
					Object[] values = new Object[valueStrings.length];

					for (int i = 0; i < typeStrings.length; i++) {
						try {
							Class primitiveType = (Class) primitiveTypes.get(typeStrings[i]);
							if (primitiveType != null) {
								types[i] = primitiveType;
							} else {
								types[i] = Class.forName(typeStrings[i]);
							}
						} catch (ClassNotFoundException e) {
						}
					}

					for (int i = 0; i < valueStrings.length; i++) {
						String className = (types[i] == null) ? "" : types[i].getName();
						try {
							if (className.endsWith("String") || className.endsWith("CharSequence")) {
								values[i] = valueStrings[i];
							} else if (className.endsWith("Integer") || className.equals("int")) {
								values[i] = Integer.parseInt(valueStrings[i]);
							} else if (className.endsWith("Long") || className.equals("long")) {
								values[i] = Long.parseLong(valueStrings[i]);
							} else if (className.endsWith("Double") || className.equals("double")) {
								values[i] = Double.parseDouble(valueStrings[i]);
							} else if (className.endsWith("Float") || className.equals("float")) {
								values[i] = Float.parseFloat(valueStrings[i]);
							} else if (className.endsWith("Byte") || className.equals("byte")) {
								values[i] = valueStrings[i].getBytes("UTF-8")[0];
							} else if (className.endsWith("Boolean") || className.equals("boolean")) {
								values[i] = Boolean.parseBoolean(valueStrings[i]);
							} else if (className.endsWith("Character") || className.equals("char")) {
								values[i] = valueStrings[i].toCharArray()[0];
							} else if (className.endsWith("Void") || className.equals("void")) {
								values[i] = null;
							} else if (className.endsWith("Short") || className.equals("short")) {
								values[i] = Short.parseShort(valueStrings[i]);
							} else {
								values[i] = valueStrings[i];
							}
						} catch (NumberFormatException e) {
						} catch (Exception e) {
						}
					}
					String tag = changeResult.getString(1);
					if (tag != null) {
						if (!tagChanges.containsKey(tag)) {
							tagChanges.put(tag, new ArrayList());
						}
						ReflectiveCall rc = new ReflectiveCall(changeResult.getString(2), types, values);
						((List) tagChanges.get(tag)).add(rc);
					} else {
						int elementId = changeResult.getInt(0);
						if (elementId != 0) {
							if (!idChanges.containsKey(Integer.valueOf(elementId))) {
								idChanges.put(Integer.valueOf(elementId), new ArrayList());
							}
							ReflectiveCall rc = new ReflectiveCall(changeResult.getString(2), types, values);
							((List) idChanges.get(Integer.valueOf(elementId))).add(rc);
						}
					}
				} while (changeResult.moveToNext());
			}
			changeResult.close();

			changeResult = db.query("activity_change", new String[] { "activity", "type", "value" }, null, null, null,
					null, null);
			if (changeResult.getCount() == 0) {
				// no activity changes for this variant
			} else if (changeResult.getCount() > 0) {
				activityChanges = new HashMap();
				changeResult.moveToFirst();
				do {
					String activity = changeResult.getString(0);
					ChangeKind type = ChangeKind.valueOf(changeResult.getString(1));
					String value = changeResult.getString(2);
					if (!activityChanges.containsKey(activity)) {
						activityChanges.put(activity, new HashMap());
					}
					((Map) activityChanges.get(activity)).put(type, value);
				} while (changeResult.moveToNext());
			}
			changeResult.close();

			changeResult = db.query("application_change", new String[] { "type", "value" }, null, null, null, null,
					null);
			if (changeResult.getCount() == 0) {
				// no application changes for this variant
			} else if (changeResult.getCount() > 0) {
				applicationChanges = new HashMap();
				changeResult.moveToFirst();
				do {
					ChangeKind type = ChangeKind.valueOf(changeResult.getString(0));
					String value = changeResult.getString(1);
					applicationChanges.put(type, value);
				} while (changeResult.moveToNext());
			}
			changeResult.close();
		}

		if ((varId > 0) && (applicationChanges != null) && !appChangesApplied) {
			Iterator i = applicationChanges.entrySet().iterator();
			while (i.hasNext()) {
				Map.Entry e = (Map.Entry) i.next();

				ChangeKind ck = (ChangeKind) e.getKey();
				switch (ck) {
					case THEME:
						if (e.getValue() instanceof String) {
							String value = (String) e.getValue();
							Field rField = null;
							try {
								if (value.startsWith("android.R.style.")) {
									rField = R.style.class.getField(value.substring(16));
								} else if (value.startsWith("R.style.") && (resourceClasses.get("style") != null)) {
									rField = resourceClasses.get("style").getField(value.substring(8));
								}
								if ((rField != null) && (context instanceof Activity)) {
									((Activity) context).getApplication().setTheme(rField.getInt(null));
								}
							} catch (NoSuchFieldException e1) {
							} catch (SecurityException e2) {
							} catch (IllegalArgumentException e3) {
							} catch (IllegalAccessException e4) {
							}
						}
						break;
					default:
						break;
				}
			}
			appChangesApplied = true;
		}
	}

	/**
	 * Log an event without parameters.
	 * 
	 * @param eventId The name of the event to log (string).
	 */
	public static void logEvent(String eventId) {
		long timeStamp = System.currentTimeMillis();
		if (loggingEnabled) {
			try {
				synchronized (logQueue) {
					logQueue.put(new ParamEventEntry(timeStamp, eventId, null));
				}
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Log that a goal has been reached.
	 * 
	 * @param goalId The goal to log (string).
	 */
	public static void logGoal(String goalId) {
		long timeStamp = System.currentTimeMillis();
		if (loggingEnabled) {
			try {
				synchronized (logQueue) {
					logQueue.put(new GoalEntry(timeStamp, goalId));
				}
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Log an event with parameters.
	 * 
	 * @param eventId The name of the event to log (string).
	 * @param params A map of parameters.
	 */
	public static void logEventWithParams(final String eventId, final Map params) {
		long timeStamp = System.currentTimeMillis();
		if (loggingEnabled) {
			try {
				synchronized (logQueue) {
					logQueue.put(new ParamEventEntry(timeStamp, eventId, params));
				}
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Reset the state of user sessions.
	 */
	public static void resetSession() {
		sessionStarted = false;
		sessionTag = null;
		userAge = 0;
		userGender = 0;
	}

	/**
	 * Start a timer with the specified name. Timer is identified by name!
	 * 
	 * @param timerName The timer to start.
	 */
	public static void startTimer(String timerName) {
		timers.put(timerName, System.nanoTime());
	}

	/**
	 * Log elapsed time for the specified timer.
	 * 
	 * @param name The timer for which the elapsed time will be calculated.
	 * @return The time elapsed since startTimer was called in nanoseconds.
	 */
	public static long elapsedSince(String name) {
		long now = System.nanoTime();
		long timerStart;
		long timeElapsed;
		if (timers.containsKey(name)) {
			timerStart = ((Long) timers.get(name)).longValue();
			timeElapsed = now - timerStart;
		} else {
			timeElapsed = 0;
		}
		return timeElapsed;
	}
}
