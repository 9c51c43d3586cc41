/*
 * Dialog button handler that only cancels the dialog it was clicked in.
 */
package de.talletec.qu.agent;

import android.content.DialogInterface;

final class CancelListener implements DialogInterface.OnClickListener {
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
	}
}
