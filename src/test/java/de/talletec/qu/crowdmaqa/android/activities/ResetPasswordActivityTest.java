package de.talletec.qu.crowdmaqa.android.activities;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import de.talletec.qu.backend.BackendServer;
import de.talletec.qu.crowdmaqa.android.Await;
import de.talletec.qu.crowdmaqa.android.BackendTest;
import de.talletec.qu.crowdmaqa.android.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ResetPasswordActivityTest extends BackendTest {

    private ResetPasswordActivity reset;

    private void requestReset(String email) throws Exception {
        reset.emailField.setText(email);
        reset.successMessage.setVisibility(View.GONE);
        reset.failMessage.setVisibility(View.GONE);
        reset.resetButton.performClick();
        Await.until("the answer to the reset request", () -> reset.successMessage.getVisibility() == View.VISIBLE
                || reset.failMessage.getVisibility() == View.VISIBLE);
    }

    @Test
    public void resetForgottenPasswordFromLogin() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.bt_forgot_password).performClick();
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(ResetPasswordActivity.class.getName(), next.getComponent().getClassName());
        reset = Robolectric.buildActivity(ResetPasswordActivity.class, next).setup().get();

        requestReset("anna@tasks.example");
        assertEquals(View.VISIBLE, reset.successMessage.getVisibility());
        assertEquals("[anna@tasks.example]", BackendServer.state().passwordResets.toString());
        assertFalse(reset.emailField.isEnabled());
        reset.resetButton.performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(reset).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void invalidUnknownOrMaintenanceDoNotReset() throws Exception {
        reset = Robolectric.buildActivity(ResetPasswordActivity.class).setup().get();
        reset.emailField.setText("not-an-email");
        reset.resetButton.performClick();
        assertEquals(reset.getString(R.string.signup_invalid_email_message), ShadowToast.getTextOfLatestToast());

        requestReset("nobody@tasks.example");
        assertEquals(View.VISIBLE, reset.failMessage.getVisibility());
        assertEquals(reset.getString(R.string.resetpass_progressmessage_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        BackendServer.state().maintenance = true;
        requestReset("anna@tasks.example");
        assertEquals(View.VISIBLE, reset.failMessage.getVisibility());
        assertEquals(reset.getString(R.string.resetpass_server_error_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertTrue(BackendServer.state().passwordResets.isEmpty());
    }
}
