package de.talletec.qu.crowdmaqa.android.activities;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import de.talletec.qu.agent.AgentLogger;
import de.talletec.qu.crowdmaqa.android.GlobalState;
import de.talletec.qu.crowdmaqa.android.R;
import de.talletec.qu.crowdmaqa.android.model.OAuthTokenResponse;
import de.talletec.qu.crowdmaqa.android.model.Password;
import de.talletec.qu.crowdmaqa.android.network.ApiClient;
import de.talletec.qu.crowdmaqa.android.util.AuthTokens;
import de.talletec.qu.crowdmaqa.android.util.FontCache;
import de.talletec.qu.crowdmaqa.android.util.exceptions.ResponseException;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * An activity class for changing the password of the signed-in user.
 * Checks the old password by signing in with it, then changes it through the API Client.
 */
public class ChangePassActivity extends AppCompatActivity implements View.OnClickListener {
	public EditText oldPasswordField;
	public EditText newPasswordField;
	public EditText repeatPasswordField;
	public Button changeButton;
	public Handler handler = new Handler();

	@Override
	public void onBackPressed() {
		super.onBackPressed();

		// MainListActivity finished itself when it opened this screen
		startActivity(new Intent(this, MainListActivity.class));
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Typeface tff = FontCache.getTypeface("fonts/Roboto-Light.ttf", this);

		setContentView(R.layout.activity_change_pass);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}

		oldPasswordField = (EditText) findViewById(R.id.change_pass_old);
		oldPasswordField.setTypeface(tff);
		newPasswordField = (EditText) findViewById(R.id.change_pass_new);
		newPasswordField.setTypeface(tff);
		repeatPasswordField = (EditText) findViewById(R.id.change_pass_repeat);
		repeatPasswordField.setTypeface(tff);

		changeButton = (Button) findViewById(R.id.bt_change_pass);
		changeButton.setTypeface(tff);
		changeButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		boolean passValid = true;
		final Password o_password = new Password();
		final Password n_password = new Password();
		Password r_password = new Password();
		StringBuffer sb = new StringBuffer();
		String oldP = oldPasswordField.getText().toString();
		if (oldP.length() == 0) {
			passValid = false;
			sb.append(getString(R.string.farg_profile_change_old_pass_error));
		} else {
			o_password.setPassword(oldP);
		}
		String pass4S = newPasswordField.getText().toString();
		if (pass4S.length() == 0) {
			passValid = false;
			sb.append(getString(R.string.farg_profile_change_pass_error));
		} else if (pass4S.length() < 8) {
			passValid = false;
			sb.append(getString(R.string.farg_profile_change_pass_error_small)).append("\n");
		} else {
			n_password.setPassword(pass4S);
		}
		pass4S = repeatPasswordField.getText().toString();
		if (pass4S.length() == 0) {
			passValid = false;
			sb.append(getString(R.string.farg_profile_change_pass_again_error));
		} else {
			r_password.setPassword(pass4S);
		}
		if (!n_password.match(r_password)) {
			passValid = false;
			sb.append(getString(R.string.farg_profile_change_pass_error_dont_match));
		}
		if (!passValid) {
			showToast(sb.toString());
			return;
		}
		Thread thread = new Thread(new Runnable() {
			public void run() {
				Boolean result = null;
				if (GlobalState.getLoggedInUser() != null) {
					OAuthTokenResponse tokenResponse = null;
					try {
						tokenResponse = ApiClient.requestToken(AuthTokens.clientId, AuthTokens.clientSecret,
								"grant_type=password&username=" + URLEncoder.encode(GlobalState.getLoggedInUser().getEmail(), "UTF-8")
								+ "&password=" + URLEncoder.encode(o_password.getPassword(), "UTF-8") + "&scope=swym");
					} catch (ResponseException | UnsupportedEncodingException e) {
						// no op
					}
					if (tokenResponse == null) {
						// no answer to the sign-in: the password was not checked
						result = Boolean.FALSE;
					} else if (tokenResponse.getAccess_token() != null) {
						result = ApiClient.changePassword(n_password, tokenResponse.getAccess_token()) ? Boolean.TRUE : Boolean.FALSE;
					}
				}
				final Boolean changed = result;
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (changed == null) {
							// the old password did not sign in
							showToast(getString(R.string.change_pass_wrong_old_pass_message));
						} else if (!changed) {
							showToast(getString(R.string.change_pass_failed_message));
						} else {
							showToast(getString(R.string.change_pass_success_message));
							startActivity(new Intent(ChangePassActivity.this, MainListActivity.class));
							finish();
						}
					}
				});
			}
		});
		thread.start();
	}

	private void showToast(String message) {
		Toast t = Toast.makeText(this, message, Toast.LENGTH_LONG);
		t.setGravity(Gravity.BOTTOM, t.getXOffset() / 2, t.getYOffset() / 2);
		t.show();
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
