/*
 * Shows a read-only summary of a checkout (amount, note, recipient and provider image) and, when
 * the user confirms, sends the same values back through onCheckOutConfirmed. The public fields are
 * the input. They must be assigned before onActivityCreated, which reads them to fill the views;
 * the button reads them again at click time. paymentMethod picks the image and decides whether the
 * recipient line shows the email or the bank account holder.
 */
package de.talletec.qu.crowdmaqa.android.profile;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import de.talletec.qu.agent.AgentLogger;
import de.talletec.qu.crowdmaqa.android.R;
import de.talletec.qu.crowdmaqa.android.model.BankAccount;
import de.talletec.qu.crowdmaqa.android.util.CheckOutListener;
import de.talletec.qu.crowdmaqa.android.util.DefaultValues;

public final class CheckOutReviewFragment extends Fragment {
    public float amount;
    public BankAccount bankAccount;
    CheckOutListener callback;
    public String email;
    public String note;
    public int paymentMethod;

    /**
     * Note and email default to empty strings, amount starts at 0 and bankAccount at null.
     */
    public CheckOutReviewFragment() {
        this.note = "";
        this.email = "";
    }

    public final void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        AgentLogger.logEvent("CHECK_OUT_REVIEW_SHOW");
        ((Button) getActivity().findViewById(R.id.buttonTransaction)).setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                AgentLogger.logEvent("CHECK_OUT_REVIEW_NEXT");
                // The fields are read when the button is clicked, so later assignments are what
                // gets confirmed.
                CheckOutReviewFragment.this.callback.onCheckOutConfirmed(CheckOutReviewFragment.this.email, CheckOutReviewFragment.this.bankAccount, CheckOutReviewFragment.this.amount, CheckOutReviewFragment.this.note, CheckOutReviewFragment.this.paymentMethod);
            }
        });
        TextView toView = (TextView) getActivity().findViewById(R.id.textViewTo);
        TextView amountView = (TextView) getActivity().findViewById(R.id.textViewAmount);
        TextView noteView = (TextView) getActivity().findViewById(R.id.textViewNote);
        ImageView imageView = (ImageView) getActivity().findViewById(R.id.imageViewMethod);
        amountView.setText(DefaultValues.getCurrencyFormat().format(this.amount));
        noteView.setText(this.note);
        // Every case returns and ends the method. Method 2 needs a non-null bankAccount, and an
        // unknown method shows the logo and leaves the recipient line as inflated.
        switch (this.paymentMethod) {
            case 0:
                imageView.setImageResource(R.drawable.cab_hoch_pos_150x91_01);
                toView.setText(this.email);
                return;
            case 1:
                imageView.setImageResource(R.drawable.pp_cc_mark_74x46);
                toView.setText(this.email);
                return;
            case 2:
                imageView.setImageResource(R.drawable.bank_transfer_128x128);
                toView.setText(this.bankAccount.getName());
                return;
            default:
                imageView.setImageResource(R.drawable.logo);
                return;
        }
    }

    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host activity does not implement CheckOutListener.
        this.callback = (CheckOutListener) activity;
    }

    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        return layoutInflater.inflate(R.layout.fragment_checkout_review, null);
    }
}
