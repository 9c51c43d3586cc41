package de.talletec.qu.crowdmaqa.android.tasks;

import android.content.Context;
import android.os.AsyncTask;

import de.talletec.qu.crowdmaqa.android.GlobalState;
import de.talletec.qu.crowdmaqa.android.model.util.ReportCategory;
import de.talletec.qu.crowdmaqa.android.network.ApiClient;
import de.talletec.qu.crowdmaqa.android.util.AuthTokens;

/**
 * Sends a given report to the server.
 * <p>
 * The result is the value returned by the report request, or {@code null} if no auth token is available.
 */
public final class ReportSubmitTask extends AsyncTask<String, Void, Integer> {

    Context context;
    ReportCategory category;
    long timestamp;
    float rating;

    public ReportSubmitTask(Context context, ReportCategory category, float rating) {
        this.context = context;
        // Captured at construction, so a later change to GlobalState.timestamp does not affect
        // this report.
        this.timestamp = GlobalState.timestamp;
        this.category = category;
        this.rating = rating;
    }

    @Override
    protected Integer doInBackground(String... params) {
        // params[0] is the report text. Without an auth token, no request is sent and the result
        // is null.
        String text = params[0];
        String authToken = AuthTokens.getToken();
        if (authToken != null) {
            return ApiClient.sendReport(text, authToken, category, context, timestamp, rating);
        }
        return null;
    }
}
