package de.talletec.qu.crowdmaqa.android.profile;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.talletec.qu.crowdmaqa.android.Await;
import de.talletec.qu.crowdmaqa.android.BackendTest;
import de.talletec.qu.crowdmaqa.android.R;
import de.talletec.qu.crowdmaqa.android.activities.ProfileActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TransactionFragmentTest extends BackendTest {

    @Test
    public void detailOfPayoutAndReportByEmail() throws Exception {
        ProfileActivity activity = ProfileScreens.openSignedIn("anna@tasks.example", "anna-secret-1", 1).get();
        TransactionFragment transactions = ProfileScreens.page(activity, TransactionFragment.class);
        Await.until("the payouts", () -> transactions.adapter.getItemCount() == 1);
        ProfileScreens.tapRow(transactions, 0);
        AlertDialog dialog = ProfileScreens.dialog();
        assertEquals("PayPal", ((TextView) dialog.findViewById(R.id.transSummTo)).getText().toString());
        assertEquals("€10.00", ((TextView) dialog.findViewById(R.id.transSummAmount)).getText().toString());
        assertEquals("TaskApp: Approved PayPal:Success.", ((TextView) dialog.findViewById(R.id.transSummStatus)).getText().toString());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Await.until("the dialog to close", () -> !dialog.isShowing());
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:report@taskapp.example", mail.getData().toString().replace("%40", "@"));
        String subject = mail.getStringExtra(Intent.EXTRA_SUBJECT);
        assertTrue(subject, subject.matches("Transaction report[A-Z0-9+/=]{20}_TR-1"));
    }

    @Test
    public void tapWhileTheRowsAreRenewedOpensNothingUntilTheyAreLaidOut() throws Exception {
        ProfileActivity activity = ProfileScreens.openSignedIn("anna@tasks.example", "anna-secret-1", 1).get();
        TransactionFragment transactions = ProfileScreens.page(activity, TransactionFragment.class);
        Await.until("the payouts", () -> transactions.adapter.getItemCount() == 1);
        transactions.adapter.notifyDataSetChanged(); // as a refresh does; the finger lands before the next layout
        ProfileScreens.tapRow(transactions, 0);
        assertNull(ProfileScreens.dialog());
        ProfileScreens.tapRow(transactions, 0);
        assertTrue(ProfileScreens.dialog().isShowing());
    }
}
