package de.talletec.qu.crowdmaqa.android.activities;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import de.talletec.qu.backend.BackendServer;
import de.talletec.qu.backend.BackendState;
import de.talletec.qu.crowdmaqa.android.Await;
import de.talletec.qu.crowdmaqa.android.BackendTest;
import de.talletec.qu.crowdmaqa.android.R;
import de.talletec.qu.crowdmaqa.android.model.util.Channel;
import de.talletec.qu.crowdmaqa.android.profile.JobListFragment;
import de.talletec.qu.crowdmaqa.android.signin.ThirdPartySignIn;
import de.talletec.qu.crowdmaqa.android.util.AuthTokens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends BackendTest {

    private LoginActivity login;

    @Before
    public void openLoginScreen() {
        ThirdPartySignIn.facebookToken = null;
        ThirdPartySignIn.googleToken = null;
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /** Clicks the button, opens the main list the screen starts and waits for the profile in the drawer. */
    private MainListActivity signIn(int button, String email) throws Exception {
        login.findViewById(button).performClick();
        final Intent[] next = new Intent[1];
        Await.until("the main list", () -> (next[0] = shadowOf(login).getNextStartedActivity()) != null);
        assertTrue(login.isFinishing());
        MainListActivity main = Robolectric.buildActivity(MainListActivity.class, next[0]).setup().get();
        TextView header = header(main, R.id.navigation_header_email);
        Await.until("the profile of " + email, () -> email.equals(header.getText().toString()));
        return main;
    }

    static TextView header(MainListActivity main, int id) {
        return (TextView) ((NavigationView) main.findViewById(R.id.navigation)).getHeaderView(0).findViewById(id);
    }

    @Test
    public void signInWithEmailAndPassword() throws Exception {
        MainListActivity start = Robolectric.buildActivity(MainListActivity.class).setup().get();
        ((NavigationView) start.findViewById(R.id.navigation)).getMenu()
                .performIdentifierAction(R.id.navigation_item_logout, 0);
        login = Robolectric.buildActivity(LoginActivity.class, shadowOf(start).getNextStartedActivity()).setup().get();
        login.emailField.setText("anna@tasks.example");
        login.passwordField.setText("anna-secret-1");
        MainListActivity main = signIn(R.id.bt_login, "anna@tasks.example");
        assertEquals("Anna Tester", header(main, R.id.navigation_header_name).getText().toString());
        BackendState.Token token = BackendServer.state().tokens.get(AuthTokens.getToken());
        assertEquals(1001, token.userId);
        assertEquals(token.refreshToken,
                PreferenceManager.getDefaultSharedPreferences(login).getString("refreshToken", null));
        // the round trip goes on: the signed-in job list loads from the server
        JobListFragment latest = (JobListFragment) main.pagerAdapter.fragmentCache.get(0);
        Await.until("the latest jobs", () -> latest.adapter.getItemCount() == 20);
        assertEquals("Coffee and snacks survey", latest.adapter.jobs.get(0).getTitle());
    }

    @Test
    public void signInWithPasswordHoldingFormCharacters() throws Exception {
        BackendServer.state().user("ben@tasks.example").password = "salt&pepper+2%";
        login.emailField.setText("ben@tasks.example");
        login.passwordField.setText("salt&pepper+2%");
        MainListActivity main = signIn(R.id.bt_login, "ben@tasks.example");
        assertEquals("Ben Worker", header(main, R.id.navigation_header_name).getText().toString());
    }

    @Test
    public void signUpThenSignedIn() throws Exception {
        login.signupNameField.setText("Carla New");
        login.signupEmailField.setText("carla@tasks.example");
        login.signupPasswordField.setText("carla-secret-3");
        login.channelSpinner.setSelection(Channel.WEBSITE.ordinal());
        MainListActivity main = signIn(R.id.bt_signup, "carla@tasks.example");
        assertEquals("Carla New", header(main, R.id.navigation_header_name).getText().toString());
        BackendState.User carla = BackendServer.state().user("carla@tasks.example");
        assertEquals("carla-secret-3", carla.password);
        assertEquals("WEBSITE", carla.channel);
        assertEquals(carla.id, BackendServer.state().tokens.get(AuthTokens.getToken()).userId);
    }

    @Test
    public void signInWithFacebookOrGoogle() throws Exception {
        ThirdPartySignIn.facebookToken = "fb-token-anna";
        signIn(R.id.bt_login_facebook, "anna@tasks.example");
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ThirdPartySignIn.googleToken = "goog-token-ben";
        MainListActivity main = signIn(R.id.bt_login_google, "ben@tasks.example");
        assertEquals("Ben Worker", header(main, R.id.navigation_header_name).getText().toString());
    }

    @Test
    public void invalidEmailWrongPasswordOrTakenEmailDoNotSignIn() throws Exception {
        login.emailField.setText("anna.tasks.example");
        login.passwordField.setText("anna-secret-1");
        login.findViewById(R.id.bt_login).performClick();
        assertEquals(login.getString(R.string.signup_invalid_email_message), ShadowToast.getTextOfLatestToast());

        login.emailField.setText("anna@tasks.example");
        login.passwordField.setText("wrong-secret");
        login.findViewById(R.id.bt_login).performClick();
        Await.until("the failure message", () -> login.failMessage.getVisibility() == View.VISIBLE);
        assertEquals(login.getString(R.string.login_failed_message), login.failMessage.getText().toString());

        login.signupNameField.setText("Anna Again");
        login.signupEmailField.setText("ben@tasks.example");
        login.signupPasswordField.setText("other-secret");
        login.failMessage.setVisibility(View.GONE);
        login.findViewById(R.id.bt_signup).performClick();
        Await.until("the sign-up failure", () -> login.failMessage.getVisibility() == View.VISIBLE);
        assertEquals(login.getString(R.string.login_signup_failed_message), login.failMessage.getText().toString());

        assertTrue(BackendServer.state().tokens.isEmpty());
        assertNull(AuthTokens.getToken());
        assertNull(shadowOf(login).getNextStartedActivity());
    }
}
