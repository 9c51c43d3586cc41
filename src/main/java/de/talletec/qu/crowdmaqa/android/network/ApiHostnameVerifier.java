package de.talletec.qu.crowdmaqa.android.network;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * Verifies host names of the API connections with the platform's default verifier.
 */
public final class ApiHostnameVerifier implements HostnameVerifier {
    public ApiHostnameVerifier() {
        super();
    }

    @Override
    public final boolean verify(String hostName, SSLSession session) {
        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostName, session);
    }
}
