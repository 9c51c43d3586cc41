package de.talletec.qu.crowdmaqa.android.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;

import de.talletec.qu.agent.AgentLogger;
import de.talletec.qu.crowdmaqa.android.R;
import de.talletec.qu.crowdmaqa.android.profile.TaskFragment;

/**
 * Hosts the TaskFragment of a job. Started for a result with the extras "jobId" (long),
 * "jobProvider" and optionally "NOTIFICATION_ID", which the fragment reads; the fragment finishes it.
 */
public class TaskActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_task);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}

		// the fragment retains itself over configuration changes
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(R.id.taskContainer, new TaskFragment()).commit();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// items are handled by TaskFragment.onOptionsItemSelected
		getMenuInflater().inflate(R.menu.task_actions, menu);
		return super.onCreateOptionsMenu(menu);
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
