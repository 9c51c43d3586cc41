package de.talletec.qu.crowdmaqa.android.activities;

import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import de.talletec.qu.crowdmaqa.android.Await;
import de.talletec.qu.crowdmaqa.android.BackendTest;
import de.talletec.qu.crowdmaqa.android.R;
import de.talletec.qu.crowdmaqa.android.profile.JobListFragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BackendRoundTripTest extends BackendTest {

    @Test
    public void signInThenJobListLoadsFromServer() throws Exception {
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.emailField.setText("anna@tasks.example");
        login.passwordField.setText("anna-secret-1");
        login.findViewById(R.id.bt_login).performClick();
        final Intent[] next = new Intent[1];
        Await.until("the main list to be started", () -> (next[0] = shadowOf(login).getNextStartedActivity()) != null);
        assertEquals(MainListActivity.class.getName(), next[0].getComponent().getClassName());

        final MainListActivity main = Robolectric.buildActivity(MainListActivity.class, next[0]).setup().get();
        final NavigationView navigation = (NavigationView) main.findViewById(R.id.navigation);
        final TextView email = (TextView) navigation.getHeaderView(0).findViewById(R.id.navigation_header_email);
        Await.until("the profile", () -> "anna@tasks.example".equals(email.getText().toString()));
        final JobListFragment latest = (JobListFragment) main.pagerAdapter.fragmentCache.get(0);
        Await.until("the latest jobs", () -> latest.adapter.getItemCount() == 20);
        assertEquals("Coffee and snacks survey", latest.adapter.jobs.get(0).getTitle());
    }
}
