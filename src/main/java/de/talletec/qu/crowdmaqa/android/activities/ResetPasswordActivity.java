/*
 * Drives a password-reset screen: the user enters an email address, and a click checks it and
 * then, on a background thread, asks ApiClient to send a reset for it. Results are posted back
 * through the handler to update the views. The resetDone field switches the single button between
 * requesting a reset and returning to LoginActivity. Back navigation also leads to LoginActivity,
 * and start and stop are reported to AgentLogger.
 */
package de.talletec.qu.crowdmaqa.android.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import de.talletec.qu.agent.AgentLogger;
import de.talletec.qu.crowdmaqa.android.R;
import de.talletec.qu.crowdmaqa.android.network.ApiClient;
import de.talletec.qu.crowdmaqa.android.network.ApiException;
import de.talletec.qu.crowdmaqa.android.util.FontCache;

/**
 * An activity class fot Views for Password reset.
 * Uses the API Client to connect to server.
 */
public class ResetPasswordActivity extends AppCompatActivity implements View.OnClickListener {
	ProgressDialog progressDialog;
	public EditText emailField;
	public TextView successMessage;
	public TextView failMessage;
	public Button resetButton;
	/**
	 * Set only after a 2xx reply to the reset request; the button text then becomes OK, and the
	 * next click opens LoginActivity instead of sending again.
	 */
	boolean resetDone = false;
	/**
	 * Created while the activity is constructed, so it posts to that thread's looper; the worker
	 * thread makes every view change through it.
	 */
	public Handler handler = new Handler();

	@Override
	public void onBackPressed() {
		// After the default back handling, LoginActivity is started explicitly.
		super.onBackPressed();

		// To Login-Screen
		startActivity(new Intent(this, LoginActivity.class));
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Typeface tff = FontCache.getTypeface("fonts/Roboto-Light.ttf", this);

		setContentView(R.layout.activity_reset_pass);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

		if (toolbar != null) {
			setSupportActionBar(toolbar);
			getSupportActionBar().setHomeButtonEnabled(true);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		emailField = (EditText) findViewById(R.id.email);
		emailField.setEnabled(true);
		emailField.setTypeface(tff);

		successMessage = (TextView) findViewById(R.id.messageSuccess);
		successMessage.setTypeface(tff);
		successMessage.setVisibility(View.GONE);

		failMessage = (TextView) findViewById(R.id.messageFail);
		failMessage.setTypeface(tff);
		failMessage.setVisibility(View.GONE);

		// Cleared on each creation so a recreated screen starts again in request mode.
		resetDone = false;

		TextView tf = (TextView) findViewById(R.id.tv1);
		tf.setTypeface(tff);

		resetButton = (Button) findViewById(R.id.bt_reset_password);
		resetButton.setTypeface(tff);
		resetButton.setText(getString(R.string.resetpass_resetpass_button));
		resetButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_reset_password: {
			if (resetDone) {
				startActivity(new Intent(this, LoginActivity.class));
			} else {
				final String email = emailField.getText().toString();
				// Only text matching the platform email pattern triggers a request; otherwise the
				// toast below is shown and nothing is sent.
				if (email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
					Thread thread = new Thread(new Runnable() {
						public void run() {
							Looper.prepare();
							int status;
							// Posted before the request; because the handler runs posts in order,
							// the dialog exists before either dismiss post below runs.
							handler.post(new Runnable() {
								@Override
								public void run() {
									progressDialog = ProgressDialog.show(ResetPasswordActivity.this, getResources().getString(R.string.resetpass_progressmessage_title), getResources().getString(R.string.resetpass_progressmessage_message));
								}
							});
							try {
								status = ApiClient.requestPasswordReset(email);
							} catch (ApiException e) {
								// Zero makes the check below fail (0 / 100 is 0), so after the
								// error alert the fail message is shown as well.
								status = 0;

								handler.post(new Runnable() {
									@Override
									public void run() {
										new AlertDialog.Builder(ResetPasswordActivity.this).setTitle(getResources().getString(R.string.resetpass_server_error_title)).setMessage(R.string.resetpass_server_error_message).setPositiveButton(android.R.string.ok, null).show();
									}
								});
							}
							// Integer division accepts any 2xx status: 200 and 204 both give 2,
							// while 404 gives 4 and takes the fail branch.
							if (status / 100 == 2) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										progressDialog.dismiss();
										// Locking the field keeps the shown success tied to the
										// address that was sent.
										emailField.setEnabled(false);
										resetDone = true;
										resetButton.setText(getString(android.R.string.ok));
										successMessage.setVisibility(View.VISIBLE);
										failMessage.setVisibility(View.GONE);
									}
								});
							} else {
								handler.post(new Runnable() {
									@Override
									public void run() {
										progressDialog.dismiss();
										successMessage.setVisibility(View.GONE);
										failMessage.setVisibility(View.VISIBLE);
									}
								});
							}
						}
					});
					thread.start();
				} else {

					Toast invalidEmailToast = Toast.makeText(this, getResources().getString(R.string.signup_invalid_email_message), Toast.LENGTH_SHORT);
					invalidEmailToast.setGravity(Gravity.BOTTOM, invalidEmailToast.getXOffset() / 2, invalidEmailToast.getYOffset() / 2); // Make the toast display at the bottom.
					invalidEmailToast.show();
				}
			}
		}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Paired with onActivityStop so AgentLogger sees each visible period of this screen.
		AgentLogger.onActivityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		AgentLogger.onActivityStop(this);
	}
}
