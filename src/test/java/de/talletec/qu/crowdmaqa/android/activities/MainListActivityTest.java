package de.talletec.qu.crowdmaqa.android.activities;

import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import de.talletec.qu.crowdmaqa.android.Await;
import de.talletec.qu.crowdmaqa.android.BackendTest;
import de.talletec.qu.crowdmaqa.android.R;
import de.talletec.qu.crowdmaqa.android.profile.JobListFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainListActivityTest extends BackendTest {

    @Test
    public void launcherShowsFourTabsAndDrawer() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainListActivity activity = Robolectric.buildActivity(MainListActivity.class, launch).setup().get();
        ShadowLooper.idleMainLooper();

        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tab_layout);
        assertEquals(4, tabs.getTabCount());
        assertEquals("Latest", tabs.getTabAt(0).getText().toString());

        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(Gravity.START, false);
        ShadowLooper.idleMainLooper();
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        NavigationView navigation = (NavigationView) activity.findViewById(R.id.navigation);
        TextView email = (TextView) navigation.getHeaderView(0).findViewById(R.id.navigation_header_email);
        assertEquals("Not logged in", email.getText().toString());
        assertEquals(activity.getString(R.string.mainlist_sign_in),
                navigation.getMenu().findItem(R.id.navigation_item_logout).getTitle().toString());
    }

    @Test
    public void searchAfterTheScreenWasRecreated() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<MainListActivity> screen = Robolectric.buildActivity(MainListActivity.class, launch).setup();
        screen.recreate(); // e.g. a rotation: the FragmentManager brings the tabs back
        MainListActivity main = screen.get();
        ShadowLooper.idleMainLooper();
        JobListFragment latest = null;
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment.getArguments().getInt("TYPE") == 0) {
                latest = (JobListFragment) fragment;
            }
        }
        final JobListFragment shown = latest;

        MenuItem item = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.ic_main_search);
        item.expandActionView();
        ((SearchView) MenuItemCompat.getActionView(item)).setQuery("coffee", true);
        Await.until("one job found", () -> shown.adapter.getItemCount() == 1);
        assertEquals("Coffee and snacks survey", shown.adapter.jobs.get(0).getTitle());
    }
}
