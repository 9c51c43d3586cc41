/*
 * Shows a non-cancelable alert saying the default design is active. OK cancels it through
 * CancelListener, and "Restart App" goes to DefaultRestartListener, which reads this object's
 * owner and packageManager.
 */
package de.talletec.qu.agent;

import android.app.AlertDialog;
import android.content.pm.PackageManager;

final class DefaultDesignDialog implements Runnable {
	final UploadTask owner;
	final PackageManager packageManager;
	
	DefaultDesignDialog(UploadTask owner, PackageManager pm) {
		this.owner = owner;
		packageManager = pm;
	}
	
	@Override
	public final void run() {
		AlertDialog.Builder builder = new AlertDialog.Builder(owner.context);
		// setCancelable(false) turns off back-key dismissal, so the user has to press one of the
		// two buttons.
		builder.setMessage("The default design is now active.\nIt is recommended to restart the App.")
			   .setTitle("Design Change")
			   .setCancelable(false)
			   .setPositiveButton("OK", new CancelListener())
			   .setNeutralButton("Restart App", new DefaultRestartListener(this));
		AlertDialog alert = builder.create();
		alert.show();
	}
}
