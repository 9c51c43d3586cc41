package de.talletec.qu.crowdmaqa.android.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.talletec.qu.backend.BackendServer;
import de.talletec.qu.crowdmaqa.android.Await;
import de.talletec.qu.crowdmaqa.android.BackendTest;
import de.talletec.qu.crowdmaqa.android.GlobalState;
import de.talletec.qu.crowdmaqa.android.R;
import de.talletec.qu.crowdmaqa.android.util.AuthTokens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SessionTest extends BackendTest {

    private MainListActivity launch() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainListActivity main = Robolectric.buildActivity(MainListActivity.class, intent).setup().get();
        TextView email = LoginActivityTest.header(main, R.id.navigation_header_email);
        Await.until("the stored account's profile", () -> "ben@tasks.example".equals(email.getText().toString()));
        assertEquals(1002, BackendServer.state().tokens.get(AuthTokens.getToken()).userId);
        return main;
    }

    @Test
    public void storedRefreshTokenKeepsSessionUntilSignOut() throws Exception {
        BackendServer.state().refreshTokens.put("refresh-ben", 1002L);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putString("refreshToken", "refresh-ben").commit();

        MainListActivity main = launch();
        String first = AuthTokens.getToken();
        main.onBackPressed();
        assertTrue(main.isFinishing());
        assertNull(AuthTokens.getToken());

        main = launch();
        assertNotEquals(first, AuthTokens.getToken());
        NavigationView navigation = (NavigationView) main.findViewById(R.id.navigation);
        assertEquals(main.getString(R.string.mainlist_sign_out),
                navigation.getMenu().findItem(R.id.navigation_item_logout).getTitle().toString());
        navigation.getMenu().performIdentifierAction(R.id.navigation_item_logout, 0);
        assertTrue(main.isFinishing());
        assertNull(AuthTokens.getToken());
        assertNull(GlobalState.user);
        assertNull(prefs.getString("refreshToken", null));
    }
}
