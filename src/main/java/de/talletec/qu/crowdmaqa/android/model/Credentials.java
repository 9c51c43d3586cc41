/*
 * Keeps the OAuth access and refresh tokens together with a local expiry time, all refreshed from
 * a token response.
 */
package de.talletec.qu.crowdmaqa.android.model;

public class Credentials {

    public String accessToken = null;
    public long accessTokenTimeout;
    public String refreshToken = null;

    public String getAccessToken() {
        return accessToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public void updateCredentials(OAuthTokenResponse body) {
        accessToken = body.access_token;
        //the local timeout is set two seconds before the token actually expires
        accessTokenTimeout = System.currentTimeMillis() + (body.expires_in - 2) * 1000;

        // When the response carries no new refresh token, the one already held is kept.
        if(body.refresh_token != null) {
            refreshToken = body.refresh_token;
        }
    }
}
