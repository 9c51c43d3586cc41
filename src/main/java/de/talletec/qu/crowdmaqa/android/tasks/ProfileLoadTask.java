/*
 * Loads the user's profile in the background using the auth token passed as the first parameter.
 * On the main thread it marks the profile logged in when its email is non-empty and fills a
 * missing payment email with that email. It then publishes the profile as GlobalState.user and
 * refreshes the navigation header if an activity was given; a failed request leaves the global
 * user unchanged.
 */
package de.talletec.qu.crowdmaqa.android.tasks;

import android.os.AsyncTask;

import de.talletec.qu.crowdmaqa.android.GlobalState;
import de.talletec.qu.crowdmaqa.android.activities.MainListActivity;
import de.talletec.qu.crowdmaqa.android.model.Profile;
import de.talletec.qu.crowdmaqa.android.network.ApiClient;
import de.talletec.qu.crowdmaqa.android.util.exceptions.ResponseException;

public final class ProfileLoadTask extends AsyncTask<String, Void, Profile> {

    private int errorCode = -1;
    private MainListActivity activity = null;

    public ProfileLoadTask() {
    }

    public ProfileLoadTask(MainListActivity activity) {
        this.activity = activity;
    }

    @Override
    protected Profile doInBackground(String... params) {
        String auth = params[0];
        errorCode = -1;
        try {
            return ApiClient.fetchJsonCaching("https://api.service.example/v1/swymers/me", ApiClient.HttpMethod.GET, auth, Profile.class, false);
        } catch (ResponseException e) {
            errorCode = e.statusCode;
        }
        return null;
    }

    @Override
    protected void onPostExecute(Profile profile) {
        if (profile != null) {
            if (profile.getEmail() != null && profile.getEmail().length() > 0) {
                profile.setLoggedIn(true);
                if (profile.getPaymentEmail() == null) {
                    profile.setPaymentEmail(profile.getEmail());
                }
            } else {
                // An empty or missing email counts as logged out, yet the profile still replaces
                // GlobalState.user.
                profile.setLoggedIn(false);
            }
            GlobalState.user = profile;
            if (activity != null) {
                activity.updateNavigationHeader();
            }
        }
    }
}
