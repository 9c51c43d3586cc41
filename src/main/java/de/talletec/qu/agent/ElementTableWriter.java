/*
 * Dumps the fields of the resource class stored under "id" into the private file
 * APPTEST_ELEMENTTABLE, then flags an upload as pending. It runs as a Runnable on behalf of an
 * UploadTask, deleting any earlier copy of the file first.
 */
package de.talletec.qu.agent;

import android.content.Context;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;

final class ElementTableWriter implements Runnable {
	private UploadTask owner;
	
	ElementTableWriter(UploadTask owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.context.deleteFile("APPTEST_ELEMENTTABLE");
		
		FileOutputStream fos = null; 
		
		try {
			fos = AgentLogger.appContext.openFileOutput("APPTEST_ELEMENTTABLE", Context.MODE_PRIVATE);
		
			for (Field resource : AgentLogger.resourceClasses.get("id").getDeclaredFields()) {
				// getInt(null) reads static fields; each yields a line such as "title,42" in
				// UTF-8.
				fos.write((resource.getName() + "," + resource.getInt(null) + "\n").getBytes("UTF-8"));
			}
			
			// Reached only if every row was written, since any exception skips it.
			AgentLogger.uploadPending = true;		
		} catch (IOException e) {
		} catch (IllegalArgumentException e) {
		} catch (IllegalAccessException e) {
		} finally {
			try {
				fos.close();
			} catch (IOException e) {
			}
		}
	}
}
