package de.talletec.qu.crowdmaqa.android.profile;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import de.talletec.qu.backend.BackendServer;
import de.talletec.qu.crowdmaqa.android.BackendTest;
import de.talletec.qu.crowdmaqa.android.R;
import de.talletec.qu.crowdmaqa.android.activities.CheckOutActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class CheckOutFormFragmentTest extends BackendTest {

    static CheckOutActivity form(int provider) {
        CheckOutActivity checkOut = Robolectric.buildActivity(CheckOutActivity.class).setup().get();
        checkOut.findViewById(provider).performClick();
        checkOut.findViewById(R.id.checkOutProciderSelectted).performClick();
        ShadowLooper.idleMainLooper();
        return checkOut;
    }

    static String next(CheckOutActivity checkOut, String amount) {
        ((EditText) checkOut.findViewById(R.id.editTextAmount)).setText(amount);
        checkOut.findViewById(R.id.checkOutReview).performClick();
        ShadowLooper.idleMainLooper();
        assertNull("no review", checkOut.findViewById(R.id.buttonTransaction));
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void amountWithinWalletAndRangeAndBankTransferNeedsAccount() throws Exception {
        BackendServer.state().user(1002).wallet.get(0).amount = 1200f;
        ProfileScreens.signIn("ben@tasks.example", "ben-secret-2");

        CheckOutActivity payPal = form(R.id.radioButtonPP);
        assertEquals("1,200.00", ((EditText) payPal.findViewById(R.id.editTextAmount)).getText().toString());
        assertEquals("The amount must not exceed €1,200.00.", next(payPal, "1200.01"));
        assertEquals("The amount must be at least €5.00.", next(payPal, "1000.01"));
        assertEquals("The amount must be at least €5.00.", next(payPal, "4.99"));

        CheckOutActivity bank = form(R.id.radioButtonBT);
        assertEquals("No bank account info found. Please set it from the profile screen.", next(bank, "5"));
    }
}
