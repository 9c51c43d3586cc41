package de.talletec.qu.crowdmaqa.android.util;

import android.content.Context;
import android.preference.PreferenceManager;

import de.talletec.qu.crowdmaqa.android.GlobalState;
import de.talletec.qu.crowdmaqa.android.model.Credentials;
import de.talletec.qu.crowdmaqa.android.model.OAuthTokenResponse;
import de.talletec.qu.crowdmaqa.android.tasks.LoginTask;

import java.util.concurrent.TimeUnit;

public final class AuthTokens {

    public static final String clientId = "crowdmaqa-android";
    public static final String clientSecret = "crowdmaqa-android-secret";

    private static final String REFRESH_TOKEN = "refreshToken";
    private static Credentials credentials = new Credentials();

    public static String getToken() {
        if (credentials.accessToken != null && System.currentTimeMillis() < credentials.accessTokenTimeout) {
            return credentials.accessToken;
        }
        return null;
    }

    public static void requestToken(Context context) {
        String refreshToken = PreferenceManager.getDefaultSharedPreferences(context).getString(REFRESH_TOKEN, null);
        if (refreshToken == null) {
            return;
        }
        try {
            OAuthTokenResponse response = new LoginTask(LoginTask.LoginMode.refreshToken).execute(refreshToken).get(20, TimeUnit.SECONDS);
            if (response != null) {
                setCredentials(context, response);
            }
        } catch (Exception e) {
            // no new token: the app runs without one
        }
    }

    public static void setCredentials(Context context, OAuthTokenResponse response) {
        credentials.updateCredentials(response);
        if (response.refresh_token != null) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString(REFRESH_TOKEN, response.refresh_token).apply();
        }
    }

    public static void logout(Context context) {
        credentials = new Credentials();
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove(REFRESH_TOKEN).apply();
        GlobalState.user = null;
    }

    public static void clearToken(Context context) {
        credentials.accessToken = null;
    }
}
