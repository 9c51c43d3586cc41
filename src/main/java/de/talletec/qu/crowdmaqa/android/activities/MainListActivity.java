/*
 * Runs the app's main screen: a toolbar with a navigation drawer above a tabbed pager of four job
 * list fragments, each set up by a TYPE argument. onCreate requests an auth token, then either
 * loads the profile or logs out, builds the drawer and tabs, and may start push registration.
 * updateNavigationHeader reads GlobalState.user to fill the drawer header and the sign-in/sign-out
 * label, and binds the drawer's item handling. Search submissions go to the fragment on screen,
 * found through the adapter's position-to-fragment map. onStart/onStop attach and detach the app
 * bar offset listener, and onResume/onPause register and unregister the broadcast receiver.
 */
package de.talletec.qu.crowdmaqa.android.activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.AppBarLayout.OnOffsetChangedListener;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.design.widget.TabLayout.TabLayoutOnPageChangeListener;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.SearchView.OnQueryTextListener;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import de.talletec.qu.crowdmaqa.android.GlobalState;
import de.talletec.qu.crowdmaqa.android.R;
import de.talletec.qu.crowdmaqa.android.model.DeviceProperties;
import de.talletec.qu.crowdmaqa.android.profile.JobListFragment;
import de.talletec.qu.crowdmaqa.android.services.RegistrationIntentService;
import de.talletec.qu.crowdmaqa.android.tasks.ProfileLoadTask;
import de.talletec.qu.crowdmaqa.android.util.AuthTokens;
import de.talletec.qu.crowdmaqa.android.util.FontCache;
import de.talletec.qu.crowdmaqa.android.util.LastLocationUpdater;
import de.talletec.qu.crowdmaqa.android.util.MediaCache;
import de.talletec.qu.agent.AgentLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

@SuppressWarnings("deprecation")
@TargetApi(Build.VERSION_CODES.CUPCAKE)
public class MainListActivity extends AppCompatActivity implements OnOffsetChangedListener, OnQueryTextListener {

	private GlobalState globalState;

	private DisplayMetrics displayMetrics;
	private CoordinatorLayout coordinatorLayout;
	/**
	 * Key of a boolean intent extra that onStart reads from the launching intent.
	 */
	public static String RELOAD_JOB_LIST_EXTRA = "RELOAD_JOB_LIST";

	private AppBarLayout appBarLayout;
	public DrawerLayout drawerLayout;
	private ActionBarDrawerToggle drawerToggle;

private BroadcastReceiver registrationReceiver;
	/**
	 * Always refers to this activity itself.
	 */
	protected Activity hostActivity = this;
	
	private String userName = null;
	/**
	 * Recomputed on every updateNavigationHeader call; the drawer's logout item reads it to choose
	 * between signing out and opening the login screen.
	 */
	boolean loggedIn = false;

	/**
	 * Last app bar offset reported while the listener is attached, between onStart and onStop.
	 */
	int verticalOffset = 0;

	TabPagerAdapter pagerAdapter;
	ViewPager viewPager;
	SearchView searchView;

	/**
	 * Falls back to the mainlist_me string as the name, keeping the "Not logged in" mail text,
	 * when there is no user or the user's name is null or empty. It is called from onStart and
	 * from onCreate when no token is available.
	 */
	public final void updateNavigationHeader() {
		String userMail = "Not logged in";
		loggedIn = GlobalState.user!=null && GlobalState.user.isLoggedIn();
		if (GlobalState.user != null && GlobalState.user.getName() != null && GlobalState.user.getName().length() != 0) {
			userName = GlobalState.user.getName();
			userMail = GlobalState.user.getEmail();
		} else {
			userName = getResources().getString(R.string.mainlist_me);
		}

		NavigationView view = (NavigationView) findViewById(R.id.navigation);
		final View headerView = view.getHeaderView(0);
		
		final TextView userNameTextView = (TextView)headerView.findViewById(R.id.navigation_header_name);
		final TextView userEmailTextView = (TextView)headerView.findViewById(R.id.navigation_header_email);

		userNameTextView.setText(userName);
		userEmailTextView.setText(userMail);
		
		MenuItem logoutMenuItem = view.getMenu().findItem(R.id.navigation_item_logout);
		// The same menu item serves as sign out or sign in, depending on the loggedIn value
		// computed above.
		logoutMenuItem.setTitle(loggedIn?getString(R.string.mainlist_sign_out):getString(R.string.mainlist_sign_in));
		
		// A new listener replaces the previous one on each call, so only the latest binding
		// handles drawer clicks.
		view.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
			@Override
			public boolean onNavigationItemSelected(MenuItem menuItem) {
				// Flips the item's checked state on every click.
				if (menuItem.isChecked()) menuItem.setChecked(false);
				else menuItem.setChecked(true);
				drawerLayout.closeDrawers();
				Intent intent;
				
				switch (menuItem.getItemId()){
					// A user who is not logged in is sent to login and this activity finishes; a
					// logged-in user gets the profile screen, with this activity left on the
					// stack.
					case R.id.navigation_item_account:{
						if(GlobalState.user==null || !GlobalState.user.isLoggedIn()){
							intent = new Intent(MainListActivity.this, LoginActivity.class);
							startActivity(intent);
							MainListActivity.this.finish();
						} else {
							intent = new Intent(MainListActivity.this, ProfileActivity.class);
							startActivity(intent);
						}
						break;
					}
						// Either branch finishes this activity, so after logging out or opening
						// login the main list is no longer on the stack.
						case R.id.navigation_item_logout:
							if(loggedIn){
								AuthTokens.logout(MainListActivity.this);
							} else {
								intent = new Intent(MainListActivity.this, LoginActivity.class);
								startActivity(intent);
							}
	
							MainListActivity.this.finish();
							break;
						// Any item without its own case shows a short error toast but is still
						// reported as handled.
						default:
							Toast.makeText(getApplicationContext(), "Something went wrong", Toast.LENGTH_SHORT).show();
				}
	            return true;
	        }
	    });
		
	}

	@Override
	public void onBackPressed() {
		AuthTokens.clearToken(this);
		this.finish();
	};

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Pass any configuration change to the drawer toggles
		drawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		// Start Location Updater
		final Thread locationThread = new Thread(new LastLocationUpdater(this));
		locationThread.start();

		// AgentLogger for Entry Point Tracking
		final Intent activityIntent = getIntent();
		// Logs the start goal only for a launcher start, that is MAIN action plus LAUNCHER
		// category; intents from other activities are not counted.
		if (activityIntent != null && activityIntent.getAction() != null && activityIntent.getAction().equalsIgnoreCase("android.intent.action.MAIN") &&
				activityIntent.getCategories() != null && activityIntent.getCategories().contains("android.intent.category.LAUNCHER")) {
			AgentLogger.logGoal("Start the App");
		}

		// The HTTP response cache is installed through reflection, so on a platform without that
		// class the exception is swallowed and requests simply go uncached.
		try {
			File httpCacheDir = new File(getCacheDir(), "http");
			// 10 * 1024 * 1024 = 10,485,760 bytes of disk cache.
			long httpCacheSize = 10 * 1024 * 1024;
			Class.forName("android.net.http.HttpResponseCache")
					.getMethod("install", File.class, long.class)
					.invoke(null, httpCacheDir, httpCacheSize);
		} catch (Exception e) {
			// now we just don't use the http cache
		}
		
		MediaCache.clearCache(this);
		setContentView(R.layout.activity_main_list);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		// The support action bar's home button is only enabled when the layout has a toolbar.
		if (toolbar != null) {
			setSupportActionBar(toolbar);
			 getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			 getSupportActionBar().setHomeButtonEnabled(true);
		}

		// The application object holds shared state, and records this activity as the current one.
		globalState = (GlobalState) getApplication();
		globalState.currentActivity = this;

		globalState.deviceProperties = new DeviceProperties(this);
		GlobalState.deviceId = globalState.deviceProperties.getInstallationId();

		// The token is read again after requestToken, so which branch runs depends on whether a
		// token is available at that point.
		if (AuthTokens.getToken() == null) {
			AuthTokens.requestToken(this);
		}

		if (AuthTokens.getToken() != null) {
			new ProfileLoadTask(this).execute(AuthTokens.getToken());
		} else {
			// Without a token the activity shows the signed-out state in the drawer header right
			// away, instead of waiting for onStart.
			AuthTokens.logout(this);
			updateNavigationHeader();
		}

		coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinator);
		appBarLayout = (AppBarLayout) findViewById(R.id.appbar);
		drawerLayout  = (DrawerLayout) findViewById(R.id.drawer_layout);

		// Ties the drawer to the toolbar's home icon; syncState draws the indicator for the
		// current open or closed state.
		drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.drawer_open,
                R.string.drawer_close);
        drawerLayout.setDrawerListener(drawerToggle);
        drawerToggle.syncState();

		TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_layout);

		viewPager = (ViewPager) findViewById(R.id.pager);

		// Tabs are added in display order with TYPE values 0, 1, 3, 2, so position and TYPE differ
		// for the last two: position 2 carries TYPE 3 and position 3 carries TYPE 2.
		pagerAdapter = new TabPagerAdapter(this, viewPager);
		Bundle args0 = new Bundle();
		args0.putInt("TYPE", 0);
		pagerAdapter.addTab(getResources().getString(R.string.mainlist_title_latest), JobListFragment.class, args0);
		Bundle args1 = new Bundle();
		args1.putInt("TYPE", 1);
		pagerAdapter.addTab(getResources().getString(R.string.mainlist_title_fav), JobListFragment.class, args1);
		Bundle args3 = new Bundle();
		args3.putInt("TYPE", 3);
		pagerAdapter.addTab(getResources().getString(R.string.mainlist_title_mostwanted), JobListFragment.class, args3);
		Bundle args2 = new Bundle();
		args2.putInt("TYPE", 2);
		pagerAdapter.addTab(getResources().getString(R.string.mainlist_title_toppaid), JobListFragment.class, args2);
		viewPager.setAdapter(pagerAdapter);
		// Tab titles come from the adapter's getPageTitle, and setupWithViewPager keeps tab
		// selection and pager position in step.
		tabLayout.setTabsFromPagerAdapter(pagerAdapter);
		tabLayout.setupWithViewPager(viewPager);
		viewPager.addOnPageChangeListener(new TabLayoutOnPageChangeListener(tabLayout));
		
		viewPager.getCurrentItem();
		
		// Stays true until onDestroy sets it back.
		globalState.active = true;

		displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		
		 registrationReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				}
					};

		// Push registration starts only when a token exists, Play services report success, and the
		// global flag says the token has not been sent yet.
		if (AuthTokens.getToken() != null && checkPlayServices() && !GlobalState.tokenSentToServer) {
			startService(new Intent(this, RegistrationIntentService.class));
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_main_list_actions, menu);
		// The action view of the search item is wired to this activity, so submitted queries
		// arrive in onQueryTextSubmit.
		MenuItem searchItem = menu.findItem(R.id.ic_main_search);
		searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
		searchView.setOnQueryTextListener(this);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		globalState.active = false;
		super.onDestroy();
	}

	@Override
	public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
		this.verticalOffset = verticalOffset;
	}

	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.CUPCAKE)
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		
		// The drawer toggle gets the item first, so the home icon opens and closes the drawer
		// before any menu case is checked.
		if (drawerToggle.onOptionsItemSelected(item)) {
		      return true;
		    }

		switch (item.getItemId()) {
		
		// Builds the about dialog from this package's info; if the package lookup fails, the item
		// is passed on to the superclass instead.
		case R.id.menu_about: {
			try {
				PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				Typeface light = FontCache.getTypeface("fonts/Roboto-Light.ttf", this);

				View view = getLayoutInflater().inflate(R.layout.dialog_about, null);
				TextView textView = ((TextView) view.findViewById(R.id.textVersionname));
				textView.setTypeface(light);
				textView.setText(info.versionName);

				textView = ((TextView) view.findViewById(R.id.textVersionNumber));
				textView.setTypeface(light);
				// Wraps the numeric version code in parentheses, e.g. 42 becomes "(42)".
				textView.setText("(" + info.versionCode + ")");

				textView = ((TextView) view.findViewById(R.id.textProvider));
				textView.setTypeface(light);

				textView.setText(Html.fromHtml(getString(R.string.mainlist_about_provider)));

				textView = ((TextView) view.findViewById(R.id.textMoreInfo));
				textView.setTypeface(light);
				textView.setText(Html.fromHtml(getString(R.string.mainlist_about_info)));
				textView.setClickable(true);
				// The info text is HTML, and LinkMovementMethod makes its links respond to taps.
				textView.setMovementMethod(LinkMovementMethod.getInstance());

				builder.setView(view);
				builder.setTitle(getString(R.string.menu_about));
				builder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Ignore
					}
				});
				builder.create().show();
			} catch (PackageManager.NameNotFoundException e) {
				return super.onOptionsItemSelected(item);
			}

			return true;
		}

		case R.id.menu_feedback: {
			// Builds an HTML mail body that appends manufacturer, model and SDK level, e.g.
			// "Device: Maker Model<br>SDK Version: 23", and offers it through a chooser.
			Intent feedbackIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "feedback@taskapp.example", null));
			feedbackIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.mainlist_feedback_title));
			StringBuilder message = new StringBuilder();
			message.append(getString(R.string.your_message));
			message.append("<br><br><br>");
			message.append("<small>");
			message.append("<p>");
			message.append(getString(R.string.mail_info));
			message.append(":<br>");
			message.append("Device: ").append(Build.MANUFACTURER).append(" ").append(Build.MODEL).append("<br>");
			message.append("SDK Version: ").append(Build.VERSION.SDK_INT).append("</p>");
			message.append("</small>");

			feedbackIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(message.toString()));
			startActivity(Intent.createChooser(feedbackIntent, getString(R.string.mainlist_send_feedback)));
			return true;
		}

		// Opening the change-password screen also finishes this activity.
		case R.id.menu_update_pass:{
				intent = new Intent(this, ChangePassActivity.class);
				startActivity(intent);
			this.finish();
			return true;
		}

		// Opens the status page in a browser and finishes this activity.
		case R.id.menu_system_status:{
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://status.taskapp.example/?pk_campaign=Android-App&pk_kwd=Main-Menu"));
				this.startActivity(intent);
			this.finish();
			return true;
		}
		case R.id.menu_refresh: {
				return true;
			}
		
		}
		return super.onOptionsItemSelected(item);
		}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	@Override
	protected void onPause() {
		// Pairs with the registration in onResume, so the receiver is only registered while the
		// activity is resumed.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(registrationReceiver);
		super.onPause();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
	super.onPostCreate(savedInstanceState);
	    // Sync the toggle state after onRestoreInstanceState has occurred.
	    drawerToggle.syncState();
	}

	// Check for valid Google Play Service APK
	private boolean checkPlayServices() {
		// Any result other than SUCCESS counts as unavailable, which skips push registration in
		// onCreate.
		if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) != ConnectionResult.SUCCESS) {
			return false;
		}

		return true;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String search) {
		// Both fields are null until the options menu and the adapter have been set up, so an
		// early submit does nothing.
		if (this.searchView != null && this.pagerAdapter != null) {
			this.searchView.clearFocus();
			// The fragment on screen is looked up by the pager's current position in the adapter's
			// cache; every tab added in onCreate is a JobListFragment, which the cast below relies
			// on.
			Fragment currentFragment = pagerAdapter.fragmentCache.get(pagerAdapter.viewPager.getCurrentItem());
			((JobListFragment) currentFragment).searchData(search, searchView);
		}
		// Returning false lets the SearchView also carry out its default submit handling.
		return false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Starts a named timer each time the main list comes to the foreground.
		AgentLogger.startTimer("TIME_MAINLIST");
		// Listens for local broadcasts with the action "registrationComplete" while resumed.
		LocalBroadcastManager.getInstance(this).registerReceiver(registrationReceiver, new IntentFilter("registrationComplete"));
	}

	@Override
	protected void onStart() {
		super.onStart();
		AgentLogger.onActivityStart(this);
		appBarLayout.addOnOffsetChangedListener(this);
		// Refreshed on every start, so login or profile changes made in other screens show when
		// the user returns.
		updateNavigationHeader();
		// The reload flag is read but not acted upon
		Bundle extras = getIntent()!=null?getIntent().getExtras():null;
		if(extras!=null){
			extras.getBoolean(RELOAD_JOB_LIST_EXTRA, false);
		}

	}

	@Override
	protected void onStop() {
		super.onStop();
		AgentLogger.onActivityStop(this);
		appBarLayout.removeOnOffsetChangedListener(this);
	}

	/**
	 * Keeps tab descriptions in order and creates fragments from them, recording each fragment
	 * under its position so the activity can reach the tab on screen.
	 */
	public static final class TabPagerAdapter extends FragmentPagerAdapter{
		
		private final Context context;
		final ViewPager viewPager;

		/**
		 * Holds one tab's fragment class, argument bundle and title.
		 */
		static final class TabInfo {
			final Class<?> fragmentClass;
			final Bundle arguments;
			final String title;

			TabInfo(Class<?> fragmentClass, Bundle arguments, String title) {
				this.fragmentClass = fragmentClass;
				this.arguments = arguments;
				this.title = title;
			}
		}

		/**
		 * Maps pager position to its latest fragment; entries are overwritten on reuse and never
		 * removed in destroyItem.
		 */
		HashMap<Integer, Fragment> fragmentCache;
		private final ArrayList<TabInfo> tabs = new ArrayList<TabInfo>();


		public TabPagerAdapter(AppCompatActivity activity, ViewPager pager) {
			super(activity.getSupportFragmentManager());
			context = activity;
			viewPager = pager;
			fragmentCache = new HashMap<Integer, Fragment>();
		}


		public final void addTab(String pTitle, Class<?> pClass, Bundle pArgs) {
		
			TabInfo info = new TabInfo(pClass, pArgs, pTitle);
			tabs.add(info);
			// Tells the pager the count changed, so tabs added after setAdapter are shown too.
			notifyDataSetChanged();
		}

		@Override
		public final void destroyItem(ViewGroup pContainer, int pPosition, Object pObject) {
			super.destroyItem(pContainer, pPosition, pObject);
		}
		
		@Override
		public final Object instantiateItem(ViewGroup pContainer, int pPosition) {
			// The superclass may hand back a fragment the FragmentManager already holds, for
			// example after recreation, without calling getItem, so the fragment is also recorded
			// here.
			Fragment fragment = (Fragment) super.instantiateItem(pContainer, pPosition);
			fragmentCache.put(pPosition, fragment);
			return fragment;
		}

		@Override
		public final int getCount() {
			return tabs.size();
		}

		@Override
		public final Fragment getItem(int pPosition) {
			TabInfo info = tabs.get(pPosition);
			// Creates a new fragment of the stored class with that tab's argument bundle, such as
			// TYPE 3 at position 2.
			Fragment retVal = Fragment.instantiate(context, info.fragmentClass.getName(), info.arguments);
			fragmentCache.put(pPosition, retVal);
			return retVal;
		}

		@Override
		public final CharSequence getPageTitle(int pPosition) {
			return tabs.get(pPosition).title;
		}

	}



}
