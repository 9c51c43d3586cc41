package de.talletec.qu.crowdmaqa.android.activities;

import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import de.talletec.qu.crowdmaqa.android.BackendTest;
import de.talletec.qu.crowdmaqa.android.R;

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
}
