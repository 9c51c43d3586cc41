/*
 * Restart button handler that relaunches this app through its own launch intent with
 * FLAG_ACTIVITY_CLEAR_TOP, using the owner context and package manager held by the
 * VariantChangeDialog it was given.
 */
package de.talletec.qu.agent;

import android.content.DialogInterface;
import android.content.Intent;

final class RestartAppListener implements DialogInterface.OnClickListener {
	private VariantChangeDialog dialog;
	
	RestartAppListener(VariantChangeDialog dialog) {
		this.dialog = dialog;
	}
	
	@Override
	public final void onClick(DialogInterface dialogInterface, int which) {
		Intent i = dialog.packageManager.getLaunchIntentForPackage(dialog.owner.context.getPackageName());
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		dialog.owner.context.startActivity(i);
	}
	
}
