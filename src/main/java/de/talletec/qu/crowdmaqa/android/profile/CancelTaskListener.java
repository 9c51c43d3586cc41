/*
 * Dialog button handler that starts a DeleteTasksTask for one task; JobHistoryFragment sets it as
 * the neutral button of its summary dialog for work-in-progress entries.
 */
package de.talletec.qu.crowdmaqa.android.profile;

import android.content.DialogInterface;

import de.talletec.qu.crowdmaqa.android.tasks.DeleteTasksTask;

final class CancelTaskListener implements DialogInterface.OnClickListener {
    final long taskId;
    final JobHistoryFragment fragment;

    CancelTaskListener(JobHistoryFragment jobHistoryFragment, long taskId) {
        this.fragment = jobHistoryFragment;
        this.taskId = taskId;
    }

    public final void onClick(DialogInterface dialogInterface, int which) {
        // The id is sent as its decimal text in a one-element array, so 1234 becomes "1234".
        new DeleteTasksTask().execute(new String[] { this.taskId + ""});
    }
}
