/*
 * Shows a maintenance notice with two info texts and two buttons, all set in a light Roboto font
 * taken from FontCache. The status button hands a status web page to an external viewer and closes
 * this screen, while the exit button and the back key simply close it. onStart and onStop report
 * the screen's visible period to AgentLogger.
 */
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
import de.talletec.qu.crowdmaqa.android.util.FontCache;

public class MaintenanceActivity extends AppCompatActivity {

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		this.finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Typeface light = FontCache.getTypeface("fonts/Roboto-Light.ttf", this);
		
		setContentView(R.layout.activity_maintenance);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		// The toolbar is optional in the layout; when present it becomes the action bar with home
		// and up navigation turned off, so the buttons and back key are the only ways out.
		if (toolbar != null) {
			setSupportActionBar(toolbar);
			getSupportActionBar().setHomeButtonEnabled(false);
			getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		} 
		// These lookups are not null-checked, so the layout must contain both info views and both
		// buttons.
		TextView tv = (TextView) findViewById(R.id.textViewInfo1);
		tv.setTypeface(light);
		tv = (TextView) findViewById(R.id.textViewInfo2);
		tv.setTypeface(light);
		
		final Button systemStatusButton = (Button) findViewById(R.id.buttonSystemStatus);
		systemStatusButton.setTypeface(light);
		systemStatusButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// ACTION_VIEW with an https Uri lets the system pick an app that handles web
				// links.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://status.taskapp.example/?pk_campaign=Android-App&pk_kwd=Maintenance"));
				MaintenanceActivity.this.startActivity(intent);
				// Finishing right after launching means returning from the viewer does not show
				// this screen again.
				MaintenanceActivity.this.finish();
			}
		});
		
		final Button exitButton = (Button) findViewById(R.id.buttonExit);
		exitButton.setTypeface(light);
		exitButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				MaintenanceActivity.this.finish();				
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Paired with the onStop call so each start reported to AgentLogger has a matching stop.
		AgentLogger.onActivityStart(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		AgentLogger.onActivityStop(this);
	}
}
