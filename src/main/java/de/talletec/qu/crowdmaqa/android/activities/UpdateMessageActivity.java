package de.talletec.qu.crowdmaqa.android.activities;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import de.talletec.qu.agent.AgentLogger;
import de.talletec.qu.crowdmaqa.android.R;
import de.talletec.qu.crowdmaqa.android.util.DefaultValues;
import de.talletec.qu.crowdmaqa.android.util.FontCache;

/**
 * Shown when the server refuses this app version (HTTP 410): leads to the store page.
 */
public class UpdateMessageActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Typeface light = FontCache.getTypeface("fonts/Roboto-Light.ttf", this);

		setContentView(R.layout.activity_update_message);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}
		TextView tv = (TextView) findViewById(R.id.textViewUpdateInfo);
		tv.setTypeface(light);

		final Button updateButton = (Button) findViewById(R.id.buttonUpdate);
		updateButton.setTypeface(light);
		updateButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(DefaultValues.playStoreUrl));
				UpdateMessageActivity.this.startActivity(intent);
				UpdateMessageActivity.this.finish();
			}
		});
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
