package de.talletec.qu.crowdmaqa.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import de.talletec.qu.agent.AgentLogger;
import de.talletec.qu.crowdmaqa.android.R;
import de.talletec.qu.crowdmaqa.android.model.BankAccount;
import de.talletec.qu.crowdmaqa.android.profile.CheckOutFormFragment;
import de.talletec.qu.crowdmaqa.android.profile.CheckOutProviderFragment;
import de.talletec.qu.crowdmaqa.android.profile.CheckOutReviewFragment;
import de.talletec.qu.crowdmaqa.android.util.CheckOutListener;

/**
 * Payout flow: provider, form and review fragments one after the other in one container.
 * The confirmed payout goes back to ProfileFragment as the activity result.
 */
public class CheckOutActivity extends AppCompatActivity implements CheckOutListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_check_out);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}

		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(R.id.checkOutContainer, new CheckOutProviderFragment()).commit();
		}
	}

	@Override
	public void onProviderSelected(int paymentMethod) {
		CheckOutFormFragment formFragment = new CheckOutFormFragment();
		formFragment.paymentMethod = paymentMethod;
		showStep(formFragment);
	}

	@Override
	public void onCheckOutFormSubmitted(String email, BankAccount bankAccount, float amount, String note, int paymentMethod) {
		CheckOutReviewFragment reviewFragment = new CheckOutReviewFragment();
		reviewFragment.email = email;
		reviewFragment.bankAccount = bankAccount;
		reviewFragment.amount = amount;
		reviewFragment.note = note;
		reviewFragment.paymentMethod = paymentMethod;
		showStep(reviewFragment);
	}

	@Override
	public void onCheckOutConfirmed(String email, BankAccount bankAccount, float amount, String note, int paymentMethod) {
		Intent data = new Intent();
		data.putExtra("METHOD", paymentMethod);
		data.putExtra("EMAIL", email);
		if (bankAccount != null) {
			data.putExtra("NAME", bankAccount.getName());
			data.putExtra("IBAN", bankAccount.getIban());
			data.putExtra("BIC", bankAccount.getBic());
		}
		data.putExtra("AMOUNT", amount);
		data.putExtra("NOTE", note);
		setResult(RESULT_OK, data);
		finish();
	}

	private void showStep(Fragment fragment) {
		getSupportFragmentManager().beginTransaction().replace(R.id.checkOutContainer, fragment).addToBackStack(null).commit();
	}

	@Override
	protected void onStart() {
		super.onStart();
		AgentLogger.onActivityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		AgentLogger.onActivityStop(this);
	}
}
