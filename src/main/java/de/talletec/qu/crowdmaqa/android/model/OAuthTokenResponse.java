package de.talletec.qu.crowdmaqa.android.model;

import java.io.Serializable;

@SuppressWarnings("ALL")
public class OAuthTokenResponse implements Serializable {

    public String access_token;
    public String token_type;
    public String refresh_token;
    public String scope;
    public long expires_in;

    public OAuthTokenResponse() {
    }

    public String getAccess_token() {
        return access_token;
    }
}
