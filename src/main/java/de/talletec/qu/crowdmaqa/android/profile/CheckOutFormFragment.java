/*
 * Collects and validates the payout amount and note for a checkout, then hands them to the hosting
 * activity. onAttach binds the activity as a CheckOutListener. onActivityCreated fills the
 * recipient field according to paymentMethod, prefills the amount with the balance of the first
 * non-POINTS wallet fund (which also becomes maxAmount), and wires the submit button. The click
 * handler parses the amount, then checks it against maxAmount, the bank-account requirement and
 * the 5 to 1000 range in that order, reporting the first failure through showError; on success it
 * calls onCheckOutFormSubmitted. paymentMethod is public and must be set before the activity is
 * created.
 */
package de.talletec.qu.crowdmaqa.android.profile;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatSpinner;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import de.talletec.qu.agent.AgentLogger;
import de.talletec.qu.crowdmaqa.android.GlobalState;
import de.talletec.qu.crowdmaqa.android.R;
import de.talletec.qu.crowdmaqa.android.model.Fund;
import de.talletec.qu.crowdmaqa.android.util.CheckOutListener;
import de.talletec.qu.crowdmaqa.android.util.DefaultValues;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

public final class CheckOutFormFragment extends Fragment {
    /**
     * Set in onAttach and read only when a valid amount is submitted.
     */
    CheckOutListener callback;
    /**
     * Balance of the first non-POINTS fund; it stays 0 when the wallet holds no such fund, and
     * then any positive amount fails with error 1.
     */
    float maxAmount = 0.0f;
    /**
     * Default-locale format used both to show the prefilled balance and to parse the typed amount,
     * so both use the same separators.
     */
    NumberFormat numberFormat = NumberFormat.getInstance();
    /**
     * 0 and 1 show the payment email as recipient and 2 means bank transfer; it must be assigned
     * before onActivityCreated runs.
     */
    public int paymentMethod;

    /**
     * Shows a long toast for an error code: 0 for outside the range (citing 5 as the minimum), 1
     * for above the balance, 3 for unparsable input, 4 for a missing bank account; any other code
     * keeps the initial text.
     */
    public final void showError(int error) {
        String message = "message";
        switch (error) {
            case 0:
                message = String.format(getResources().getString(R.string.checkout_error_checkout_range), new Object[] { DefaultValues.getCurrencyFormat().format(5.0)});
                break;
            case 1:
                message = String.format(getResources().getString(R.string.checkout_error_checkout_max), new Object[] { DefaultValues.getCurrencyFormat().format(this.maxAmount)});
                break;
            case 3:
                message = "Invalid input number." + "Correct format is " + DefaultValues.getCurrencyFormat().format(3L);
                break;
            case 4:
                message = "No bank account info found. Please set it from the profile screen.";
                break;
            default:
                break;
        }
        Toast toast = Toast.makeText(getActivity(), message, Toast.LENGTH_LONG);
        // Moves the toast to the bottom and halves its default offsets.
        toast.setGravity(Gravity.BOTTOM, toast.getXOffset() / 2, toast.getYOffset() / 2);
        toast.show();
    }

    public final void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        final EditText emailView = (EditText) getActivity().findViewById(R.id.editTextEmail);
        // For bank transfer the field shows the account holder, or a prompt when no account is
        // stored; an unknown method leaves the field as inflated.
        switch (paymentMethod) {
            case 0:
                emailView.setText(GlobalState.user.getPaymentEmail());
                break;
            case 1:
                emailView.setText(GlobalState.user.getPaymentEmail());
                break;
            case 2:
                if (GlobalState.user.getBankAccount() == null) {
                    emailView.setText("Please set your bank account details");
                    break;
                } else {
                    emailView.setText("Bank Account of " + GlobalState.user.getBankAccount().getName());
                    break;
                }
           default:
                break;
        }
        final EditText amountView = (EditText) getActivity().findViewById(R.id.editTextAmount);
        // Two decimals, so a balance of 20 appears as 20.00 in an English locale.
        this.numberFormat.setMinimumFractionDigits(2);
        Iterator it = GlobalState.user.getWallet().iterator();
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            final Fund fund = (Fund) it.next();
            // POINTS funds are not paid out; the first other currency, compared ignoring case,
            // sets the limit and the prefilled text, and the loop then stops.
            if (!fund.getCurrency().equalsIgnoreCase("POINTS")) {
                this.maxAmount = fund.getAmount();
                amountView.setText(this.numberFormat.format(this.maxAmount));
                break;
            }
        }
        final EditText noteView = (EditText) getActivity().findViewById(R.id.editTextNote);
        AppCompatSpinner spinner = (AppCompatSpinner) getActivity().findViewById(R.id.dialog_currency);
        ArrayAdapter currencyAdapter = ArrayAdapter.createFromResource(getActivity(), R.array.currency_array, android.R.layout.simple_spinner_item);
        currencyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(currencyAdapter);
        ((Button) getActivity().findViewById(R.id.checkOutReview)).setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                float amount;
                Map params = new HashMap();
                // The raw text is logged before parsing, so rejected input is recorded too.
                params.put("CHK_O_AMOUNT", amountView.getText().toString());
                params.put("CHK_O_NOTE", noteView.getText().toString());
                AgentLogger.logEventWithParams("CHECK_OUT_FORM_EVALUATION", params);
                try {
                    // The default locale is tried first; any exception falls back to an
                    // English-locale parse, and error 3 ends the click only if that also fails.
                    // NumberFormat.parse reads a leading number, so "12abc" gives 12.
                    amount = CheckOutFormFragment.this.numberFormat.parse(amountView.getText().toString()).floatValue();
                } catch (Exception e) {
                    try {
                        amount = NumberFormat.getInstance(Locale.ENGLISH).parse(amountView.getText().toString()).floatValue();
                    } catch (ParseException e2) {
                        CheckOutFormFragment.this.showError(3);
                        return;
                    }
                }
                // Order matters: with a balance of 50, an input of 1200 reports error 1 even
                // though it is also outside the range, while an input of 3 passes here and then
                // fails the range with error 0.
                if (amount > CheckOutFormFragment.this.maxAmount) {
                    CheckOutFormFragment.this.showError(1);
                } else if (CheckOutFormFragment.this.paymentMethod == 2 && GlobalState.user.getBankAccount() == null) {
                    CheckOutFormFragment.this.showError(4);
                } else if (amount < 5.0f || amount > 1000.0f) {
                    CheckOutFormFragment.this.showError(0);
                } else {
                    Map nextParams = new HashMap();
                    // Logs the parsed value, for example "12.5", rather than the typed text.
                    nextParams.put("CHK_O_AMOUNT", Float.toString(amount));
                    nextParams.put("CHK_O_NOTE", noteView.getText().toString());
                    AgentLogger.logEventWithParams("CHECK_OUT_FORM_NEXT", nextParams);
                    // Passes both the payment email and the bank account, whichever method was
                    // chosen, together with the method code itself.
                    CheckOutFormFragment.this.callback.onCheckOutFormSubmitted(GlobalState.user.getPaymentEmail(), GlobalState.user.getBankAccount(), amount, noteView.getText().toString(), CheckOutFormFragment.this.paymentMethod);
                }
            }
        });
    }

    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        AgentLogger.logEvent("CHECK_OUT_FORM_SHOW");
        // Throws ClassCastException if the host activity does not implement CheckOutListener.
        this.callback = (CheckOutListener) activity;
    }

    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        return layoutInflater.inflate(R.layout.fragment_checkout_form, null);
    }
}
