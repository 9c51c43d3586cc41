package de.talletec.qu.crowdmaqa.android.profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.AppCompatSpinner;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import de.talletec.qu.backend.BackendServer;
import de.talletec.qu.backend.BackendState;
import de.talletec.qu.crowdmaqa.android.Await;
import de.talletec.qu.crowdmaqa.android.BackendTest;
import de.talletec.qu.crowdmaqa.android.GlobalState;
import de.talletec.qu.crowdmaqa.android.R;
import de.talletec.qu.crowdmaqa.android.activities.CheckOutActivity;
import de.talletec.qu.crowdmaqa.android.activities.MainListActivity;
import de.talletec.qu.crowdmaqa.android.activities.ProfileActivity;
import de.talletec.qu.crowdmaqa.android.database.GuiStore;
import de.talletec.qu.crowdmaqa.android.util.AuthTokens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class ProfileFragmentTest extends BackendTest {

    ActivityController<ProfileActivity> screen;
    ProfileActivity activity;
    ProfileFragment me;

    AlertDialog openRow(String email, String password, int row) throws Exception {
        screen = ProfileScreens.openSignedIn(email, password, 0);
        activity = screen.get();
        me = ProfileScreens.page(activity, ProfileFragment.class);
        if (row >= 0) {
            shadowOf(me.getListView()).performItemClick(row);
            ShadowLooper.idleMainLooper();
        }
        return ProfileScreens.dialog();
    }

    String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    String text(Activity shown, int id) {
        return text(shown.getWindow().getDecorView(), id);
    }

    String row(int position, int id) {
        return text(me.getListView().findViewWithTag("view_" + position), id);
    }

    static void type(View parent, int id, String text) {
        ((EditText) parent.findViewById(id)).setText(text);
    }

    static void type(Activity shown, int id, String text) {
        type(shown.getWindow().getDecorView(), id, text);
    }

    /** Clicks the button with the request held back: only the row being saved shows its progress bar. */
    void saveWithProgressOn(View button, int busyRow) throws Exception {
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        button.performClick();
        ListView list = me.getListView();
        ShadowLooper.idleMainLooper();
        for (int i = 0; i < 6; i++) {
            View progress = list.findViewWithTag("view_" + i).findViewById(R.id.progressBar);
            assertEquals("progress of row " + i, i == busyRow ? View.VISIBLE : View.GONE, progress == null ? View.GONE : progress.getVisibility());
        }
        background.runAll();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void showsProfileAndWalletFromDrawer() throws Exception {
        ProfileScreens.signIn("anna@tasks.example", "anna-secret-1");
        MainListActivity main = Robolectric.buildActivity(MainListActivity.class).setup().get();
        ((NavigationView) main.findViewById(R.id.navigation)).getMenu().performIdentifierAction(R.id.navigation_item_account, 0);
        activity = Robolectric.buildActivity(ProfileActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        me = ProfileScreens.page(activity, ProfileFragment.class);
        assertEquals("Anna Tester", text(activity, R.id.me));
        assertEquals("340", text(activity, R.id.row_profile_w_points));
        assertEquals("€12.50", text(activity, R.id.row_profile_w_cash));
        assertEquals("Anna Tester", row(0, R.id.secondLine));
        assertEquals("Payment e-mail", row(2, R.id.firstLine));
        assertEquals("anna.pay@tasks.example", row(2, R.id.secondLine));
        assertEquals("Bank account", row(5, R.id.firstLine));
        assertEquals("Anna Tester", row(5, R.id.secondLine));
    }

    @Test
    public void editsNickname() throws Exception {
        AlertDialog dialog = openRow("anna@tasks.example", "anna-secret-1", 0);
        assertEquals("Anna Tester", text(dialog.getWindow().getDecorView(), R.id.dialog_edit_field));
        type(dialog.getWindow().getDecorView(), R.id.dialog_edit_field, "Anna B.");
        saveWithProgressOn(dialog.getButton(AlertDialog.BUTTON_POSITIVE), 0);
        assertEquals("Anna B.", BackendServer.state().user(1001).name);
        assertEquals("Anna B.", row(0, R.id.secondLine));
        assertEquals("Anna B.", text(activity, R.id.me));
    }

    @Test
    public void editsPaymentEmail() throws Exception {
        AlertDialog dialog = openRow("anna@tasks.example", "anna-secret-1", 2);
        type(dialog.getWindow().getDecorView(), R.id.dialog_edit_field, "anna.new@tasks.example");
        saveWithProgressOn(dialog.getButton(AlertDialog.BUTTON_POSITIVE), 2);
        assertEquals("anna.new@tasks.example", BackendServer.state().user(1001).paymentEmail);
        assertEquals("anna.new@tasks.example", row(2, R.id.secondLine));
    }

    @Test
    public void editsBankAccount() throws Exception {
        AlertDialog dialog = openRow("anna@tasks.example", "anna-secret-1", 5);
        View form = dialog.getWindow().getDecorView();
        assertEquals("DE89370400440532013000", text(form, R.id.bank_account_iban));
        type(form, R.id.bank_account_name, "Anna B. Tester");
        type(form, R.id.bank_account_iban, "de02120300000000202051");
        type(form, R.id.bank_account_bic, "BYLADEM1001");
        saveWithProgressOn(dialog.getButton(AlertDialog.BUTTON_POSITIVE), 5);
        assertEquals("{\"name\":\"Anna B. Tester\",\"iban\":\"DE02120300000000202051\",\"bic\":\"BYLADEM1001\"}",
                BackendServer.state().user(1001).bankAccount.toString());
        assertEquals("Anna B. Tester", row(5, R.id.secondLine));
    }

    @Test
    public void editsPaymentContact() throws Exception {
        AlertDialog dialog = openRow("anna@tasks.example", "anna-secret-1", 3);
        View form = dialog.getWindow().getDecorView();
        AppCompatSpinner country = (AppCompatSpinner) form.findViewById(R.id.dialog_Country);
        AppCompatSpinner salutation = (AppCompatSpinner) form.findViewById(R.id.dialog_Salutation);
        assertEquals("Germany", country.getSelectedItem().toString());
        assertEquals("Frau / Ms.", salutation.getSelectedItem().toString());
        type(form, R.id.dialog_city, "Wien");
        type(form, R.id.dialog_zipcode, "1010");
        country.setSelection(2);
        saveWithProgressOn(dialog.getButton(AlertDialog.BUTTON_POSITIVE), 3);
        assertEquals("{\"street\":\"Hauptstrasse\",\"houseNumber\":\"12\",\"city\":\"Wien\",\"state\":\"Berlin\",\"zip\":\"1010\",\"country\":\"AT\",\"gender\":\"FEMALE\"}",
                BackendServer.state().user(1001).paymentContact.get("address").toString());
    }

    @Test
    public void changesPassword() throws Exception {
        AlertDialog dialog = openRow("anna@tasks.example", "anna-secret-1", 1);
        View form = dialog.getWindow().getDecorView();
        type(form, R.id.frag_profile_dialogPasswordOld, "anna-secret-1");
        type(form, R.id.frag_profile_dialogPasswordText, "anna-secret-9");
        type(form, R.id.frag_profile_dialogPasswordAgain, "anna-secret-9");
        saveWithProgressOn(dialog.getButton(AlertDialog.BUTTON_POSITIVE), 1);
        assertEquals("anna-secret-9", BackendServer.state().user(1001).password);
    }

    @Test
    public void wrongOldPasswordSaysTheChangeFailed() throws Exception {
        AlertDialog dialog = openRow("anna@tasks.example", "anna-secret-1", 1);
        View form = dialog.getWindow().getDecorView();
        type(form, R.id.frag_profile_dialogPasswordOld, "wrong-secret");
        type(form, R.id.frag_profile_dialogPasswordText, "anna-secret-9");
        type(form, R.id.frag_profile_dialogPasswordAgain, "anna-secret-9");
        saveWithProgressOn(dialog.getButton(AlertDialog.BUTTON_POSITIVE), 1);
        assertEquals(me.getString(R.string.change_pass_failed_message), ShadowToast.getTextOfLatestToast());
        assertEquals("anna-secret-1", BackendServer.state().user(1001).password);
    }

    @Test
    public void deletesAccountAndSignsOut() throws Exception {
        AlertDialog dialog = openRow("anna@tasks.example", "anna-secret-1", 4);
        type(dialog.getWindow().getDecorView(), R.id.dialog_delete_account_reason, "Moving away");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Await.until("the sign-out", () -> GlobalState.user == null);
        assertNull(AuthTokens.getToken());
        assertNull(BackendServer.state().user("anna@tasks.example"));
        assertEquals("Moving away", BackendServer.state().deletedAccounts.get(0).reason);
    }

    @Test
    public void paysOutToBankAccountAndKeepsDontShowAgain() throws Exception {
        GuiStore gui = new GuiStore(RuntimeEnvironment.getApplication());
        gui.open();
        gui.database.delete("GUI", null, null); // the app's database helper is static: no popup choice from earlier tests
        openRow("anna@tasks.example", "anna-secret-1", -1);
        activity.findViewById(R.id.checkOutStart).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        screen.pause().stop();
        CheckOutActivity checkOut = Robolectric.buildActivity(CheckOutActivity.class, started).setup().get();
        checkOut.findViewById(R.id.radioButtonBT).performClick();
        checkOut.findViewById(R.id.checkOutProciderSelectted).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Bank Account of Anna Tester", text(checkOut, R.id.editTextEmail));
        assertEquals("12.50", text(checkOut, R.id.editTextAmount));
        type(checkOut, R.id.editTextAmount, "5");
        type(checkOut, R.id.editTextNote, "June");
        checkOut.findViewById(R.id.checkOutReview).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Anna Tester", text(checkOut, R.id.textViewTo));
        assertEquals("€5.00", text(checkOut, R.id.textViewAmount));
        checkOut.findViewById(R.id.buttonTransaction).performClick();
        assertTrue(checkOut.isFinishing());
        Intent result = shadowOf(checkOut).getResultIntent();
        screen.restart();
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, result);
        screen.resume();

        BackendState state = BackendServer.state();
        Await.until("the success popup", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog popup = ProfileScreens.dialog();
        assertEquals("€7.50", text(activity, R.id.row_profile_w_cash));
        BackendState.TransferRequest sent = state.user(1001).transferRequests.get(1);
        assertEquals(5f, sent.amount, 0f);
        assertEquals("June", sent.reference);
        assertEquals("BANK_ACCOUNT", sent.externalAccount.get("type").getAsString());
        assertEquals("DE89370400440532013000", sent.externalAccount.getAsJsonObject("bankAccount").get("iban").getAsString());

        assertTrue(((CheckBox) popup.findViewById(R.id.checkBoxShowagain)).isChecked());
        popup.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.checkOutStart).performClick();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, result);
        Await.until("the second payout", () -> "€2.50".equals(text(activity, R.id.row_profile_w_cash)));
        assertEquals(3, state.user(1001).transferRequests.size());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void paymentContactFieldsAreRequiredBeforePayout() throws Exception {
        openRow("ben@tasks.example", "ben-secret-2", -1);
        activity.findViewById(R.id.checkOutStart).performClick();
        ProfileScreens.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = ProfileScreens.dialog();
        View form = dialog.getWindow().getDecorView();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Please enter your first name.\nPlease enter your last name.\nPlease enter your street.\n"
                + "Please enter your house number.\nPlease enter your city.\nPlease enter your state.\n"
                + "Please enter your zip code.\nPlease select your country.\nPlease select your salutation.\n",
                ShadowToast.getTextOfLatestToast());
        type(form, R.id.dialog_firstname, "Ben");
        type(form, R.id.dialog_Lastname, "Worker");
        type(form, R.id.dialog_street, "Ringstrasse");
        type(form, R.id.dialog_housNumber, "3");
        type(form, R.id.dialog_city, "Wien");
        type(form, R.id.dialog_state, "Wien");
        type(form, R.id.dialog_zipcode, "1010");
        ((AppCompatSpinner) form.findViewById(R.id.dialog_Salutation)).setSelection(1);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Please select your country.\n", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertNull(BackendServer.state().user(1002).paymentContact);

        ((AppCompatSpinner) form.findViewById(R.id.dialog_Country)).setSelection(2);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Await.until("the payout screen", () -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(CheckOutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("MALE", BackendServer.state().user(1002).paymentContact.getAsJsonObject("address").get("gender").getAsString());
    }
}
