package de.talletec.qu.crowdmaqa.android.profile;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.talletec.qu.backend.BackendServer;
import de.talletec.qu.crowdmaqa.android.Await;
import de.talletec.qu.crowdmaqa.android.BackendTest;
import de.talletec.qu.crowdmaqa.android.R;
import de.talletec.qu.crowdmaqa.android.activities.ProfileActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class JobHistoryFragmentTest extends BackendTest {

    @Test
    public void detailOfRejectedJobAndReportByEmail() throws Exception {
        ProfileActivity activity = ProfileScreens.openSignedIn("anna@tasks.example", "anna-secret-1", 2).get();
        JobHistoryFragment history = ProfileScreens.page(activity, JobHistoryFragment.class);
        Await.until("the job history", () -> history.adapter.getItemCount() == 3);
        ProfileScreens.tapRow(history, 1);
        AlertDialog dialog = ProfileScreens.dialog();
        assertEquals("Short survey: commuting", ((TextView) dialog.findViewById(R.id.logTitle)).getText().toString());
        assertEquals("Rejected", ((TextView) dialog.findViewById(R.id.logStatus)).getText().toString());
        assertEquals("€0.35", ((TextView) dialog.findViewById(R.id.logRewardsCash)).getText().toString());
        assertEquals("The answers did not match the instructions.",
                ((TextView) dialog.findViewById(R.id.logMessageText)).getText().toString().trim());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Await.until("the dialog to close", () -> !dialog.isShowing());
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:report@feedback.example", mail.getData().toString().replace("%40", "@"));
        String subject = mail.getStringExtra(Intent.EXTRA_SUBJECT);
        assertTrue(subject, subject.matches("Job report[A-Z0-9+/=]{20}_2007_3002"));
    }

    @Test
    public void cancelsTaskInProgress() throws Exception {
        ProfileActivity activity = ProfileScreens.openSignedIn("anna@tasks.example", "anna-secret-1", 2).get();
        JobHistoryFragment history = ProfileScreens.page(activity, JobHistoryFragment.class);
        Await.until("the job history", () -> history.adapter.getItemCount() == 3);
        ProfileScreens.tapRow(history, 0);
        AlertDialog dialog = ProfileScreens.dialog();
        assertEquals("In progress", ((TextView) dialog.findViewById(R.id.logStatus)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Await.until("the task to be cancelled", () -> "CANCELED".equals(BackendServer.state().user(1001).taskLog.get(2).status));

        history.onRefresh();
        Await.until("the list without the cancelled task", () -> history.adapter.getItemCount() == 2);
    }

    @Test
    public void tapWhileTheRowsAreRenewedOpensNothingUntilTheyAreLaidOut() throws Exception {
        ProfileActivity activity = ProfileScreens.openSignedIn("anna@tasks.example", "anna-secret-1", 2).get();
        JobHistoryFragment history = ProfileScreens.page(activity, JobHistoryFragment.class);
        Await.until("the job history", () -> history.adapter.getItemCount() == 3);
        history.adapter.notifyDataSetChanged(); // as a refresh does; the finger lands before the next layout
        ProfileScreens.tapRow(history, 0);
        assertNull(ProfileScreens.dialog());
        ProfileScreens.tapRow(history, 0);
        assertTrue(ProfileScreens.dialog().isShowing());
    }
}
