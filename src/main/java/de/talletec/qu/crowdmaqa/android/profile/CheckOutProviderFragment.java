/*
 * Lets the user pick a payout provider from a radio group and reports the choice to the hosting
 * activity through onProviderSelected. onAttach stores the activity as the listener.
 * onActivityCreated logs the show event, finds the radio group and wires the next button, whose
 * handler maps the checked radio button to a method code.
 */
package de.talletec.qu.crowdmaqa.android.profile;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioGroup;

import de.talletec.qu.agent.AgentLogger;
import de.talletec.qu.crowdmaqa.android.R;
import de.talletec.qu.crowdmaqa.android.util.CheckOutListener;

public final class CheckOutProviderFragment extends Fragment {
    CheckOutListener callback;
    RadioGroup providerGroup;

    public final void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        AgentLogger.logEvent("CHECK_OUT_PROVIDER_SHOW");
        this.providerGroup = (RadioGroup) getActivity().findViewById(R.id.radioProvider);
        ((Button) getActivity().findViewById(R.id.checkOutProciderSelectted)).setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                // 1 = PayPal, 2 = bank transfer
                int paymentMethod = 1;
                AgentLogger.logEvent("CHECK_OUT_PROVIDER_NEXT");
                // Bank transfer is tested first. When no button is checked, the group returns -1,
                // which matches neither id, so the default of 1 is sent.
                if (R.id.radioButtonBT == CheckOutProviderFragment.this.providerGroup.getCheckedRadioButtonId()) {
                    paymentMethod = 2;
                } else if (R.id.radioButtonPP == CheckOutProviderFragment.this.providerGroup.getCheckedRadioButtonId()) {
                    paymentMethod = 1;
                }
                CheckOutProviderFragment.this.callback.onProviderSelected(paymentMethod);
            }
        });
    }

    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host activity does not implement CheckOutListener.
        this.callback = (CheckOutListener) activity;
    }

    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        return layoutInflater.inflate(R.layout.fragment_checkout_provider, null);
    }
}
