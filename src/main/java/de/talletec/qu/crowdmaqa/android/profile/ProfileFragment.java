/*
 * Shows the signed-in user's profile as a six-row list with wallet totals, and lets the user edit
 * the nickname, payment email, bank account, payment contact and password, delete the account, or
 * cash out. A click on any row opens an AlertDialog. Its save button starts an AsyncTask that
 * calls ApiClient with the current OAuth token and, on success, writes the new value into
 * GlobalState.user. The task's onPostExecute then hides that row's progress bar, found by its
 * "view_N" tag, and refreshes the adapter while the fragment is resumed. Checkout goes through
 * CheckOutActivity with request code 1; its result becomes a TransferRequest sent by TransferTask,
 * which lowers the local cash fund and then shows a result popup. Whether that popup appears is
 * stored in the GuiStore "GUI" table. GuiStore is opened in onActivityCreated and onResume and its
 * helper is closed in onPause.
 */
package de.talletec.qu.crowdmaqa.android.profile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnShowListener;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v7.widget.AppCompatSpinner;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import de.talletec.qu.agent.AgentLogger;
import de.talletec.qu.crowdmaqa.android.GlobalState;
import de.talletec.qu.crowdmaqa.android.R;
import de.talletec.qu.crowdmaqa.android.activities.CheckOutActivity;
import de.talletec.qu.crowdmaqa.android.database.GuiStore;
import de.talletec.qu.crowdmaqa.android.database.model.GuiPage;
import de.talletec.qu.crowdmaqa.android.model.Address;
import de.talletec.qu.crowdmaqa.android.model.BankAccount;
import de.talletec.qu.crowdmaqa.android.model.ExternalAccount;
import de.talletec.qu.crowdmaqa.android.model.Fund;
import de.talletec.qu.crowdmaqa.android.model.OAuthTokenResponse;
import de.talletec.qu.crowdmaqa.android.model.Password;
import de.talletec.qu.crowdmaqa.android.model.PaymentContact;
import de.talletec.qu.crowdmaqa.android.model.TransferRequest;
import de.talletec.qu.crowdmaqa.android.model.util.Country;
import de.talletec.qu.crowdmaqa.android.model.util.Currency;
import de.talletec.qu.crowdmaqa.android.model.util.ExternalAccountType;
import de.talletec.qu.crowdmaqa.android.model.util.Gender;
import de.talletec.qu.crowdmaqa.android.network.ApiClient;
import de.talletec.qu.crowdmaqa.android.util.AuthTokens;
import de.talletec.qu.crowdmaqa.android.util.DefaultValues;
import de.talletec.qu.crowdmaqa.android.util.FontCache;
import de.talletec.qu.crowdmaqa.android.util.exceptions.ResponseException;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN;

/**
 * List positions are fixed by the array built in onActivityCreated (0 nickname, 1 password, 2
 * payment email, 3 payment contact, 4 delete account, 5 bank account). The row tags the tasks
 * search for, the indexes passed to setValue and the cases in onListItemClick all depend on that
 * order, so reordering rows means changing all of them together.
 */
@SuppressLint("InflateParams")
public class ProfileFragment extends ListFragment {

    /**
     * Created in onActivityCreated; the tasks call setValue on it from onPostExecute, so it must
     * exist before any dialog can start a task.
     */
    RowAdapter adp;

    /**
     * These views belong to the activity's layout and are looked up through getActivity, not
     * inside the list rows; the two collected views are blanked in onActivityCreated and only the
     * wallet views get amounts.
     */
    TextView walletPoints, collectedPoints, walletCash, collectedCash;
    /**
     * Last amounts read by updateWallet; -1 means no fund of that kind has been read yet. The
     * checkout button requires cashAmount > 0, so both -1 and 0 block checkout.
     */
    float pointsAmount = -1;
    float cashAmount = -1;

    /**
     * Numeric kind ids kept in each Row. They are not list positions: BANK_ACCOUNT is 2 but its
     * row sits at position 5, and click handling switches on position, not on kind.
     */
    static final class ProfileRow {
        public static final int NICKNAME = 1;
        public static final int BANK_ACCOUNT = 2;
        public static final int CHANGE_PASSWORD = 3;
        public static final int PAYMENT_CONTACT = 4;
        public static final int DELETE_ACCOUNT = 5;
        public static final int PAYMENT_EMAIL = 6;
        private static final int[ ] VALUES = { NICKNAME, BANK_ACCOUNT, CHANGE_PASSWORD, PAYMENT_CONTACT, DELETE_ACCOUNT, PAYMENT_EMAIL };

        /**
         * Holds only constants, so no instance is needed.
         */
        protected ProfileRow() {
        }
    }

    /**
     * Deletes the user's account on the server, sending the reason typed into the delete dialog;
     * it is executed with no params.
     */
    final class DeleteAccountTask extends AsyncTask {

        String reason;

        public DeleteAccountTask(String reason) {
            this.reason = reason;
        }

        @Override
        protected final Object doInBackground(final Object[ ] params) {
            // Stays false when no token is available or the server answers outside the 2xx range.
            boolean isDeleted = false;
            String oAuthToken = AuthTokens.getToken();
            if (oAuthToken != null) {
                int delete = ApiClient.deleteUser(oAuthToken, GlobalState.user.getId(), GlobalState.user.getEmail(), reason);
                // Any 2xx status counts as deleted, e.g. 204 gives true while 401 or 500 give
                // false.
                if (delete > 199 && delete < 300) {
                    isDeleted = true;
                }
            }
            return isDeleted;
        }

        @Override
        protected final void onPostExecute(final Object result) {
            boolean deleted = ((Boolean) result).booleanValue();
            if (deleted) {
                // On success the session is ended through AuthTokens; the fragment does not update
                // its own rows.
                AuthTokens.logout(getActivity());
            } else {
                Toast t = Toast.makeText(getActivity(), getString(R.string.farg_profile_delete_account_error_msg), Toast.LENGTH_LONG);
                // Keeps Gravity.BOTTOM but halves the toast's default x and y offsets, so it shows
                // nearer the bottom edge; every error toast in this class uses the same pattern.
                int offsetX = t.getXOffset();
                int offsetY = t.getYOffset();
                t.setGravity(Gravity.BOTTOM, offsetX / 2, offsetY / 2);
                t.show();
            }
        }

    }

    /**
     * Sends the TransferRequest passed as params[0] and keeps the fragment so that onPostExecute
     * can redraw the wallet and show the result popup.
     */
    final class TransferTask extends AsyncTask {

        ProfileFragment pf;
        /**
         * Copied from the request during doInBackground so onPostExecute can deduct the same
         * amount from the local wallet without the request object.
         */
        float amount;

        public TransferTask(ProfileFragment fragment) {
            super();
            pf = fragment;
        }

        @Override
        protected Object doInBackground(Object[ ] params) {

            // Logged before the token check, so an attempt is recorded even when no request is
            // sent.
            AgentLogger.logEvent("TR_PROCESS_START");
            boolean transfered = false;
            TransferRequest tr = (TransferRequest) params[0];
            amount = tr.amount;
            String oAuthToken = AuthTokens.getToken();
            if (oAuthToken != null) {
                // Without a token no request is made and the result stays false.
                transfered = ApiClient.sendTransfer(tr, oAuthToken);
            }
            return transfered;
        }

        @Override
        protected void onPostExecute(Object result) {
            // doInBackground always returns a boxed boolean, so this cast and unboxing are safe
            // from null.
            boolean transfered = (Boolean) result;
            Map<String, String> eventParams = new HashMap<String, String>();
            // The outcome is logged as the string "true" or "false" under TR_SUCCESS.
            eventParams.put("TR_SUCCESS", ((Boolean) result).toString());
            AgentLogger.logEventWithParams("TR_INITIATED", eventParams);
            if (transfered) {

                // The local wallet is changed only for a logged-in user; the popup below still
                // runs either way.
                if (GlobalState.user != null && GlobalState.user.isLoggedIn()) {
                    List<Fund> w = GlobalState.user.getWallet();
                    // Only the first fund whose currency is not POINTS is reduced. It is removed
                    // and re-added, which moves it to the end of the list, and the loop breaks at
                    // once so the changed list is not iterated further. Example: a cash fund of
                    // 12.50 after a transfer of 10 becomes 2.50.
                    for (Fund f : w) {
                        if (!f.getCurrency().equalsIgnoreCase("POINTS")) {
                            w.remove(f);
                            f.setAmount(f.getAmount() - amount);
                            w.add(f);
                            GlobalState.user.setWallet(w);
                            break;
                        }
                    }
                    // Redraws the wallet text views and refreshes cashAmount, which the checkout
                    // button checks next time.
                    pf.updateWallet();
                }
            }

            // Called for success and failure; showCheckoutPopup picks the text and decides from
            // the stored flag whether to show anything.
            pf.showCheckoutPopup(transfered);

        }

        @Override
        protected void onPreExecute() {
            Toast.makeText(getActivity(), getString(R.string.activity_checkout_transaction_initiated), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Empty on purpose: an AlertDialog closes itself after a button's listener returns, so this
     * just gives the cancel button a handler.
     */
    protected final class DismissNickDialogListener implements OnClickListener {

        @Override
        public final void onClick(DialogInterface dialog, int id) {
        }
    }

    /**
     * Cancel handler for the payment email dialog; the dialog closes on its own.
     */
    protected final class DismissEmailDialogListener implements OnClickListener {

        @Override
        public final void onClick(final DialogInterface dialog, final int id) {
        }
    }

    /**
     * Cancel handler for the bank account dialog; the dialog closes on its own.
     */
    protected final class DismissBankAccountDialogListener implements OnClickListener {

        @Override
        public final void onClick(final DialogInterface dialog, final int id) {
        }

    }

    /**
     * Saves a PaymentContact (params[0]); shouldStartCheckOut is true when the dialog was reached
     * from the checkout button, so a successful save continues straight to checkout.
     */
    final class PaymentContactTask extends AsyncTask {
        boolean shouldStartCheckOut;

        public PaymentContactTask(ListView v, boolean shouldStartCheckOut) {
            this.v = v;
            this.shouldStartCheckOut = shouldStartCheckOut;
        }

        /**
         * List used only to find the payment contact row by its "view_3" tag for the progress bar.
         */
        ListView v;

        @Override
        protected final Object doInBackground(final Object[ ] params) {
            Log.d("UpdatePaymentContact", "Start doInBackground");
            boolean updated = false;
            PaymentContact pc = (PaymentContact) params[0];
            String oAuthToken = AuthTokens.getToken();
            // The server call is skipped without a token, and GlobalState is updated only after
            // the server accepts, so the local contact changes only on success.
            if (oAuthToken != null && ApiClient.updatePaymentContact(pc, oAuthToken)) {
                GlobalState.user.setPaymentContact(pc);
                updated = true;
            }
            return updated;
        }

        @Override
        protected final void onPostExecute(final Object result) {
            boolean updated = ((Boolean) result).booleanValue();
            // The row is null when it is not currently laid out, for example scrolled away; both
            // null checks then skip the progress bar.
            View row = v.findViewWithTag("view_3");
            ProgressBar pb = null;
            if (row != null) {
                pb = (ProgressBar) row.findViewById(R.id.progressBar);
                if (pb != null) {
                    pb.setVisibility(View.GONE);
                }
            }
            // Checkout opens only after a successful save that came from the checkout path; a
            // failed save shows no message here.
            if (updated && shouldStartCheckOut) {
                startCheckOut();
            }

        }

        /**
         * Shows the row's progress bar on the UI thread before the background call starts.
         */
        @Override
        protected final void onPreExecute() {
            super.onPreExecute();
            View row = v.findViewWithTag("view_3");
            ProgressBar pb = null;
            if (row != null) {
                pb = (ProgressBar) row.findViewById(R.id.progressBar);
                if (pb != null) {
                    pb.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Changes the password in two steps: it checks the old password (params[0]) by requesting a
     * fresh token with a password grant, then calls changePassword with the new one (params[1])
     * under that token instead of the stored one.
     */
    final class PasswordCheckTask extends AsyncTask {

        ListView v;

        public PasswordCheckTask(ListView v) {
            this.v = v;
        }

        @Override
        protected final Object doInBackground(final Object[ ] params) {
            Password p = (Password) params[0];
            Password newPwd = (Password) params[1];
            // Left null when no user is logged in or no token comes back; onPostExecute treats
            // null the same as FALSE.
            Boolean result = null;
            if (GlobalState.getLoggedInUser() != null) {
                OAuthTokenResponse tokenResponse = null;
                try {
                    // Email and old password are URL-encoded so characters such as '&' or '='
                    // cannot break the form body; for example "a&b" is sent as "a%26b".
                    tokenResponse = ApiClient.requestToken(AuthTokens.clientId, AuthTokens.clientSecret,
                            "grant_type=password&username=" + URLEncoder.encode(GlobalState.getLoggedInUser().getEmail(), "UTF-8")
                            + "&password=" + URLEncoder.encode(p.getPassword(), "UTF-8") + "&scope=swym");
                } catch (ResponseException | UnsupportedEncodingException e) {

                }
                if (tokenResponse != null) {
                    String accessToken = tokenResponse.getAccess_token();
                    // TRUE only when a token was issued and the change call also succeeded.
                    result = accessToken != null && ApiClient.changePassword(newPwd, accessToken) ? Boolean.TRUE : Boolean.FALSE;
                }
            }
            return result;
        }

        @Override
        protected final void onPostExecute(final Object result) {
            // "view_1" is the change-password row's tag from RowAdapter.getView.
            View row = v.findViewWithTag("view_1");
            ProgressBar pb = null;
            if (row != null) {
                pb = (ProgressBar) row.findViewById(R.id.progressBar);
                if (pb != null) {
                    pb.setVisibility(View.GONE);
                }
            }
            // Boolean.TRUE.equals covers null as well as FALSE; a successful change shows nothing.
            if (!Boolean.TRUE.equals(result)) {
                Toast t = Toast.makeText(getActivity(), getString(R.string.change_pass_failed_message), Toast.LENGTH_LONG);
                t.setGravity(Gravity.BOTTOM, t.getXOffset() / 2, t.getYOffset() / 2);
                t.show();
            }

        }

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();
            View row = v.findViewWithTag("view_1");
            ProgressBar pb = null;
            if (row != null) {
                pb = (ProgressBar) row.findViewById(R.id.progressBar);
                if (pb != null) {
                    pb.setVisibility(View.VISIBLE);
                }
            }
        }

    }

    /**
     * Saves bank details from params[0..2] as name, IBAN and BIC strings.
     */
    final class BankAccountTask extends AsyncTask {

        ListView v;

        public BankAccountTask(ListView v) {
            this.v = v;
        }

        @Override
        protected final Object doInBackground(final Object[ ] params) {
            String name = (String) params[0];
            String iban = (String) params[1];
            String bic = (String) params[2];

            String oAuthToken = AuthTokens.getToken();
            Boolean result = Boolean.FALSE;

            if (oAuthToken != null) {
                // The IBAN is upper-cased before it is sent and stored, so a country code typed as
                // "de" goes out as "DE"; name and BIC are sent as typed.
                BankAccount ba = new BankAccount(name, iban.toUpperCase(), bic);
                if (ApiClient.updateBankAccount(ba, oAuthToken)) {
                    // Stored locally only after the server call returns true.
                    GlobalState.user.setBankAccount(ba);
                    result = Boolean.TRUE;
                }

            }

            return result;
        }

        @Override
        protected final void onPostExecute(final Object result) {
            boolean updated = ((Boolean) result).booleanValue();
            // "view_5" is the bank account row, the last row of the list.
            View row = v.findViewWithTag("view_5");
            ProgressBar pb = null;
            if (row != null) {
                pb = (ProgressBar) row.findViewById(R.id.progressBar);
                if (pb != null) {
                    pb.setVisibility(View.GONE);
                }
            }
            if (updated) {
                // The row shows the account holder name, not the IBAN; it is refreshed only while
                // resumed and with a user present.
                if (!paused && GlobalState.user != null) {
                    adp.setValue(5, GlobalState.user.getBankAccount().getName());
                }
            } else {
                // Failure toast, shown even when the fragment is paused.
                Toast t = Toast.makeText(getActivity(), getString(R.string.farg_profile_update_payment_email_error_msg), Toast.LENGTH_LONG);
                int offsetX = t.getXOffset();
                int offsetY = t.getYOffset();
                t.setGravity(Gravity.BOTTOM, offsetX / 2, offsetY / 2);
                t.show();
            }

        }

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();
            View row = v.findViewWithTag("view_5");
            ProgressBar pb = null;
            if (row != null) {
                pb = (ProgressBar) row.findViewById(R.id.progressBar);
                if (pb != null) {
                    pb.setVisibility(View.VISIBLE);
                }
            }
        }

    }

    /**
     * Saves the payment email from params[0]; updates GlobalState only after the server accepts
     * it.
     */
    final class PaymentEmailTask extends AsyncTask {

        ListView v;

        public PaymentEmailTask(ListView v) {
            this.v = v;
        }

        @Override
        protected final Object doInBackground(final Object[ ] params) {
            boolean updated = false;
            String email = (String) params[0];
            String oAuthToken = AuthTokens.getToken();
            if (oAuthToken != null) {

                if (ApiClient.updatePaymentEmail(email, oAuthToken)) {
                    GlobalState.user.setPaymentEmail(email);
                    updated = true;
                }
            }


            return updated;
        }

        @Override
        protected final void onPostExecute(final Object result) {
            boolean updated = ((Boolean) result).booleanValue();
            // "view_2" is the payment email row.
            View row = v.findViewWithTag("view_2");
            ProgressBar pb = null;
            if (row != null) {
                pb = (ProgressBar) row.findViewById(R.id.progressBar);
                if (pb != null) {
                    pb.setVisibility(View.GONE);
                }
            }
            if (updated) {
                if (!paused && GlobalState.user != null) {
                    // Row 2 shows the email itself; skipped while paused.
                    adp.setValue(2, GlobalState.user.getPaymentEmail());
                }
            } else {
                Toast t = Toast.makeText(getActivity(), getString(R.string.farg_profile_update_payment_email_error_msg), Toast.LENGTH_LONG);
                int offsetX = t.getXOffset();
                int offsetY = t.getYOffset();
                t.setGravity(Gravity.BOTTOM, offsetX / 2, offsetY / 2);
                t.show();
            }

        }

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();
            View row = v.findViewWithTag("view_2");
            ProgressBar pb = null;
            if (row != null) {
                pb = (ProgressBar) row.findViewById(R.id.progressBar);
                if (pb != null) {
                    pb.setVisibility(View.VISIBLE);
                }
            }

        }

    }

    /**
     * Saves the nickname from params[0]; on success it also updates the name view in the activity
     * layout.
     */
    final class NicknameTask extends AsyncTask {

        ListView v;

        public NicknameTask(final ListView v) {
            this.v = v;
        }

        @Override
        protected final Object doInBackground(final Object[ ] params) {
            boolean updated = false;
            String nickname = (String) params[0];

            String oAuthToken = AuthTokens.getToken();
            if (oAuthToken != null && ApiClient.updateName(nickname, oAuthToken)) {
                GlobalState.user.setName(nickname);
                updated = true;
            }

            return updated;
        }

        @Override
        protected final void onPostExecute(final Object result) {
            boolean updated = ((Boolean) result).booleanValue();
            // "view_0" is the nickname row.
            View row = v.findViewWithTag("view_0");
            ProgressBar pb = null;
            if (row != null) {
                pb = (ProgressBar) row.findViewById(R.id.progressBar);
                if (pb != null) {
                    pb.setVisibility(View.GONE);
                }
            }
            if (updated) {
                if (!paused && GlobalState.user != null) {
                    // Both the list row and the activity's R.id.me view are refreshed, because the
                    // name is shown in both.
                    adp.setValue(0, GlobalState.user.getName());
                    TextView tv = (TextView) getActivity().findViewById(R.id.me);
                    tv.setText(GlobalState.user.getName());

                }
            } else {
                // Failure toast, shown regardless of the paused flag.
                Toast t = Toast.makeText(getActivity(), getString(R.string.farg_profile_update_nickname_error_msg), Toast.LENGTH_LONG);
                int offsetX = t.getXOffset();
                int offsetY = t.getYOffset();
                t.setGravity(Gravity.BOTTOM, offsetX / 2, offsetY / 2);
                t.show();
            }

        }

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();
            View row = v.findViewWithTag("view_0");
            ProgressBar pb = null;
            if (row != null) {
                pb = (ProgressBar) row.findViewById(R.id.progressBar);
                if (pb != null) {
                    pb.setVisibility(View.VISIBLE);
                }
            }

        }

    }

    /**
     * One profile row. singleValue picks the layout in RowAdapter.getView: true gives a label-only
     * row, false a label with a second line for value.
     */
    final class Row {
        boolean singleValue = true;
        int kind;
        String label;
        String value;

        /**
         * Three-argument form: always a two-line row, even if value is null (the second line is
         * then set from null).
         */
        Row(final int kind, final String label, final String value) {
            singleValue = false;
            this.label = label;
            this.value = value;
            this.kind = kind;

        }

        /**
         * Two-argument form: singleValue keeps its default true and value stays null, so only the
         * label is shown.
         */
        Row(final int kind, final String label) {
            this.label = label;
            this.kind = kind;

        }

    }

    /**
     * Keeps its own reference to the row array so setValue can change a row in place and redraw
     * with notifyDataSetChanged.
     */
    final class RowAdapter extends ArrayAdapter<Row> {
        private final Context context;
        private Row[] values;

        public RowAdapter(final Context context, final Row[] values) {
            super(context, R.layout.row_profile_profile_twovalues, values);
            this.context = context;
            this.values = values;
        }

        /**
         * Returns "" for a null array or an out-of-range index, e.g. getValue(6) on six rows; the
         * dialogs prefill their fields from this.
         */
        public final String getValue(final int i) {
            if (values != null && i >= 0 && i < values.length) {
                return values[i].value;
            }
            return "";
        }

        /**
         * Out-of-range indexes are ignored with no redraw.
         */
        public final void setValue(final int i, final String value) {
            if (values != null && i >= 0 && i < values.length) {
                values[i].value = value;
                notifyDataSetChanged();
            }
        }

        @Override
        public final View getView(final int position, final View paramView, final ViewGroup paramViewGroup) {
            // A new view is inflated on every call and paramView is not reused, so each row always
            // gets the layout matching its singleValue flag.
            View view = null;
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // change the row layout depending on whether it is single or multiple values
            if (values[position].singleValue) {
                view = inflater.inflate(R.layout.row_profile_profile_onevalue, paramViewGroup, false);
                TextView t = (TextView) view.findViewById(R.id.firstLine);
                t.setText(values[position].label);
            } else {
                view = inflater.inflate(R.layout.row_profile_profile_twovalues, paramViewGroup, false);
                TextView t1 = (TextView) view.findViewById(R.id.firstLine);
                TextView t2 = (TextView) view.findViewById(R.id.secondLine);

                t1.setText(values[position].label);
                t2.setText(values[position].value);
            }
            view.setFocusable(false);
            // The tasks find a row's progress bar through this "view_" + position tag, which is
            // why it must match the positions they use.
            view.setTag("view_" + position);
            return view;
        }

    }

    /**
     * Opened in onActivityCreated and again in onResume; its helper is closed in onPause.
     * showCheckoutPopup and DontShowAgainListener read and write the GUI table through it.
     */
    public GuiStore database;

    /**
     * Request code 1 is the one onActivityResult checks before building the transfer.
     */
    public final void startCheckOut() {
        Intent intent = new Intent(getActivity(), CheckOutActivity.class);
        startActivityForResult(intent, 1);

    }

    /**
     * Dialog for the payment contact. With shouldStartCheckOut true, a successful save goes on to
     * open CheckOutActivity.
     */
    public final void showPaymentContactDialog(final boolean shouldStartCheckOut) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated against container only so layout params resolve; false keeps it unattached so
        // the dialog can own it.
        final View dialogView = inflater.inflate(R.layout.dialog_edit_payment_contact, container, false);
        builder.setTitle(R.string.farg_profile_payment_contact_message_dialog_title);
        AppCompatSpinner s_countries = (AppCompatSpinner) dialogView.findViewById(R.id.dialog_Country);
        // Adapters are built from values(), so a spinner position equals the enum ordinal; the
        // prefill below relies on that when it calls setSelection with ordinal().
        ArrayAdapter<Country> cAdapter = new ArrayAdapter<Country>(getActivity(), android.R.layout.simple_spinner_item, Country.values());
        cAdapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        s_countries.setAdapter(cAdapter);
        AppCompatSpinner s_Gender = (AppCompatSpinner) dialogView.findViewById(R.id.dialog_Salutation);
        ArrayAdapter<Gender> gAdapter = new ArrayAdapter<Gender>(getActivity(), android.R.layout.simple_spinner_item, Gender.values());
        gAdapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        s_Gender.setAdapter(gAdapter);
        // Names are prefilled only when a contact exists, and address fields only when it also has
        // an address.
        if (GlobalState.user != null && GlobalState.user.getPaymentContact() != null) {
            PaymentContact paymentContact = GlobalState.user.getPaymentContact();
            EditText t = (EditText) dialogView.findViewById(R.id.dialog_firstname);
            t.setText(paymentContact.getFirstName());
            t = (EditText) dialogView.findViewById(R.id.dialog_Lastname);
            t.setText(paymentContact.getLastName());
            Address address = paymentContact.getAddress();
            if (address != null) {
                t = (EditText) dialogView.findViewById(R.id.dialog_street);
                t.setText(address.getStreet());
                t = (EditText) dialogView.findViewById(R.id.dialog_housNumber);
                t.setText(address.getHouseNumber());
                t = (EditText) dialogView.findViewById(R.id.dialog_city);
                t.setText(address.getCity());
                t = (EditText) dialogView.findViewById(R.id.dialog_state);
                t.setText(address.getState());
                t = (EditText) dialogView.findViewById(R.id.dialog_zipcode);
                // Appending "" turns the zip value into text for the field.
                t.setText(address.getZip() + "");
                AppCompatSpinner country = (AppCompatSpinner) dialogView.findViewById(R.id.dialog_Country);
                country.setSelection(address.getCountry().ordinal());
                AppCompatSpinner salutation = (AppCompatSpinner) dialogView.findViewById(R.id.dialog_Salutation);
                salutation.setSelection(address.getGender().ordinal());
            }
        }
        // The save button gets a null listener here and its real handler is attached in onShow,
        // which replaces the default close-on-click, so invalid input keeps the dialog open.
        final AlertDialog dialog = builder.setView(dialogView).setPositiveButton(getResources().getString(R.string.frag_profile_dialog_save), null)
                .setNegativeButton(getResources().getString(R.string.frag_profile_dialog_cancel), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {

                    }
                }).create();

        // getButton returns the button only once the dialog is shown, which is why the handler is
        // attached here.
        dialog.setOnShowListener(new OnShowListener() {

            @Override
            public void onShow(DialogInterface dialoginterface) {
                Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        // Every check runs and appends its own message, so one toast lists all
                        // missing fields instead of only the first.
                        boolean dataIsValid = true;
                        PaymentContact paymentContact = new PaymentContact();
                        StringBuffer sb = new StringBuffer();
                        EditText et = (EditText) dialogView.findViewById(R.id.dialog_firstname);
                        String pcFirstname = et.getText().toString();
                        if (pcFirstname == null || pcFirstname.length() == 0) {
                            dataIsValid = false;
                            sb.append(getString(R.string.farg_profile_payment_contact_message_dialog_errir_fname));
                        } else {
                            paymentContact.setFirstName(pcFirstname);
                        }
                        et = (EditText) dialogView.findViewById(R.id.dialog_Lastname);
                        String pcLastname = et.getText().toString();
                        if (pcLastname == null || pcLastname.length() == 0) {
                            dataIsValid = false;
                            sb.append(getString(R.string.farg_profile_payment_contact_message_dialog_errir_lname));
                        } else {
                            paymentContact.setLastName(pcLastname);
                        }
                        Address address = new Address();
                        et = (EditText) dialogView.findViewById(R.id.dialog_street);
                        String pcStreet = et.getText().toString();
                        if (pcStreet == null || pcStreet.length() == 0) {
                            dataIsValid = false;
                            sb.append(getString(R.string.farg_profile_payment_contact_message_dialog_errir_street));
                        } else {
                            address.setStreet(pcStreet);
                        }
                        et = (EditText) dialogView.findViewById(R.id.dialog_housNumber);
                        String pcHouse = et.getText().toString();
                        if (pcHouse == null || pcHouse.length() == 0) {
                            dataIsValid = false;
                            sb.append(getString(R.string.farg_profile_payment_contact_message_dialog_errir_hnum));
                        } else {
                            address.setHouseNumber(pcHouse);
                        }
                        et = (EditText) dialogView.findViewById(R.id.dialog_city);
                        String pcCity = et.getText().toString();
                        if (pcCity == null || pcCity.length() == 0) {
                            dataIsValid = false;
                            sb.append(getString(R.string.farg_profile_payment_contact_message_dialog_errir_city));
                        } else {
                            address.setCity(pcCity);
                        }
                        et = (EditText) dialogView.findViewById(R.id.dialog_state);
                        String pcState = et.getText().toString();
                        if (pcState == null || pcState.length() == 0) {
                            dataIsValid = false;
                            sb.append(getString(R.string.farg_profile_payment_contact_message_dialog_errir_state));
                        } else {
                            address.setState(pcState);
                        }
                        et = (EditText) dialogView.findViewById(R.id.dialog_zipcode);
                        String pcZip = et.getText().toString();
                        if (pcZip == null || pcZip.length() == 0) {
                            dataIsValid = false;
                            sb.append(getString(R.string.farg_profile_payment_contact_message_dialog_errir_zcode));
                        } else {
                            address.setZip(pcZip);
                        }
                        AppCompatSpinner country = (AppCompatSpinner) dialogView.findViewById(R.id.dialog_Country);
                        Country pcCountry = (Country) country.getSelectedItem();
                        // SELECT is the placeholder entry of the spinner; leaving it selected is
                        // reported as a missing country.
                        if (pcCountry == Country.SELECT) {
                            dataIsValid = false;
                            sb.append(getString(R.string.farg_profile_payment_contact_message_dialog_errir_country));
                        } else {
                            address.setCountry(pcCountry);
                        }
                        AppCompatSpinner salutation = (AppCompatSpinner) dialogView.findViewById(R.id.dialog_Salutation);
                        Gender pcSalutation = (Gender) salutation.getSelectedItem();
                        // Same placeholder rule for the salutation; the chosen value is stored on
                        // the address as its gender.
                        if (pcSalutation == Gender.SELECT) {
                            dataIsValid = false;
                            sb.append(getString(R.string.farg_profile_payment_contact_message_dialog_errir_salutation));
                        } else {
                            address.setGender(pcSalutation);
                        }


                        // Set even when some fields failed; the contact is only sent in the valid
                        // branch.
                        paymentContact.setAddress(address);
                        if (!dataIsValid) {
                            Toast t = Toast.makeText(getActivity(), sb.toString(), Toast.LENGTH_LONG);
                            int offsetX = t.getXOffset();
                            int offsetY = t.getYOffset();
                            t.setGravity(Gravity.BOTTOM, offsetX / 2, offsetY / 2);
                            t.show();
                        } else {
                            // The task starts and the dialog closes only for valid input; the
                            // contact row's progress bar shows while it runs.
                            PaymentContactTask task = new PaymentContactTask(getListView(), shouldStartCheckOut);
                            task.execute(paymentContact);
                            dialog.dismiss();
                        }

                    }
                });
            }
        });
        // Keeps the keyboard hidden when the dialog opens.
        dialog.getWindow().setSoftInputMode(SOFT_INPUT_STATE_HIDDEN);
        dialog.show();
    }

    /**
     * Parent passed to onCreateView, kept for inflating dialog layouts with correct layout params;
     * it can be null.
     */
    ViewGroup container;

    /**
     * Cancel button of the "payment contact needed" prompt opened from the checkout button.
     */
    protected final class DismissReloadListener implements OnClickListener {
        ProfileFragment fragment;

        public DismissReloadListener(ProfileFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public final void onClick(DialogInterface dialog, int id) {
            if (fragment != null) dialog.dismiss();
        }
    }

    /**
     * Proceed button of that prompt: it cancels the prompt and opens the contact dialog with true,
     * so a successful save continues to checkout.
     */
    protected final class ReloadOnClickListener implements OnClickListener {
        ProfileFragment fragment;

        public ReloadOnClickListener(ProfileFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public final void onClick(DialogInterface dialog, int id) {
            if (fragment != null) {
                dialog.cancel();
                fragment.showPaymentContactDialog(true);

            }
        }
    }

    /**
     * Cancel handler for the password dialog; the dialog closes on its own.
     */
    private final class DismissPasswordListener implements OnClickListener {

        @Override
        public final void onClick(final DialogInterface dialog, final int id) {
        }
    }

    /**
     * Cancel handler for the delete-account dialog.
     */
    private final class DismissOnlyListener implements OnClickListener {

        @Override
        public final void onClick(final DialogInterface dialog, final int id) {
        }
    }

    /**
     * Placeholder for the password dialog's OK button; it is replaced by PasswordChangeListener
     * right after the dialog is shown.
     */
    private final class NoOpListener implements OnClickListener {

        @Override
        public final void onClick(final DialogInterface dialog, final int id) {
        }
    }

    /**
     * Reads the reason when the button is pressed; an empty reason is sent as an empty string.
     */
    private final class DeleteAccountListener implements OnClickListener {
        EditText editText;

        private DeleteAccountListener(EditText edit) {
            this.editText = edit;
        }

        @Override
        public final void onClick(final DialogInterface dialog, final int id) {
            DeleteAccountTask task = new DeleteAccountTask(editText.getText().toString());
            task.execute();
        }
    }

    /**
     * Attached straight to the positive button, so the dialog closes only when this calls dismiss
     * after all checks pass.
     */
    private final class PasswordChangeListener implements android.view.View.OnClickListener {
        final View dialogView;
        final AlertDialog dialog;

        private PasswordChangeListener(final View v, AlertDialog dialog) {
            dialogView = v;
            this.dialog = dialog;
        }

        @Override
        public final void onClick(final View view) {
            boolean passValid = true;
            Password o_password = new Password();
            Password n_password = new Password();
            Password r_password = new Password();
            StringBuffer sb = new StringBuffer();
            EditText et = (EditText) dialogView.findViewById(R.id.frag_profile_dialogPasswordOld);
            String oldP = et.getText().toString();
            // An empty old password fails here; it is checked on the server later by
            // PasswordCheckTask.
            if (oldP == null || oldP.length() == 0) {
                passValid = false;
                sb.append(getString(R.string.farg_profile_change_old_pass_error));
            } else {
                o_password.setPassword(oldP);
            }
            et = (EditText) dialogView.findViewById(R.id.frag_profile_dialogPasswordText);
            String pass4S = et.getText().toString();
            if (pass4S == null || pass4S.length() == 0) {
                passValid = false;
                sb.append(getString(R.string.farg_profile_change_pass_error));
            } else if (pass4S.length() < 8) {
                passValid = false;
                sb.append(getString(R.string.farg_profile_change_pass_error_small)).append("\n");
            } else {
                n_password.setPassword(pass4S);
            }
            et = (EditText) dialogView.findViewById(R.id.frag_profile_dialogPasswordAgain);
            pass4S = et.getText().toString();
            if (pass4S == null || pass4S.length() == 0) {
                passValid = false;
                sb.append(getString(R.string.farg_profile_change_pass_again_error));
            } else {
                r_password.setPassword(pass4S);
            }
            // The match check runs even after earlier failures, so a mismatch message can be added
            // next to the others.
            if (!n_password.match(r_password)) {
                passValid = false;
                sb.append(getString(R.string.farg_profile_change_pass_error_dont_match));
            }
            if (!passValid) {
                Toast t = Toast.makeText(getActivity(), sb.toString(), Toast.LENGTH_LONG);
                t.setGravity(Gravity.BOTTOM, t.getXOffset() / 2, t.getYOffset() / 2);
                t.show();
            } else {
                // reset password through API here
                PasswordCheckTask task = new PasswordCheckTask(getListView());
                // The old password goes first and the new second, matching params[0] and params[1]
                // in PasswordCheckTask.
                task.execute(o_password, n_password);
                dialog.dismiss();
            }
        }
    }

    /**
     * Sends whatever the email field holds when saved; no format check is made here.
     */
    private final class EmailChangeListener implements OnClickListener {
        EditText et;

        public EmailChangeListener(EditText et) {
            this.et = et;

        }

        @Override
        public final void onClick(final DialogInterface dialog, final int id) {
            PaymentEmailTask task = new PaymentEmailTask(getListView());
            task.execute(et.getText().toString());
        }
    }

    /**
     * Sends the nickname field's text when saved; an empty name is not blocked here.
     */
    private final class NickChangeListener implements OnClickListener {
        private EditText et;

        public NickChangeListener(EditText et) {
            this.et = et;
        }

        @Override
        public final void onClick(final DialogInterface dialog, final int id) {
            NicknameTask task = new NicknameTask(getListView());
            task.execute(et.getText().toString());
        }
    }

    /**
     * Reads all three fields when saved and passes them in the order BankAccountTask expects:
     * name, IBAN, BIC.
     */
    private final class BankAccountChangeListener implements OnClickListener {
        private EditText nameField;
        private EditText ibanField;
        private EditText bicField;

        public BankAccountChangeListener(EditText name, EditText iban, EditText bic) {
            nameField = name;
            ibanField = iban;
            bicField = bic;
        }

        @Override
        public final void onClick(final DialogInterface dialog, final int id) {
            BankAccountTask task = new BankAccountTask(getListView());
            task.execute(nameField.getText().toString(), ibanField.getText().toString(), bicField.getText().toString());
        }
    }

    /**
     * Saves the checkout popup preference for GUI page 1. A checked box turns future popups off.
     */
    private final class DontShowAgainListener implements OnClickListener {
        ProfileFragment container;
        CheckBox checkBox;

        public DontShowAgainListener(ProfileFragment container, CheckBox checkBox) {
            this.container = container;
            this.checkBox = checkBox;

        }

        @Override
        public final void onClick(final DialogInterface dialog, final int id) {
            // Page id 1 is the same row that showCheckoutPopup reads.
            GuiPage state = database.getGuiState(1);
            GuiPage newState = null;
            boolean dontShowAgain = checkBox.isChecked();

            if (state != null) {
                newState = new GuiPage();
                newState.pageId = state.pageId;
                // Once the flag is false it stays false: true with the box checked gives false,
                // true with it unchecked stays true, and false stays false either way.
                newState.showNextTime = state.showNextTime && !dontShowAgain;
                database.updateGuiState(newState);

            } else {
                newState = new GuiPage();
                newState.pageId = 1;
                // With no stored row, the flag is simply the opposite of the checkbox.
                newState.showNextTime = !dontShowAgain;
                database.updateGuiState(newState);

            }

        }
    }

    /**
     * Shows the transfer result popup unless the user turned it off. Its text depends on
     * transfered, and the stored page-1 flag decides whether it appears.
     */
    public final void showCheckoutPopup(boolean transfered) {
        String messageString;
        String titleString;
        if (transfered) {
            messageString = getResources().getString(R.string.frag_transaction_initiated_success_message);
            titleString = getResources().getString(R.string.frag_transaction_initiated_success_title);
        } else {
            messageString = getResources().getString(R.string.frag_transaction_initiated_error_message);
            titleString = getResources().getString(R.string.frag_transaction_initiated_error_title);
        }
        // page 1 of the GUI table stores whether this message is shown; the entry is created on first use
        Cursor cursor = database.database.query("GUI", database.columns, database.whereClause, new String[] { Integer.toString(1) }, null, null, null);
        GuiPage state = null;
        // Reads only the first matching row: column 0 is the page id and column 1 the flag stored
        // as 1 or 0. No match leaves state null.
        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            state = new GuiPage();
            state.pageId = cursor.getInt(0);
            state.showNextTime = cursor.getInt(1) == 1;
        }
        cursor.close();
        if (state == null) {
            state = new GuiPage();
            state.pageId = 1;
            state.showNextTime = true;
            ContentValues values = new ContentValues();
            values.put("PAGE_ID", Integer.valueOf(state.pageId));
            // The boolean is stored as the integer 1 or 0, matching how it is read back above.
            values.put("SHOW_NEXT_TIME", Integer.valueOf(state.showNextTime ? 1 : 0));
            database.database.insert("GUI", null, values);
        }
        if (state.showNextTime) {
            // A success popup uses the app's own button label; a failure uses the platform OK
            // label.
            int positiveString = transfered ? R.string.signup_success_button : android.R.string.ok;
            LayoutInflater inflater = getActivity().getLayoutInflater();
            final View dialogView = inflater.inflate(R.layout.dialog_message_showagain_optiont, container, false);
            Typeface f = FontCache.getTypeface("fonts/Roboto-Light.ttf", getActivity());
            TextView tv0 = (TextView) dialogView.findViewById(R.id.textMessage);
            tv0.setTypeface(f);
            // The message string is rendered as HTML, so markup in the resource formats the text.
            tv0.setText(Html.fromHtml(messageString));
            CheckBox cb = (CheckBox) dialogView.findViewById(R.id.checkBoxShowagain);
            cb.setTypeface(f);
            // Pre-checked, so tapping the button without touching the box turns later popups off.
            cb.setChecked(true);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // The neutral button is the only button; its listener saves the checkbox state and the
            // dialog closes itself.
            builder.setView(dialogView).setTitle(titleString)
                    .setNeutralButton(getResources().getString(positiveString), new DontShowAgainListener(this, cb));

            AlertDialog resultDialog = builder.create();
            resultDialog.show();

        }
    }

    /**
     * Opens the GUI store, builds the six rows in their fixed order, binds the wallet views and
     * wires the checkout button; it needs the activity layout to exist first.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        database = new GuiStore(getActivity());
        database.open();
        Row r0 = null;
        // Logged out, the nickname row shows the placeholder "Me" instead of a name.
        if (GlobalState.user != null && GlobalState.user.isLoggedIn()) {
            r0 = new Row(ProfileRow.NICKNAME, getString(R.string.farg_profile_nickname), GlobalState.user.getName());

        } else {
            r0 = new Row(ProfileRow.NICKNAME, getString(R.string.farg_profile_nickname), "Me");
        }
        Row r1 = new Row(ProfileRow.CHANGE_PASSWORD, getString(R.string.farg_profile_change_pass));
        Row r2 = null;
        if (GlobalState.user != null && GlobalState.user.isLoggedIn()) {
            r2 = new Row(ProfileRow.PAYMENT_EMAIL, getString(R.string.farg_profile_payment_email), GlobalState.user.getPaymentEmail());
        } else {
            // Without a logged-in user the payment email row has no value, so it shows as a
            // label-only row.
            r2 = new Row(ProfileRow.PAYMENT_EMAIL, getString(R.string.farg_profile_payment_email));
        }
        Row r3 = new Row(ProfileRow.PAYMENT_CONTACT, getString(R.string.farg_profile_payment_contact));
        Row r4 = new Row(ProfileRow.DELETE_ACCOUNT, getString(R.string.farg_profile_delete_account));
        Row r5 = null;
        // The bank account row gets a second line only when an account is stored; otherwise it
        // shows the label only.
        if (GlobalState.user != null && GlobalState.user.isLoggedIn() && GlobalState.user.getBankAccount() != null) {
            r5 = new Row(ProfileRow.BANK_ACCOUNT, getString(R.string.farg_profile_bank_account), GlobalState.user.getBankAccount().getName());
        } else {
            r5 = new Row(ProfileRow.BANK_ACCOUNT, getString(R.string.farg_profile_bank_account));
        }
        // This array order fixes the list positions used by the tags, setValue calls and
        // onListItemClick.
        Row[ ] values = new Row[ ] { r0, r1, r2, r3, r4, r5 };
        adp = new RowAdapter(getActivity(), values);
        walletPoints = (TextView) getActivity().findViewById(R.id.row_profile_w_points);
        collectedPoints = (TextView) getActivity().findViewById(R.id.row_profile_c_points);
        walletCash = (TextView) getActivity().findViewById(R.id.row_profile_w_cash);
        collectedCash = (TextView) getActivity().findViewById(R.id.row_profile_c_cash);
        setListAdapter(adp);
        // Runs after the views are bound, since it writes into walletPoints and walletCash.
        updateWallet();
        Typeface f = FontCache.getTypeface("fonts/Roboto-Thin.ttf", getActivity());
        walletPoints.setTypeface(f);
        walletCash.setTypeface(f);
        collectedPoints.setTypeface(f);
        collectedCash.setTypeface(f);
        collectedCash.setText("");
        collectedPoints.setText("");
        Button checkOutButton = (Button) getActivity().findViewById(R.id.checkOutStart);
        checkOutButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View button) {
                // Without a payment contact, the user is first offered the contact dialog, and a
                // successful save then opens checkout.
                if (GlobalState.user == null || GlobalState.user.getPaymentContact() == null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(getString(R.string.farg_profile_payment_contact_message))
                            .setTitle(getString(R.string.farg_profile_payment_contact_message_dialog_continue));
                    // Add the buttons
                    builder.setPositiveButton(getResources().getString(R.string.frag_profile_dialog_proceed), new ReloadOnClickListener(ProfileFragment.this));
                    builder.setNegativeButton(getResources().getString(R.string.frag_profile_dialog_cancel), new DismissReloadListener(ProfileFragment.this));
                    AlertDialog dialog = builder.create();
                    dialog.getWindow().setSoftInputMode(SOFT_INPUT_STATE_HIDDEN);

                    dialog.show();
                } else if (cashAmount > 0) {
                    startCheckOut();
                } else {
                    Toast t = Toast.makeText(getActivity(), "You need to do some jobs to fill your cash wallet.", Toast.LENGTH_LONG);
                    t.setGravity(Gravity.BOTTOM, t.getXOffset() / 2, t.getYOffset() / 2);
                    t.show();
                }
            }
        });
    }

    /**
     * Writes the user's name and every fund into the wallet views. POINTS (compared
     * case-insensitively) are shown in integer format, any other currency in currency format, and
     * if several cash funds exist the last one wins. Logged out, nothing changes.
     */
    protected final void updateWallet() {
        if (GlobalState.user != null && GlobalState.user.isLoggedIn()) {
            TextView tv = (TextView) getActivity().findViewById(R.id.me);
            tv.setText(GlobalState.user.getName());
            List<Fund> wallet = GlobalState.user.getWallet();
            for (Fund f : wallet) {

                if (f.getCurrency().equalsIgnoreCase("POINTS")) {
                    pointsAmount = f.getAmount();
                    walletPoints.setText(DefaultValues.getIntegerFormat().format(pointsAmount));
                } else {
                    cashAmount = f.getAmount();
                    walletCash.setText(DefaultValues.getCurrencyFormat().format(cashAmount));
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                AgentLogger.logEvent("CHECK_OUT_FFRAGMENTS_RETRUN");
                TransferRequest transferRequest = new TransferRequest();
                ExternalAccount ea = new ExternalAccount();
                // A missing METHOD defaults to 1 (PayPal email), 2 means bank account, and any
                // other value leaves the account without a type or details.
                switch (data.getIntExtra("METHOD", 1)) {
                    case 1:
                        ea.identifier = data.getStringExtra("EMAIL");
                        ea.type = ExternalAccountType.PAYPAL_EMAIL;
                        break;

                    case 2:
                        String name = data.getStringExtra("NAME");
                        String iban = data.getStringExtra("IBAN");
                        String bik = data.getStringExtra("BIC");
                        ea.bankAccount = new BankAccount(name, iban, bik);
                        ea.type = ExternalAccountType.BANK_ACCOUNT;
                        break;

                    default:
                        break;
                }
                transferRequest.externalAccount = ea;
                // A missing AMOUNT defaults to 0; the currency is always EUR here.
                transferRequest.amount = data.getFloatExtra("AMOUNT", 0);
                transferRequest.currency = Currency.EUR;
                transferRequest.reference = data.getStringExtra("NOTE");
                // Transfers below 5 are dropped without a message: 4.99 or a missing amount of 0
                // returns here, while 5 goes ahead.
                if (transferRequest.amount < 5) { return; }
                TransferTask transferTask = new TransferTask(ProfileFragment.this);
                transferTask.execute(transferRequest);
                Toast.makeText(getActivity(), getString(R.string.activity_checkout_transaction_initiated), Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * Keeps the parent for later dialog inflation; the layout is not attached, as a fragment's
     * view must not be.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.container = container;
        return inflater.inflate(R.layout.fragment_profile, container, false);

    }

    @SuppressLint("InflateParams")
    @Override
    public void onListItemClick(final ListView listV, final View view, final int position, final long id) {
        // Cases are list positions from the row array, not ProfileRow kinds.
        switch (position) {
            case 5:
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                LayoutInflater inflater = getActivity().getLayoutInflater();
                final View dialogView = inflater.inflate(R.layout.dialog_edit_bank_account, null);
                builder.setTitle("Edit Bank Account Details");
                final EditText nameField = (EditText) dialogView.findViewById(R.id.bank_account_name);
                // Each bank field is prefilled only when the stored account and that value are
                // present.
                if (GlobalState.user.getBankAccount() != null && GlobalState.user.getBankAccount().getName() != null)
                    nameField.setText(GlobalState.user.getBankAccount().getName());
                final EditText ibanField = (EditText) dialogView.findViewById(R.id.bank_account_iban);
                if (GlobalState.user.getBankAccount() != null && GlobalState.user.getBankAccount().getIban() != null)
                    ibanField.setText(GlobalState.user.getBankAccount().getIban());
                final EditText bicField = (EditText) dialogView.findViewById(R.id.bank_account_bic);
                if (GlobalState.user.getBankAccount() != null && GlobalState.user.getBankAccount().getBic() != null)
                    bicField.setText(GlobalState.user.getBankAccount().getBic());
                builder.setView(dialogView)
                        .setPositiveButton(getResources().getString(R.string.frag_profile_dialog_save), new BankAccountChangeListener(nameField, ibanField, bicField))
                        .setNegativeButton(getResources().getString(R.string.frag_profile_dialog_cancel), new DismissBankAccountDialogListener());

                builder.create().show();
                break;
            case 0:
                builder = new AlertDialog.Builder(getActivity());
                inflater = getActivity().getLayoutInflater();
                final View dialogView1 = inflater.inflate(R.layout.dialog_edit_nickname, null);
                builder.setTitle("Edit Nickname");
                final EditText et_dialog_nick = (EditText) dialogView1.findViewById(R.id.dialog_edit_field);
                // Prefilled from the adapter, so it shows what the row currently displays.
                et_dialog_nick.setText(adp.getValue(0));
                builder.setView(dialogView1)
                        .setPositiveButton(getResources().getString(R.string.frag_profile_dialog_save), new NickChangeListener(et_dialog_nick))
                        .setNegativeButton(getResources().getString(R.string.frag_profile_dialog_cancel), new DismissNickDialogListener());

                builder.create().show();
                break;
            case 2:
                builder = new AlertDialog.Builder(getActivity());
                inflater = getActivity().getLayoutInflater();
                final View dialogView2 = inflater.inflate(R.layout.dialog_edit_payment_email, null);
                builder.setTitle("Edit Payment Email");
                final EditText et_dialog_email = (EditText) dialogView2.findViewById(R.id.dialog_edit_field);
                et_dialog_email.setText(adp.getValue(2));
                builder.setView(dialogView2)
                        .setPositiveButton(getResources().getString(R.string.frag_profile_dialog_save), new EmailChangeListener(et_dialog_email))
                        .setNegativeButton(getResources().getString(R.string.frag_profile_dialog_cancel), new DismissEmailDialogListener());

                builder.create().show();
                break;
            case 1:
                builder = new AlertDialog.Builder(getActivity());
                inflater = getActivity().getLayoutInflater();
                // Inflated against container, unlike the other edit dialogs, which use a null
                // parent.
                final View dialogView3 = inflater.inflate(R.layout.dialog_change_password, container, false);
                builder.setTitle(getString(R.string.farg_profile_change_pass_title));

                final AlertDialog alertDialog = builder.setView(dialogView3)
                        .setPositiveButton(getResources().getString(R.string.frag_profile_dialog_ok), new NoOpListener())
                        .setNegativeButton(getResources().getString(R.string.frag_profile_dialog_cancel), new DismissPasswordListener()).create();
                alertDialog.getWindow().setSoftInputMode(SOFT_INPUT_STATE_HIDDEN);
                // The dialog must be shown before getButton returns the button; the handler is
                // then replaced so invalid input does not close the dialog.
                alertDialog.show();
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
                        new PasswordChangeListener(dialogView3, alertDialog));

                break;
            case 4:
                builder = new AlertDialog.Builder(getActivity());
                inflater = getActivity().getLayoutInflater();
                final View dialogView4 = inflater.inflate(R.layout.dialog_delete_account, container, false);
                builder.setTitle(getResources().getString(R.string.frag_profile_dialog_delete_account_action));
                // The reason is optional; its text is read only when the delete button is pressed.
                final EditText reason = (EditText) dialogView4.findViewById(R.id.dialog_delete_account_reason);

                builder.setView(dialogView4)
                        .setPositiveButton(getResources().getString(R.string.frag_profile_dialog_delete_account_action), new DeleteAccountListener(reason))
                        .setNegativeButton(getResources().getString(R.string.frag_profile_dialog_cancel), new DismissOnlyListener());

                builder.create().show();
                break;

            case 3:
                // false: saving the contact from the profile list does not go on to checkout.
                showPaymentContactDialog(false);
                break;
            default:
                break;
        }

    }

    /**
     * Starts true and is false only between onResume and onPause; the tasks skip adapter and
     * header updates while it is true.
     */
    boolean paused = true;

    @Override
    public void onPause() {
        super.onPause();
        // The helper is closed while paused and GuiStore is reopened in onResume, so database
        // access belongs between those two calls.
        database.dbHelper.close();
        paused = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        database.open();
        paused = false;
    }

}
