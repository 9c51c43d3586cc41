/*
 * Shows the server's "message" string in a non-cancelable alert with one OK button. If the JSON
 * has no such string, getString throws and no dialog appears.
 */
package de.talletec.qu.agent;

import android.app.AlertDialog;

import org.json.JSONException;
import org.json.JSONObject;

final class MessageDialog implements Runnable {
	private UploadTask owner;
	private JSONObject message;
	
	MessageDialog(UploadTask owner, JSONObject message) {
		this.owner = owner;
		this.message = message;
	}
	
	@Override
	public final void run() {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(owner.context);
			builder.setMessage(message.getString("message"))
				   .setTitle("New Message")
				   .setCancelable(false)
				   .setPositiveButton("OK", new CancelListener());
			AlertDialog alert = builder.create();
			alert.show();
		} catch (JSONException e) { }
	
	}
}
