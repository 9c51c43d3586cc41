package de.talletec.qu.crowdmaqa.android.activities;

import de.talletec.qu.crowdmaqa.android.model.OAuthTokenResponse;

/**
 * Receives the result of a LoginTask: the tokens (without an access token where the server refused the sign-in),
 * or null and the HTTP status (-1 if none).
 */
public interface LoginListener {
	void onLoginResult(OAuthTokenResponse result, int errorCode);
}
