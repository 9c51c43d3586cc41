package de.talletec.qu.crowdmaqa.android.profile;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import de.talletec.qu.backend.BackendServer;
import de.talletec.qu.crowdmaqa.android.Await;
import de.talletec.qu.crowdmaqa.android.BackendTest;
import de.talletec.qu.crowdmaqa.android.R;
import de.talletec.qu.crowdmaqa.android.activities.MainListActivity;
import de.talletec.qu.crowdmaqa.android.activities.MaintenanceActivity;
import de.talletec.qu.crowdmaqa.android.activities.UpdateMessageActivity;
import de.talletec.qu.crowdmaqa.android.network.ApiClient;
import de.talletec.qu.crowdmaqa.android.util.AuthTokens;
import de.talletec.qu.crowdmaqa.android.util.DefaultValues;
import de.talletec.qu.crowdmaqa.android.util.LastLocationUpdater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class JobListFragmentTest extends BackendTest {

    @Before
    @After
    public void noLocationFix() {
        LastLocationUpdater.lastLocationTimes.put("gps", 0L);
    }

    private static MainListActivity launch() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(MainListActivity.class, launch).setup().get();
    }

    /* swipes to the tab at position and gives its fragment once it lists that many jobs */
    private static JobListFragment tab(MainListActivity main, int position, final int jobs) throws Exception {
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(position, false);
        ShadowLooper.idleMainLooper();
        JobListFragment shown = null;
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment.isVisible() && fragment.getUserVisibleHint()) {
                shown = (JobListFragment) fragment;
            }
        }
        final JobListFragment fragment = shown;
        Await.until(jobs + " jobs", () -> fragment.adapter.getItemCount() == jobs);
        return fragment;
    }

    private static RecyclerView list(JobListFragment fragment) {
        return (RecyclerView) fragment.getView().findViewById(R.id.recycler_view);
    }

    private static String title(JobListFragment fragment, int row) {
        ShadowLooper.idleMainLooper();
        return ((TextView) list(fragment).getChildAt(row).findViewById(R.id.job_title)).getText().toString();
    }

    private static Intent started(Activity activity, final Class<?> screen) throws Exception {
        final Intent[] next = new Intent[1];
        Await.until(screen.getSimpleName(), () -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null
                && next[0].getComponent().getClassName().equals(screen.getName()));
        return next[0];
    }

    @Test
    public void anonymousBrowsesTheTabsAndLoadsMore() throws Exception {
        MainListActivity main = launch();
        final JobListFragment latest = tab(main, 0, 20);
        assertEquals("Coffee and snacks survey", title(latest, 0));
        list(latest).scrollToPosition(19);
        Await.until("the next jobs", () -> latest.adapter.getItemCount() == 24);
        assertEquals("Short survey: cars", latest.adapter.jobs.get(23).getTitle());
        assertEquals("Visit a web page and enter the code", title(tab(main, 2, 20), 0));
        assertEquals("Photo, video and voice recording", title(tab(main, 3, 20), 0));
    }

    @Test
    public void signedInSeesFavouritesAndRefreshSendsAFreshLocation() throws Exception {
        AuthTokens.setCredentials(RuntimeEnvironment.getApplication(), ApiClient.requestToken(AuthTokens.clientId,
                AuthTokens.clientSecret, "grant_type=password&username=anna@tasks.example&password=anna-secret-1&scope=swym"));
        MainListActivity main = launch();
        final JobListFragment favourites = tab(main, 1, 2);
        assertEquals("Photo, video and voice recording", title(favourites, 1));
        assertNull(BackendServer.state().lastLocation);

        Location fix = new Location("gps");
        fix.setLatitude(52.52);
        fix.setLongitude(13.405);
        LastLocationUpdater.lastLocations.put("gps", fix);
        LastLocationUpdater.lastLocationTimes.put("gps", System.currentTimeMillis());
        BackendServer.state().user("anna@tasks.example").favorites.add(2002L);
        favourites.onRefresh();
        Await.until("the new favourite", () -> favourites.adapter.getItemCount() == 3);
        assertEquals("Rate a picture, a sound and a clip", title(favourites, 1));
        assertEquals("52.52:13.405", BackendServer.state().lastLocation);
    }

    @Test
    public void searchFromTheToolbarOnTabsThePagerPutAway() throws Exception {
        MainListActivity main = launch();
        final JobListFragment topPaid = tab(main, 3, 20);
        MenuItem item = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.ic_main_search);
        item.expandActionView();
        SearchView search = (SearchView) MenuItemCompat.getActionView(item);
        search.setQuery("coffee", true);
        Await.until("one job found", () -> topPaid.adapter.getItemCount() == 1);
        assertEquals("Coffee and snacks survey", title(topPaid, 0));

        final JobListFragment latest = tab(main, 0, 20);
        search.setQuery("picture", true);
        Await.until("one job found", () -> latest.adapter.getItemCount() == 1);
        assertEquals("Rate a picture, a sound and a clip", title(latest, 0));
    }

    @Test
    public void offlineTheCacheServesTheLastListWithAToast() throws Exception {
        MainListActivity main = launch();
        JobListFragment latest = tab(main, 0, 20);
        BackendServer.stop();
        latest.onRefresh();
        String toast = main.getString(R.string.joblist_offline_cache);
        Await.until("the offline toast", () -> toast.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(20, latest.adapter.getItemCount());
        assertEquals("Coffee and snacks survey", title(latest, 0));
    }

    @Test
    public void maintenanceAndOutdatedClientOpenTheirScreens() throws Exception {
        BackendServer.state().maintenance = true;
        MainListActivity main = launch();
        started(main, MaintenanceActivity.class);
        assertTrue(main.isFinishing());

        BackendServer.state().maintenance = false;
        BackendServer.state().outdated = true;
        main = launch();
        Intent next = started(main, UpdateMessageActivity.class);
        assertTrue(main.isFinishing());
        UpdateMessageActivity update = Robolectric.buildActivity(UpdateMessageActivity.class, next).setup().get();
        update.findViewById(R.id.buttonUpdate).performClick();
        Intent store = shadowOf(update).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(DefaultValues.playStoreUrl, store.getDataString());
    }
}
