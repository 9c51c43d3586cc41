package de.talletec.qu.agent;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

/**
 * Generate and retrieve a unique id per installation.
 */
public final class InstallationId {

	/** File name for storing the installation id. */
	private final static String INSTALLATION_ID = "APPTEST_INSTALLATION";

	/** Cached id. */
	private static String cachedInstallationId = null;

	/**
	 * Return the unique installation id for this application. Ids are generated once and stored for future calls.
	 * 
	 * @param context The context from which to retrieve internal storage.
	 * @return Unique installation id per application.
	 */
	static synchronized String getInstallationId(Context context) {
		if (cachedInstallationId == null) {
			File installation = new File(context.getFilesDir(), INSTALLATION_ID);
			try {
				if (!installation.exists()) {
					FileOutputStream fileOut = context.openFileOutput(INSTALLATION_ID, Context.MODE_PRIVATE);
					fileOut.write(UUID.randomUUID().toString().getBytes("UTF-8"));
					fileOut.close();
				}
				cachedInstallationId = readInstallationId(context);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		return cachedInstallationId;
	}

	/**
	 * Read the installation id from internal storage.
	 * 
	 * @param context The context from which to retrieve internal storage.
	 * @return The installation id for this application.
	 * @throws IOException Reading the id failed due to IO.
	 */
	private static String readInstallationId(Context context) throws IOException {
		FileInputStream fileIn = context.openFileInput(INSTALLATION_ID);
		StringBuilder result = new StringBuilder();
		int next = -1;
		while ((next = fileIn.read()) != -1) {
			result.append((char) next);
		}
		fileIn.close();
		return result.toString();
	}
}
