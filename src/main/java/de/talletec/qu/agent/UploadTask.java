/*
 * Sends the agent's stored CSV logs to an HTTPS endpoint as one multipart/mixed POST and applies
 * the server's reply to local state. run takes AgentLogger.queueLock and calls upload. upload
 * checks connectivity and the app's meta-data token, builds the body with appendNameTable and
 * appendLogFile, puts a JSON tracking context in front and posts it through openConnection. A 2xx
 * reply deletes the log files. A 202 reply's status can rewrite the three change tables, write or
 * delete APPTEST_VARIANT, switch opt-out or post dialogs. Failure paths set
 * AgentLogger.nameTableChanged again so the name table is resent.
 */
package de.talletec.qu.agent;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Display;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class UploadTask implements Runnable {

	/**
	 * Read by the dialog and listener classes as owner.context; when it is an Activity it is also
	 * used for runOnUiThread and display metrics.
	 */
	public Context context;

	UploadTask(Context context) {
		this.context = context;
	}

	/**
	 * Returns 0 when APPTEST_VARIANT does not exist, the parsed id when it holds a decimal number,
	 * and -1 when it exists but cannot be read or parsed; callers treat any non-zero value as an
	 * existing variant file.
	 */
	static long readVariantId(Context context) {
		long id = 0;

		if (context.getFileStreamPath("APPTEST_VARIANT").exists()) {
			StringBuilder s = new StringBuilder();
			id = -1;

			try {
				FileInputStream fis = context.openFileInput("APPTEST_VARIANT");
				boolean end = false;
				int c;

				while (!end) {
					c = fis.read();
					
					if (c == -1) {
						end = true;
					} else {
						// Each byte becomes one char, which is enough for the ASCII digits that
						// upload writes to this file.
						s.append((char) c);
					}
					
				}
				fis.close();

				id = Long.parseLong(s.toString());
			} catch (Exception e) {
			}
		}

		return id;
	}

	/**
	 * Uploads the stored logs and handles the server's response.
	 * 
	 * @return the response body, a status message or null
	 */
	private synchronized String upload() {
		if (context == null)
			return null;
		
		// Connectivity is checked only when this flag is set; no active or no connected network
		// ends the attempt with null, and nothing is sent or deleted.
		if (AgentLogger.networkStateAllowed) {
			ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
			if (activeNetwork == null) return null;
			if (activeNetwork.isConnected() == false)
				return null;
		}

		String return_value = null;

		try {
			PackageManager pm = AgentLogger.packageManager;
			ApplicationInfo ai = pm.getApplicationInfo(context
					.getPackageName(), PackageManager.GET_META_DATA);
			Bundle bundle = ai.metaData;
			String token = (bundle == null) ? null : bundle.getString("de.talletec.qu.apptest.token");

			// Without the token meta-data the agent opts itself out; past this point bundle is
			// non-null, which the later getBoolean calls rely on.
			if (token == null) {
				AgentLogger.setOptedOut(true);
				return null;
			}
			
			// Get PackageInfo
			PackageInfo pi = pm
					.getPackageInfo(context.getPackageName(), 0);

			// Authorization
			String applicationId = pi.packageName;
			CharSequence applicationName = pm.getApplicationLabel(ai);
			String applicationVersion = pi.versionName;
			String applicationBuild = String.valueOf(pi.versionCode);

			// The Basic auth user part is package, label, version name and version code joined by
			// "#--#", with the token as password, e.g. "com.x#--#App#--#1.2#--#12:TOKEN".
			String userpass = applicationId + "#--#" + applicationName + "#--#"
					+ applicationVersion + "#--#" + applicationBuild + ":"
					+ token;

			HashMap<String, String> headers = new HashMap<String, String>();
			headers.put("Authorization", "Basic "
					+ Base64.encodeToString(userpass.getBytes("UTF-8"),
							Base64.NO_WRAP));
			headers.put("User-Agent", "AppTest-Agent/0.0.5 (Android "
					+ Build.VERSION.RELEASE + ")");
			// Content-Type: multipart/mixed; [BODY]
			headers
					.put("Content-Type",
							"multipart/mixed; boundary=0000AppTest0000Boundary0000");
			// Accept: [RESPONSE]
			headers.put("Accept",
					"application/vnd.apptest.uploadresponse-v1+json");

			// New Multipart Package
			StringBuilder mime_multipart = new StringBuilder();

			// Nametable Upload
			boolean nameTableAppended = false;
			// if the nametable was changed during this session
			if (AgentLogger.nameTableChanged) {
				// The flag is cleared before the outcome is known; the failure branches below set
				// it again so the table goes out on the next attempt.
				appendNameTable(mime_multipart);
				AgentLogger.nameTableChanged = false;
				nameTableAppended = true;
			}

			// Whether any file was appended to the package
			boolean logsAppended = false;

			// Location Log
			logsAppended = appendLogFile(mime_multipart,
					"APPTEST_LOCATION_LOG",
					"text/vnd.apptest.android.locationlog-v1+csv")
					|| logsAppended;
			// Goal Log
			logsAppended = appendLogFile(mime_multipart, "APPTEST_GOAL_LOG",
					"text/vnd.apptest.goallog-v1+csv")
					|| logsAppended;
			// Event Log
			logsAppended = appendLogFile(mime_multipart, "APPTEST_EVENT_LOG",
					"text/vnd.apptest.eventlog-v1+csv")
					|| logsAppended;
			// Activity Log
			logsAppended = appendLogFile(mime_multipart, "APPTEST_ACTIVITY_LOG",
					"text/vnd.apptest.activitylog-v1+csv")
					|| logsAppended;
			// WiFi Log
			logsAppended = appendLogFile(mime_multipart, "APPTEST_WIFI_LOG",
					"text/vnd.apptest.android.wifilog-v1+csv")
					|| logsAppended;
			
			// The element table file is sent only while uploadPending is set; a successful upload
			// clears that flag.
			if (AgentLogger.uploadPending) {
				logsAppended = appendLogFile(mime_multipart, "APPTEST_ELEMENTTABLE", "text/vnd.apptest.android.elementtable-v1+csv") 
						|| logsAppended;
			}
			
			// End
			mime_multipart.append("--0000AppTest0000Boundary0000--\r\n");

			// No request is made unless at least one log file was read to its end; the name table
			// alone is not sent, so its flag is restored for next time.
			if (!logsAppended) {
				if (nameTableAppended) // We have to resend the nametable
					AgentLogger.nameTableChanged = true;
				return_value = "No logfiles to send!";
			} else {
				// Tracking-Context
				try {
					JSONObject tracking_context = new JSONObject();
					tracking_context.put("installation", InstallationId
							.getInstallationId(context));
					tracking_context.put("active", AgentLogger.isOptedIn());
					tracking_context.put("variantId", readVariantId(context));
					tracking_context.put("lang", Locale.getDefault()
							.getLanguage());
					Calendar cal = Calendar.getInstance();
					// Calendar.ZONE_OFFSET is the raw offset from UTC in milliseconds, without
					// daylight saving, e.g. 3600000 for UTC+1.
					tracking_context
							.put("tz", cal.get(Calendar.ZONE_OFFSET));
					// SessionID
					if (AgentLogger.sessionStarted) {
						JSONObject user = new JSONObject();
						user.put("id", AgentLogger.sessionTag);
						// An age or gender of zero counts as unset, and its key is left out.
						if (AgentLogger.userAge != 0)
							user.put("age", AgentLogger.userAge);
						// Session Extras
						if (AgentLogger.userGender != 0)
							user.put("gender", AgentLogger.userGender);
						tracking_context.put("user", user);
					}
					// device
					{
						JSONObject device = new JSONObject();
						device.put("androidVersion", Build.VERSION.RELEASE);
						device.put("sdkVersion", Build.VERSION.SDK_INT);
						device.put("brand", Build.BRAND);
						device.put("device", Build.DEVICE);
						device.put("manufacturer", Build.MANUFACTURER);
						device.put("model", Build.MODEL);
						device.put("product", Build.PRODUCT);

						tracking_context.put("device", device);
					}
					// display
					if (context instanceof Activity) {
						DisplayMetrics metrics = new DisplayMetrics();
						Display display = ((Activity) context)
								.getWindowManager().getDefaultDisplay();
						display.getMetrics(metrics);
						JSONObject jDisplay = new JSONObject();
						jDisplay.put("dpi", metrics.densityDpi);
						// The resolution is written longer side first, so a 1080x1920 portrait
						// screen is sent as "1920x1080"; orientation records which side is wider
						// at upload time.
						jDisplay.put(
										"resolution",
										(metrics.widthPixels > metrics.heightPixels) ? (metrics.widthPixels
												+ "x" + metrics.heightPixels)
												: (metrics.heightPixels + "x" + metrics.widthPixels));
						tracking_context.put("display", jDisplay);
						if (metrics.widthPixels > metrics.heightPixels) tracking_context.put("orientation", "horizontal");
						else tracking_context.put("orientation", "vertical");
					}
					tracking_context.put("time", System.currentTimeMillis());

					// Inserted at index 0 so the tracking context is the first part, ahead of the
					// name table and logs built earlier; if any put throws, the whole context part
					// is left out.
					mime_multipart
							.insert(
									0,
									"--0000AppTest0000Boundary0000\r\nContent-Type: application/vnd.apptest.android.trackingcontext-v1+json\r\n\r\n"
											+ tracking_context.toString()
											+ "\r\n");
				} catch (JSONException e) {
				}

				HttpsURLConnection conn = openConnection(
						"https://stats.uploads.example/analytics/data", "POST",
						headers, mime_multipart.toString());
				if (conn != null) {
					// Any status outside 200..299 keeps the log files and marks the name table for
					// resending; any 2xx deletes the six files read above and clears
					// uploadPending.
					int responseCode = conn.getResponseCode();
					if (responseCode < 200 || responseCode >= 300) {
						AgentLogger.nameTableChanged = true;
						return null;
					} else {
						// Delete the log files
						context.deleteFile("APPTEST_WIFI_LOG");
						context.deleteFile("APPTEST_ACTIVITY_LOG");
						context.deleteFile("APPTEST_EVENT_LOG");
						context.deleteFile("APPTEST_GOAL_LOG");
						context.deleteFile("APPTEST_LOCATION_LOG");
						context.deleteFile("APPTEST_ELEMENTTABLE");
						if (AgentLogger.uploadPending) AgentLogger.uploadPending = false;
						return_value = readStream(conn.getInputStream());
						// Only a 202 reply is parsed as a command; its "status" selects one branch
						// below, and an unknown status changes nothing.
						if (responseCode == HttpURLConnection.HTTP_ACCEPTED) {
							SQLiteDatabase db = AgentLogger.dbHelper.getWritableDatabase();
							JSONObject result = new JSONObject(return_value);
							String status = result.getString("status");
							if (status.equals("APPLY_VARIANT")) {
								// The new variant replaces the old one entirely, so all three
								// change tables are emptied before its rows are inserted.
								JSONObject variant = result.getJSONObject("variant");
								long variantId = variant.getLong("id");
								// delete old variant entries
								db.execSQL("DELETE FROM element_change");
								db.execSQL("DELETE FROM activity_change");
								db.execSQL("DELETE FROM application_change");
								if (variant.has("elementChanges")) {
									JSONArray elementChanges = variant.getJSONArray("elementChanges");
									for (int change = 0; change < elementChanges.length(); change++) {
										JSONObject changeObject = elementChanges.getJSONObject(change);
										int intId = 0;
										String tag = null;
										// The element is found by a numeric "intId", by a "strId"
										// read as a static int field of the resource id class, or
										// by a "tag"; an unresolvable strId or an entry with none
										// of the three is skipped.
										if (changeObject.has("intId")) {
											intId = changeObject.getInt("intId");
										} else if (changeObject.has("strId")) {
											try {
												intId = AgentLogger.resourceClasses.get("id").getField(changeObject.getString("strId")).getInt(null);
											} catch (NoSuchFieldException e) {
												continue;
											} catch (SecurityException e) {
												continue;
											} catch (IllegalArgumentException e) {
												continue;
											} catch (IllegalAccessException e) {
												continue;
											}
										} else if (changeObject.has("tag")) {
											tag = changeObject.getString("tag");
										} else {
											continue;
										}
										JSONArray changes = changeObject.getJSONArray("changes");
										for (int call = 0; call < changes.length(); call++) {
											JSONObject callObject = changes.getJSONObject(call);
											String method = callObject.getString("method");
											String paramTypes = callObject.getString("types");
											String parameters = callObject.getString("parameters");
											ContentValues values = new ContentValues(4);
											// The row gets the numeric id only when it is
											// positive, otherwise the tag column; one row is
											// stored per method call, with types and parameters
											// kept as the server's strings.
											if (intId > 0)
												values.put("id", intId);
											else
												values.put("tag", tag);
											values.put("method", method);
											values.put("types", paramTypes);
											values.put("parameters", parameters);
											db.insert("element_change", null, values);
										}
									}
								}
								if (variant.has("activityChanges")) {
									JSONArray activityChanges = variant.getJSONArray("activityChanges");
									for (int change = 0; change < activityChanges.length(); change++) {
										JSONObject changeObject = activityChanges.getJSONObject(change);
										if (changeObject.has("activity")) {
											String activityClass = changeObject.getString("activity");
											JSONObject changes = changeObject.getJSONObject("changes");
											// Each key of the "changes" object becomes one type
											// and value row for that activity class; entries
											// without "activity" are ignored.
											Iterator<String> keyIt = changes.keys();
											while (keyIt.hasNext()) {
												String key = keyIt.next();
												ContentValues values = new ContentValues(3);
												values.put("activity", activityClass);
												values.put("type", key);
												values.put("value", changes.getString(key));
												db.insert("activity_change", null, values);
											}
										}
									}
								}
								if (variant.has("applicationChanges")) {
									JSONObject changes = variant.getJSONObject("applicationChanges");
									Iterator<String> keyIt = changes.keys();
									while (keyIt.hasNext()) {
										String key = keyIt.next();
										ContentValues values = new ContentValues(2);
										values.put("type", key);
										values.put("value", changes.getString(key));
										db.insert("application_change", null, values);
									}
								}
								// Caches are cleared once the tables have changed. The variant id
								// is then written to APPTEST_VARIANT for readVariantId and later
								// tracking contexts; a failed write is ignored.
								AgentLogger.clearCaches();
								try {
									FileOutputStream fos = context.openFileOutput(
											"APPTEST_VARIANT",
											Context.MODE_PRIVATE);
									fos.write(String.valueOf(variantId).getBytes(
											"UTF-8"));
									fos.close();
								} catch (FileNotFoundException e) {
								} catch (IOException e) {
								}
								// The notify meta-data defaults to true. The dialog needs an
								// Activity and is posted with runOnUiThread because Android
								// dialogs are shown on the UI thread.
								if (bundle.getBoolean(
										"de.talletec.qu.apptest.notifyUserOnLayoutChange",
										true)) {
									if (context instanceof Activity) {
										((Activity) context)
												.runOnUiThread(new VariantChangeDialog(this, variantId, pm));
									}
								}
							} else if (status.equals("RETURN_TO_DEFAULT")) {
								// clean up variant resources
								if (readVariantId(context) != 0) {
									context.deleteFile("APPTEST_VARIANT");
								}
								db.execSQL("DELETE FROM element_change");
								db.execSQL("DELETE FROM activity_change");
								db.execSQL("DELETE FROM application_change");
								AgentLogger.clearCaches();
								// Returning to the default design also marks the name table for
								// resending on the next upload.
								AgentLogger.nameTableChanged = true;
								if (bundle.getBoolean("de.talletec.qu.apptest.notifyUserOnLayoutChange", true)) {
									if (context instanceof Activity) {
										((Activity) context).runOnUiThread(new DefaultDesignDialog(this, pm));
									}
								}
							} else if (status.equals("ACTIVATE")) {
								// ACTIVATE only clears opt-out; DEACTIVATE opts out and drops the
								// variant data as RETURN_TO_DEFAULT does, but shows no dialog.
								AgentLogger.setOptedOut(false);
							} else if (status.equals("DEACTIVATE")) {
								// clean up variant resources
								AgentLogger.setOptedOut(true);
								if (readVariantId(context) != 0) {
									context.deleteFile("APPTEST_VARIANT");
								}
								db.execSQL("DELETE FROM element_change");
								db.execSQL("DELETE FROM activity_change");
								db.execSQL("DELETE FROM application_change");
								AgentLogger.clearCaches();
							} else if (status.equals("SHOW_MESSAGE") && context instanceof Activity) {
								((Activity) context).runOnUiThread(new MessageDialog(this, result));
							} else if (status.equals("UPLOAD_ELEMENT_TABLE") && AgentLogger.resourceClasses != null && AgentLogger.resourceClasses.get("id") != null) {
								// The element table is written on a separate thread, and only when
								// the resource id class is known.
								new Thread(new ElementTableWriter(this)).start();
							}
						}
					}
				} else {
					AgentLogger.nameTableChanged = true;
				}

			}
		} catch (IOException e) {
			// An I/O failure, including one while reading a log file, marks the name table for
			// resending; package lookup and JSON failures are swallowed and return whatever
			// return_value holds.
			AgentLogger.nameTableChanged = true;
		} catch (PackageManager.NameNotFoundException e) {
		} catch (JSONException e) {
		}

		return return_value;
	}
	
	/**
	 * Reads the stream as UTF-8 line by line and ends each line with "\n", so "a\r\nb" becomes
	 * "a\nb\n"; a read error returns the text read so far, and both stream and reader are closed.
	 */
	private static String readStream(InputStream is) {
		StringBuilder sb = new StringBuilder();
		BufferedReader r = null;
		try {
			r = new BufferedReader(
					new InputStreamReader(is, "UTF-8"));
			String line;
			while ((line = r.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (IOException e) {
		} finally {
			try {
				is.close();
				if (r != null)
					r.close();
			} catch (IOException e) {
			}
		}
		return sb.toString();
	}

	private static HttpsURLConnection openConnection(String url, String method,
			HashMap<String, String> headers, String body) {
		HttpsURLConnection conn = null;
		try {
			URL serverURL = new URL(url);
			conn = (HttpsURLConnection) serverURL
					.openConnection();
			// The default SSL socket factory is wrapped in PinnedSocketFactory for this connection
			// only.
			conn
					.setSSLSocketFactory(new PinnedSocketFactory(
							HttpsURLConnection.getDefaultSSLSocketFactory()));
			// Connect and read timeouts are two seconds each; a timeout while connecting or
			// sending returns null.
			conn.setConnectTimeout(2000);
			conn.setReadTimeout(2000);
			conn.setRequestMethod(method);
			for (Map.Entry<String, String> entry : headers.entrySet()) {
				conn.setRequestProperty(entry.getKey(), entry.getValue());
			}
			if (body != null) {
				// Body for POST request
				conn.setDoOutput(true);
				DataOutputStream out = new DataOutputStream(conn
						.getOutputStream());
				// writeBytes writes the low byte of each char; log file bytes were appended as
				// chars 0..255, so they go out unchanged.
				out.writeBytes(body);
				out.close();
			} else {
				conn.connect();
			}
		} catch (SocketTimeoutException e) {
			return null;
		} catch (MalformedURLException e) {
		} catch (IOException e) {
		}

		return conn;

	}

	/**
	 * Appends a name table part only when the table has at least one row, one "id,name\r\n" line
	 * per row, e.g. "7,MainActivity". It creates the database helper first if none exists yet.
	 */
	private void appendNameTable(StringBuilder mime_multipart) {
		if (AgentLogger.dbHelper == null) {
			AgentLogger.dbHelper = new DatabaseHelper(context);
		}
		SQLiteDatabase db = AgentLogger.dbHelper.getReadableDatabase();
		Cursor c = db.query("name",new String[] { "id", "name" }, null, null, null, null, null);
		if (c.moveToFirst()) {
			mime_multipart
					.append("--0000AppTest0000Boundary0000\r\nContent-Type: text/vnd.apptest.nametable-v1+csv\r\n\r\n");

			do {
				mime_multipart.append(c.getLong(0) + "," + c.getString(1)
						+ "\r\n");
			} while (c.moveToNext());
		}
		c.close();
	}
	
	/**
	 * Returns true only when the file was read to its end. A missing file appends nothing and
	 * returns false; a read error after the part header propagates as IOException to upload.
	 */
	private boolean appendLogFile(StringBuilder mime_multipart, String filename, String contentType) throws IOException {
		boolean ok = false;
		try {
			FileInputStream fis = context.openFileInput(filename);
			mime_multipart
					.append("--0000AppTest0000Boundary0000\r\nContent-Type: " + contentType + "\r\n\r\n");
			boolean end = false;
			while (!end) {
				int c = fis.read();
				if (c == -1) {
					end = true;
					ok = true;
				} else {
					// Each byte is stored as one char, keeping the raw bytes for writeBytes in
					// openConnection.
					mime_multipart.append((char) c);
				}
			}
			fis.close();
		} catch (FileNotFoundException e) {
			// a missing file is not included in the tracking package
		}
		return ok;
	}

	@Override
	public final void run() {
		try {
			// The shared queue lock lets only one holder run at a time. An interrupt while waiting
			// skips this upload, and finally releases the lock even if upload throws.
			AgentLogger.queueLock.lockInterruptibly();
		} catch (InterruptedException e) {
			return;
		}
		try {
			upload();
		} finally {
			AgentLogger.queueLock.unlock();
		}
	}
}
