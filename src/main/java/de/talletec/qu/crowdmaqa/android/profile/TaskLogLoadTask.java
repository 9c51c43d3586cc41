/*
 * Fetches the signed-in user's task log on a background thread and drops entries whose status is
 * canceled or timed out. On the UI thread it then replaces the job history adapter's entries with
 * what remains. A null result means there was no token or the request failed; the shown list is
 * then kept and only the refresh spinner is stopped.
 */
package de.talletec.qu.crowdmaqa.android.profile;

import android.os.AsyncTask;

import de.talletec.qu.crowdmaqa.android.GlobalState;
import de.talletec.qu.crowdmaqa.android.model.TaskLogEntry;
import de.talletec.qu.crowdmaqa.android.model.util.TaskLogStatus;
import de.talletec.qu.crowdmaqa.android.network.ApiClient;
import de.talletec.qu.crowdmaqa.android.util.AuthTokens;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/* load the user's task log, leaving out canceled and timed out entries */
final class TaskLogLoadTask extends AsyncTask<Void, Void, List<TaskLogEntry>> {
    JobHistoryFragment fragment;

    public TaskLogLoadTask(JobHistoryFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected List<TaskLogEntry> doInBackground(Void... voids) {
        List<TaskLogEntry> entries = null;
        String token = AuthTokens.getToken();
        List<TaskLogEntry> loaded = null;
        if (token != null) {
            try {
                loaded = ApiClient.fetchJsonList("https://api.taskapp.example/v1/swymers/" + GlobalState.user.getId() + "/taskLog?sort=DESC&limit=40", ApiClient.HttpMethod.GET, token, TaskLogEntry[].class);
            } catch (IOException e) {
                loaded = null;
            }
        }
        // A successful but empty response still yields an empty, non-null list, so in that case
        // the shown entries are cleared rather than kept.
        if (loaded != null) {
            entries = new ArrayList<>();
            for (TaskLogEntry entry : loaded) {
                if (entry.getStatus() != TaskLogStatus.CANCELED && entry.getStatus() != TaskLogStatus.TIMED_OUT) {
                    entries.add(entry);
                }
            }
        }
        return entries;
    }

    @Override
    protected void onPostExecute(List<TaskLogEntry> tmpEntries) {
        // The spinner is stopped on every outcome, so a failed or skipped load does not leave it
        // turning.
        fragment.swipeRefresh.setRefreshing(false);
        if (tmpEntries != null) {
            fragment.adapter.entries.clear();
            fragment.adapter.entries.addAll(tmpEntries);
            fragment.adapter.notifyDataSetChanged();
        }
    }
}
