/*
 * Shows a job provider information screen that fades in when opened and fades out when its close
 * button is pressed, and tells AgentLogger when the activity starts and stops.
 */
package de.talletec.qu.crowdmaqa.android.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;

import de.talletec.qu.agent.AgentLogger;
import de.talletec.qu.crowdmaqa.android.R;

/**
 * Class for showing the job provider information screen.
 *
 */
public class ProviderActivity extends AppCompatActivity {
    private Button closeButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Applies the fast fade-in and fade-out to the transition that opened this screen.
        overridePendingTransition(R.anim.fadeinfast, R.anim.fadeout);
        setContentView(R.layout.activity_job_provider);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        closeButton = (Button) findViewById(R.id.bt_provider_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The overridePendingTransition call right after finish sets the fade used when
                // leaving this screen.
                ProviderActivity.this.finish();
                overridePendingTransition(R.anim.fadein, R.anim.fadeoutfast);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // AgentLogger is told of both start and stop, so each visible period of this screen is
        // paired.
        AgentLogger.onActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        AgentLogger.onActivityStop(this);
    }
}
