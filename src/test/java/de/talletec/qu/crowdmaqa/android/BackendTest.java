package de.talletec.qu.crowdmaqa.android;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import de.talletec.qu.backend.BackendServer;
import de.talletec.qu.crowdmaqa.android.util.AuthTokens;

/** Each test starts signed out, against the backend stand-in as its data file seeds it. */
public abstract class BackendTest {

    @Before
    public void startSignedOutOnFreshBackend() {
        BackendServer.reset();
        AuthTokens.logout(RuntimeEnvironment.getApplication());
    }
}
