/*
 * Shows a dialog announcing that a new design variant, identified by the given ID, was installed,
 * and offers OK or a restart. It runs as a Runnable, presumably posted to the UI thread, using the
 * owning UploadTask's context.
 */
package de.talletec.qu.agent;

import android.app.AlertDialog;
import android.content.pm.PackageManager;

final class VariantChangeDialog implements Runnable {
	private long variantId;
	final UploadTask owner;
	final PackageManager packageManager;
	
	VariantChangeDialog(UploadTask owner, long variantId, PackageManager pm) {
		this.owner = owner;
		this.variantId = variantId;
		packageManager = pm;
	}
	
	@Override
	public final void run() {
		AlertDialog.Builder builder = new AlertDialog.Builder(owner.context);
		// Non-cancelable, so back or outside taps cannot dismiss it; the user must choose a
		// button.
		builder.setMessage("A new design was installed for this App! (Its ID is " + variantId + ")\nIt is recommended to restart the App.")
			   .setTitle("Design Change")
			   .setCancelable(false)
			   .setPositiveButton("OK", new CancelListener())
			   .setNeutralButton("Restart App", new RestartAppListener(this));
		AlertDialog alert = builder.create();
		alert.show();
	}
}
