/*
 * Requests an OAuth token on a background thread, building form-encoded grant parameters for the
 * mode chosen at construction. On the UI thread it hands the response and an error code to an
 * optional LoginListener. The execute arguments are the credentials: a username and password for
 * the two password modes, or a single refresh or third-party token for the other modes.
 */
package de.talletec.qu.crowdmaqa.android.tasks;

import android.os.AsyncTask;

import de.talletec.qu.crowdmaqa.android.activities.LoginListener;
import de.talletec.qu.crowdmaqa.android.model.OAuthTokenResponse;
import de.talletec.qu.crowdmaqa.android.network.ApiClient;
import de.talletec.qu.crowdmaqa.android.util.AuthTokens;
import de.talletec.qu.crowdmaqa.android.util.exceptions.ResponseException;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public final class LoginTask extends AsyncTask<String, Void, OAuthTokenResponse> {

    private int mode;
    /**
     * Stays -1 unless the token request throws a ResponseException, in which case it holds that
     * exception's HTTP status code.
     */
    private int errorCode;
    private LoginListener listener;

    /**
     * Without a listener the result is computed but not delivered to anyone.
     */
    public LoginTask(int mode) {
        this.mode = mode;
        this.listener = null;
    }

    public LoginTask(LoginListener activity, int mode) {
        this.mode = mode;
        this.listener = activity;
    }
    
    /**
     * Integer mode codes accepted by the constructors; a value outside 1 to 5 matches no branch,
     * and doInBackground then returns null.
     */
    public static final class LoginMode {
        protected LoginMode() {}
        
        public static final int workPassword = 1;
        public static final int refreshToken = 2;
        public static final int password = 3;
        public static final int facebook = 4;
        public static final int google = 5;

        private static final int[] values = {
            workPassword, refreshToken, password, facebook, google
        };
    }

    /** The system calls this to perform work in a worker thread and
      * delivers it the parameters given to AsyncTask.execute() */
    protected final OAuthTokenResponse doInBackground(String... tokens) {
        // Remains null when the request fails or the mode is unknown; the listener tells failures
        // apart by errorCode.
        OAuthTokenResponse ret = null;
        errorCode = -1;
        try {
            // Every credential passes through URLEncoder, so characters such as '&' or '=' in a
            // password cannot break the form body.
            String params = "";
            if (mode == LoginMode.workPassword) {
                // The work-password mode differs from the plain password mode only in the
                // requested scope.
                params = "grant_type=password&username=" + URLEncoder.encode(tokens[0], "UTF-8") + "&password=" + URLEncoder.encode(tokens[1], "UTF-8") + "&scope=swym.work";
                ret = ApiClient.requestToken(AuthTokens.clientId, AuthTokens.clientSecret, params);
            } else if (mode == LoginMode.refreshToken) {
                params = "grant_type=refresh_token&refresh_token=" + URLEncoder.encode(tokens[0], "UTF-8");
                ret = ApiClient.requestToken(AuthTokens.clientId, AuthTokens.clientSecret, params);
            } else if (mode == LoginMode.password) {
                params = "grant_type=password&username=" + URLEncoder.encode(tokens[0], "UTF-8") + "&password=" + URLEncoder.encode(tokens[1], "UTF-8") + "&scope=swym";
                ret = ApiClient.requestToken(AuthTokens.clientId, AuthTokens.clientSecret, params);
            } else if (mode == LoginMode.facebook) {
                params = "grant_type=third_party_token&fb_token=" + URLEncoder.encode(tokens[0], "UTF-8");
                ret = ApiClient.requestToken(AuthTokens.clientId, AuthTokens.clientSecret, params);
            } else if (mode == LoginMode.google) {
                params = "grant_type=third_party_token&goog_token=" + URLEncoder.encode(tokens[0], "UTF-8");
                ret = ApiClient.requestToken(AuthTokens.clientId, AuthTokens.clientSecret, params);
            }
        } catch (ResponseException e) {
            errorCode = e.statusCode;
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported
        }

        return ret;
    }

    /** The system calls this to perform work in the UI thread and delivers
      * the result from doInBackground() */
    protected final void onPostExecute(OAuthTokenResponse result) {
        if (this.listener != null) {
            // A null result with errorCode -1 means no status code was received, as happens for an
            // unknown mode.
            this.listener.onLoginResult(result, errorCode);
        }
    }
}
