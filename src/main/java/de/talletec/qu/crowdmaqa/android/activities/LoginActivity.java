package de.talletec.qu.crowdmaqa.android.activities;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import de.talletec.qu.agent.AgentLogger;
import de.talletec.qu.crowdmaqa.android.R;
import de.talletec.qu.crowdmaqa.android.model.OAuthTokenResponse;
import de.talletec.qu.crowdmaqa.android.model.Profile;
import de.talletec.qu.crowdmaqa.android.model.util.Channel;
import de.talletec.qu.crowdmaqa.android.network.ApiClient;
import de.talletec.qu.crowdmaqa.android.network.ApiException;
import de.talletec.qu.crowdmaqa.android.signin.ThirdPartySignIn;
import de.talletec.qu.crowdmaqa.android.tasks.LoginTask;
import de.talletec.qu.crowdmaqa.android.util.AuthTokens;
import de.talletec.qu.crowdmaqa.android.util.FontCache;

/**
 * An activity class for signing in (e-mail and password, Facebook, Google) and signing up.
 * Uses the LoginTask and the API Client to connect to server.
 */
public class LoginActivity extends AppCompatActivity implements LoginListener, View.OnClickListener {
	public EditText emailField;
	public EditText passwordField;
	public EditText signupNameField;
	public EditText signupEmailField;
	public EditText signupPasswordField;
	public Spinner channelSpinner;
	public TextView failMessage;
	public Handler handler = new Handler();

	@Override
	public void onBackPressed() {
		super.onBackPressed();

		// To the job list
		startActivity(new Intent(this, MainListActivity.class));
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Typeface tff = FontCache.getTypeface("fonts/Roboto-Light.ttf", this);

		setContentView(R.layout.activity_login);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}

		emailField = (EditText) findViewById(R.id.login_email);
		emailField.setTypeface(tff);
		passwordField = (EditText) findViewById(R.id.login_password);
		passwordField.setTypeface(tff);

		signupNameField = (EditText) findViewById(R.id.signup_name);
		signupNameField.setTypeface(tff);
		signupEmailField = (EditText) findViewById(R.id.signup_email);
		signupEmailField.setTypeface(tff);
		signupPasswordField = (EditText) findViewById(R.id.signup_password);
		signupPasswordField.setTypeface(tff);

		channelSpinner = (Spinner) findViewById(R.id.signup_channel);
		ArrayAdapter<Channel> channelAdapter = new ArrayAdapter<Channel>(this, android.R.layout.simple_spinner_item, Channel.values());
		channelAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		channelSpinner.setAdapter(channelAdapter);

		failMessage = (TextView) findViewById(R.id.login_message);
		failMessage.setTypeface(tff);
		failMessage.setVisibility(View.GONE);

		for (int id : new int[] { R.id.bt_login, R.id.bt_login_facebook, R.id.bt_login_google, R.id.bt_forgot_password, R.id.bt_signup }) {
			Button button = (Button) findViewById(id);
			button.setTypeface(tff);
			button.setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_login: {
			final String email = emailField.getText().toString();
			if (Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
				failMessage.setVisibility(View.GONE);
				new LoginTask(this, LoginTask.LoginMode.password).execute(email, passwordField.getText().toString());
			} else {
				showInvalidEmailToast();
			}
		}
			break;
		case R.id.bt_login_facebook: {
			final String token = ThirdPartySignIn.signInWithFacebook();
			if (token != null) {
				failMessage.setVisibility(View.GONE);
				new LoginTask(this, LoginTask.LoginMode.facebook).execute(token);
			}
		}
			break;
		case R.id.bt_login_google: {
			final String token = ThirdPartySignIn.signInWithGoogle();
			if (token != null) {
				failMessage.setVisibility(View.GONE);
				new LoginTask(this, LoginTask.LoginMode.google).execute(token);
			}
		}
			break;
		case R.id.bt_forgot_password:
			startActivity(new Intent(this, ResetPasswordActivity.class));
			finish();
			break;
		case R.id.bt_signup: {
			final String name = signupNameField.getText().toString();
			final String email = signupEmailField.getText().toString();
			final String password = signupPasswordField.getText().toString();
			final Channel selected = (Channel) channelSpinner.getSelectedItem();
			if (Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
				failMessage.setVisibility(View.GONE);
				Thread thread = new Thread(new Runnable() {
					public void run() {
						Profile profile;
						try {
							profile = ApiClient.registerUser(name, email, password, selected == Channel.SELECT ? null : selected);
						} catch (ApiException e) {
							profile = null;
						}
						final boolean registered = profile != null;
						handler.post(new Runnable() {
							@Override
							public void run() {
								if (registered) {
									// sign in with the new account
									new LoginTask(LoginActivity.this, LoginTask.LoginMode.password).execute(email, password);
								} else {
									failMessage.setText(R.string.login_signup_failed_message);
									failMessage.setVisibility(View.VISIBLE);
								}
							}
						});
					}
				});
				thread.start();
			} else {
				showInvalidEmailToast();
			}
		}
			break;
		default:
			break;
		}
	}

	@Override
	public void onLoginResult(OAuthTokenResponse result, int errorCode) {
		if (result != null && result.getAccess_token() != null) {
			AuthTokens.setCredentials(this, result);
			// MainListActivity loads the profile with the new token
			startActivity(new Intent(this, MainListActivity.class));
			finish();
		} else {
			failMessage.setText(R.string.login_failed_message);
			failMessage.setVisibility(View.VISIBLE);
		}
	}

	private void showInvalidEmailToast() {
		Toast invalidEmailToast = Toast.makeText(this, getResources().getString(R.string.signup_invalid_email_message), Toast.LENGTH_SHORT);
		invalidEmailToast.setGravity(Gravity.BOTTOM, invalidEmailToast.getXOffset() / 2, invalidEmailToast.getYOffset() / 2);
		invalidEmailToast.show();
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
