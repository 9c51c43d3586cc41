package de.talletec.qu.crowdmaqa.android.activities;

import android.app.AlertDialog;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import de.talletec.qu.crowdmaqa.android.BackendTest;
import de.talletec.qu.crowdmaqa.android.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainListOptionsMenuTest extends BackendTest {

    @Test
    public void aboutFeedbackAndSystemStatusFromTheOptionsMenu() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainListActivity main = Robolectric.buildActivity(MainListActivity.class, launch).setup().get();

        assertTrue(shadowOf(main).clickMenuItem(R.id.menu_about));
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(about.isShowing());
        assertEquals(main.getString(R.string.menu_about), shadowOf(about).getTitle().toString());

        assertTrue(shadowOf(main).clickMenuItem(R.id.menu_feedback));
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("feedback@taskapp.example", mail.getData().getSchemeSpecificPart());
        assertEquals(main.getString(R.string.mainlist_feedback_title), mail.getStringExtra(Intent.EXTRA_SUBJECT));

        assertTrue(shadowOf(main).clickMenuItem(R.id.menu_system_status));
        Intent status = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, status.getAction());
        assertEquals("https://status.taskapp.example/?pk_campaign=Android-App&pk_kwd=Main-Menu", status.getDataString());
        assertTrue(main.isFinishing());
    }
}
