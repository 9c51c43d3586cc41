package de.talletec.qu.crowdmaqa.android.network;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.talletec.qu.backend.BackendServer;
import de.talletec.qu.backend.BackendState;
import de.talletec.qu.crowdmaqa.android.BackendTest;
import de.talletec.qu.crowdmaqa.android.util.AuthTokens;

import java.util.LinkedHashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest extends BackendTest {

    @Test
    public void ratingsAreSentAsAJsonObject() throws Exception {
        String token = ApiClient.requestToken(AuthTokens.clientId, AuthTokens.clientSecret,
                "grant_type=password&username=anna@tasks.example&password=anna-secret-1&scope=swym").access_token;
        Map<String, Float> ratings = new LinkedHashMap<String, Float>();
        ratings.put("clarity", 4.5f);
        ratings.put("pay", 3f);

        assertEquals(200, ApiClient.submitRatings(token, ratings, 2001));
        BackendState.Report stored = BackendServer.state().ratings.get(0);
        assertEquals(2001, stored.jobId);
        JsonObject sent = stored.json.getAsJsonObject("ratings");
        assertEquals(4.5, sent.get("clarity").getAsDouble(), 0);
        assertEquals(3.0, sent.get("pay").getAsDouble(), 0);
    }
}
