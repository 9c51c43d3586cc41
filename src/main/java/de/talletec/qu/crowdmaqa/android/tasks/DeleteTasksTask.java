/*
 * Sends one DELETE request per given task id to the remote tasks API on a background thread, using
 * the current auth token; when there is no token nothing is sent.
 */
package de.talletec.qu.crowdmaqa.android.tasks;

import android.os.AsyncTask;

import de.talletec.qu.crowdmaqa.android.network.ApiClient;
import de.talletec.qu.crowdmaqa.android.util.AppUtils;
import de.talletec.qu.crowdmaqa.android.util.AuthTokens;
import de.talletec.qu.crowdmaqa.android.util.exceptions.ResponseException;

public final class DeleteTasksTask extends AsyncTask<String, Void, Void> {

    protected final Void doInBackground(String... taskIds) {
        String token = AuthTokens.getToken();
        if (token != null) {
                for (String taskId : taskIds) {
                    // A ResponseException for one id is swallowed so that the remaining deletions
                    // are still sent, and no failure is reported back.
                    try {
                        AppUtils.fetchJson("https://api.microtask.example/v1/tasks/"+taskId, ApiClient.HttpMethod.DELETE, token, null);
                    } catch (ResponseException e) {
                        continue;
                    }
                }
        }

        return null;
    }
}
