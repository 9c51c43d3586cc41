/*
 * Negative-button handler of the job summary dialog; it does nothing because an AlertDialog button
 * already closes the dialog.
 */
package de.talletec.qu.crowdmaqa.android.profile;

import android.content.DialogInterface;

final class DismissListener implements DialogInterface.OnClickListener {
    final JobHistoryFragment fragment;

    DismissListener(JobHistoryFragment jobHistoryFragment) {
        this.fragment = jobHistoryFragment;
    }

    public final void onClick(DialogInterface dialogInterface, int which) {
    }
}
