package de.talletec.qu.crowdmaqa.android.activities;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import de.talletec.qu.backend.BackendServer;
import de.talletec.qu.crowdmaqa.android.Await;
import de.talletec.qu.crowdmaqa.android.BackendTest;
import de.talletec.qu.crowdmaqa.android.R;
import de.talletec.qu.crowdmaqa.android.model.OAuthTokenResponse;
import de.talletec.qu.crowdmaqa.android.network.ApiClient;
import de.talletec.qu.crowdmaqa.android.util.AuthTokens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChangePassActivityTest extends BackendTest {

    private ChangePassActivity change;

    /** Signed in as Anna, from the main list's menu to the change-password screen. */
    @Before
    public void openFromMainMenu() throws Exception {
        AuthTokens.setCredentials(RuntimeEnvironment.getApplication(), signIn("anna-secret-1"));
        MainListActivity main = Robolectric.buildActivity(MainListActivity.class).setup().get();
        TextView email = LoginActivityTest.header(main, R.id.navigation_header_email);
        Await.until("the profile", () -> "anna@tasks.example".equals(email.getText().toString()));
        shadowOf(main).clickMenuItem(R.id.menu_update_pass);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ChangePassActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
        change = Robolectric.buildActivity(ChangePassActivity.class, next).setup().get();
    }

    private static OAuthTokenResponse signIn(String password) throws Exception {
        return ApiClient.requestToken(AuthTokens.clientId, AuthTokens.clientSecret,
                "grant_type=password&username=anna@tasks.example&password=" + password + "&scope=swym");
    }

    private String submit(String oldPass, String newPass, String repeat) throws Exception {
        change.oldPasswordField.setText(oldPass);
        change.newPasswordField.setText(newPass);
        change.repeatPasswordField.setText(repeat);
        ShadowToast.reset();
        change.changeButton.performClick();
        Await.until("a message", () -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void changePasswordThenSignInWithIt() throws Exception {
        assertEquals(change.getString(R.string.change_pass_success_message),
                submit("anna-secret-1", "anna-secret-new", "anna-secret-new"));
        assertEquals(MainListActivity.class.getName(),
                shadowOf(change).getNextStartedActivity().getComponent().getClassName());
        assertEquals("anna-secret-new", BackendServer.state().user("anna@tasks.example").password);
        assertNotNull(signIn("anna-secret-new").getAccess_token());
        assertNull(signIn("anna-secret-1").getAccess_token());
    }

    @Test
    public void oldPasswordHoldingFormCharactersIsAccepted() throws Exception {
        BackendServer.state().user("anna@tasks.example").password = "salt&pepper+1%";
        assertEquals(change.getString(R.string.change_pass_success_message),
                submit("salt&pepper+1%", "anna-secret-new", "anna-secret-new"));
        assertEquals("anna-secret-new", BackendServer.state().user("anna@tasks.example").password);
    }

    @Test
    public void mismatchedShortOrWrongOldPasswordChangeNothing() throws Exception {
        assertEquals(change.getString(R.string.farg_profile_change_pass_error_dont_match),
                submit("anna-secret-1", "anna-secret-new", "anna-secret-neu"));
        assertTrue(submit("anna-secret-1", "short", "short")
                .startsWith(change.getString(R.string.farg_profile_change_pass_error_small)));
        assertEquals(change.getString(R.string.change_pass_wrong_old_pass_message),
                submit("wrong-secret", "anna-secret-new", "anna-secret-new"));
        assertEquals("anna-secret-1", BackendServer.state().user("anna@tasks.example").password);
        assertNull(shadowOf(change).getNextStartedActivity());
    }
}
