/*
 * Restart button handler: gets this app's own launch intent from the package manager and starts it
 * with FLAG_ACTIVITY_CLEAR_TOP. It uses the context and package manager held by the
 * DefaultDesignDialog it was given.
 */
package de.talletec.qu.agent;

import android.content.DialogInterface;
import android.content.Intent;

final class DefaultRestartListener implements DialogInterface.OnClickListener {
	private DefaultDesignDialog dialog;
	
	DefaultRestartListener(DefaultDesignDialog dialog) {
		this.dialog = dialog;
	}
	
	@Override
	public final void onClick(DialogInterface dialogInterface, int which) {
		Intent i = dialog.packageManager.getLaunchIntentForPackage(dialog.owner.context.getPackageName());
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		dialog.owner.context.startActivity(i);
	}
	
}
