/*
 * Provides a per-installation identifier. On first use a random UUID is written to the app-private
 * file INSTALLATION, and the file's contents are read back and cached in a static field for later
 * calls.
 */
package de.talletec.qu.crowdmaqa.android.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

public final class InstallationId {
    private static String installationId = null;

    /**
     * Synchronized so that concurrent first calls cannot both create the file. I/O failures
     * surface as RuntimeException and leave the cache null, so a later call tries again.
     */
    public synchronized static String getInstallationId(Context context) {
        if (installationId == null) {
            File installation = new File(context.getFilesDir(), "INSTALLATION");
            try {
                if (!installation.exists())
                    writeInstallationId(context);

                installationId = readInstallationId(context);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return installationId;
    }

    private static String readInstallationId(Context context) throws IOException {
        FileInputStream fin = context.openFileInput("INSTALLATION");
        StringBuffer content = new StringBuffer("");

        int c;
        while( (c = fin.read()) != -1) {
            // Each byte becomes one char, which reproduces the UUID because its text is ASCII.
            content.append((char)c);
        }
        fin.close();

        return content.toString();
    }

    private static void writeInstallationId(Context context) throws IOException {
        FileOutputStream out = context.openFileOutput("INSTALLATION", Context.MODE_PRIVATE);
        String id = UUID.randomUUID().toString();
        out.write(id.getBytes());
        out.flush();
        out.close();
    }
}
