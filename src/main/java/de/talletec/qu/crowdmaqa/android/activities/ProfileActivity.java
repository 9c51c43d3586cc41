/*
 * Shows the user's profile as three swipeable tabs, a ProfileFragment, TransactionFragment and
 * JobHistoryFragment page, under a toolbar. onCreate first logs a notification click when the
 * launching intent says it came from one, then fills the nested TabsAdapter with title and
 * fragment-class pairs, attaches it to the ViewPager and links the TabLayout so tabs and pages
 * follow each other. The starting tab comes from the intent's tabIndex extra, and
 * onSaveInstanceState writes the selected tab under the same key. onStart and onStop report the
 * activity's visibility to AgentLogger.
 */
package de.talletec.qu.crowdmaqa.android.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import de.talletec.qu.agent.AgentLogger;
import de.talletec.qu.crowdmaqa.android.R;
import de.talletec.qu.crowdmaqa.android.profile.JobHistoryFragment;
import de.talletec.qu.crowdmaqa.android.profile.ProfileFragment;
import de.talletec.qu.crowdmaqa.android.profile.TransactionFragment;
import de.talletec.qu.crowdmaqa.android.util.NotificationHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Class for displaying the Profile Screen with all the three Profile-Fragments:
 * ProfileFragment, TransactionFragment, and JobHistoryFragment.
 *
 */
public class ProfileActivity extends AppCompatActivity {

    ViewPager pager;
    private CoordinatorLayout coordinatorLayout;
    private AppBarLayout appBarLayout;
    private TabLayout tabLayout;
    TabsAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);


        // Processing logging Notification related Data in the Intent if that this Activity was opened from Notification
        Context context = this;
        // Runs only when the launching intent has EXTRA_FROM_NOTIFICATION set to true; otherwise
        // the notification handling and the NOTIFICATION_CLICKED event are skipped.
        if (getIntent().getBooleanExtra(NotificationHelper.EXTRA_FROM_NOTIFICATION, false)) {
            Intent originalIntent = getIntent().getParcelableExtra(NotificationHelper.EXTRA_NOTIFICATION_INTENT);
            NotificationHelper.handleNotificationIntent(context, originalIntent);
            Map<String, String> eventParams = new HashMap<>();
            // getStringExtra returns null when NOTIFICATION_ID is absent, so the event map can
            // hold a null value here.
            eventParams.put("NOTIFICATION_ID", getIntent().getStringExtra("NOTIFICATION_ID"));
            if (getIntent().getBooleanExtra("NOTIFICATION_VIA_BUTTON", false)) {
                eventParams.put("NOTIFICATION_VIA_BUTTON", "true");
                // When the click came through a notification button, that notification is
                // cancelled by its id; with no NOTIFICATION_MID extra the id falls back to 1.
                int notificationId = getIntent().getIntExtra("NOTIFICATION_MID", 1);
                NotificationHelper.cancelNotification(context, notificationId);
            }
            AgentLogger.logEventWithParams("NOTIFICATION_CLICKED", eventParams);
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        // The pager, tabs and title are all set up only when the layout contains a toolbar.
        if (toolbar != null) {
            setSupportActionBar(toolbar);

            pager = (ViewPager) findViewById(R.id.pager);
            final ActionBar ab = getSupportActionBar();
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowTitleEnabled(true);
            ab.setTitle(getResources().getString(R.string.farg_profile_profile_title));

            coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinator);
            appBarLayout = (AppBarLayout) findViewById(R.id.appbar);
            tabLayout = (TabLayout) findViewById(R.id.tab_layout);

            // The adapter constructor already attaches itself to the pager, so each addPage call
            // below tells the pager about the new page count.
            adapter = new TabsAdapter(this, pager);

            // The order of these calls fixes the tab positions: 0 is the profile, 1 transactions,
            // 2 job history, which is what tabIndex values refer to.
            adapter.addPage(getResources().getString(R.string.farg_profile_me_title), ProfileFragment.class);
            adapter.addPage(getResources().getString(R.string.farg_profile_transactions_title), TransactionFragment.class);
            adapter.addPage(getResources().getString(R.string.farg_profile_job_history_title), JobHistoryFragment.class);

            pager.setAdapter(adapter);
            tabLayout.setTabsFromPagerAdapter(adapter);
            // setupWithViewPager makes tab clicks change pages and builds the tabs from
            // getPageTitle; the page-change listener added next makes swipes move the tab
            // selection.
            tabLayout.setupWithViewPager(pager);
            pager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

            // Because getIntExtra defaults to 0, this branch runs unless the intent carries a
            // negative tabIndex, and only then is the index saved by onSaveInstanceState used.
            // With no extra, tab 0 is selected; with tabIndex 2, job history is selected.
            if(getIntent().getIntExtra("tabIndex", 0) >= 0){
                tabLayout.getTabAt(getIntent().getIntExtra("tabIndex", 0)).select();
            } else if (savedInstanceState != null)
                tabLayout.getTabAt(savedInstanceState.getInt("tabIndex", 0)).select();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the same tabIndex key that onCreate reads back from savedInstanceState.
        outState.putInt("tabIndex", tabLayout.getSelectedTabPosition());
    }

    @Override
    protected void onStart() {
        super.onStart();
        AgentLogger.onActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        AgentLogger.onActivityStop(this);
    }

    /*
     * Class to Handle the Fragment Tabs
     */
    public static final class TabsAdapter extends FragmentPagerAdapter {
        private final Context context;
        private final ViewPager viewPager;
        /**
         * Holds the pages in tab order; getCount, getItem and getPageTitle all index into this
         * list by position.
         */
        private final ArrayList<PageInfo> pages = new ArrayList<>();

        /**
         * Pairs a tab title with the Fragment class to create for it; arguments is always null
         * because the only constructor sets it that way.
         */
        static final class PageInfo {
            final Class<?> pageClass;
            final Bundle arguments;
            final String title;

            PageInfo(final Class<?> pageClass, final String title) {
                this.pageClass = pageClass;
                this.arguments = null;
                this.title = title;
            }
        }

        public TabsAdapter(final AppCompatActivity activity, final ViewPager viewPager) {
            super(activity.getSupportFragmentManager());
            this.context = activity;
            this.viewPager = viewPager;
            // The adapter registers itself with the pager here, so pages added later are announced
            // through notifyDataSetChanged.
            this.viewPager.setAdapter(this);
        }

        public final void addPage(final String title, final Class<?> pageClass) {
            final PageInfo pageInfo = new PageInfo(pageClass, title);
            pages.add(pageInfo);
            notifyDataSetChanged();
        }

        @Override
        public final int getCount() {
            return pages.size();
        }

        @Override
        public final Fragment getItem(final int position) {
            final PageInfo pageInfo = pages.get(position);
            // Creates a new fragment by class name. FragmentPagerAdapter calls this only when it
            // holds no fragment for the position yet, and every page receives null arguments.
            return Fragment.instantiate(context, pageInfo.pageClass.getName(), pageInfo.arguments);
        }


        @Override
        public final CharSequence getPageTitle(final int position) {
            // The TabLayout uses this as the tab label.
            return pages.get(position).title;
        }
    }
}
