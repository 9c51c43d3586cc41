package de.talletec.qu.crowdmaqa.android.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.VideoView;

import de.talletec.qu.agent.AgentLogger;
import de.talletec.qu.crowdmaqa.android.R;
import de.talletec.qu.crowdmaqa.android.model.util.OrientationLockType;

/**
 * Plays a question's video full screen. Extras: "videoUri", "seekTo", "start", "disableControls" and
 * "lockOrientation" (an OrientationLockType name). Returns RESULT_OK with "videoCompleted".
 */
public class VideoViewActivity extends AppCompatActivity {
	public VideoView videoView;
	String lockOrientation;

	@Override
	public void onBackPressed() {
		finishWithResult(false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.activity_video_view);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}

		Intent intent = getIntent();
		lockOrientation = intent.getStringExtra("lockOrientation");
		if (OrientationLockType.LANDSCAPE.name().equals(lockOrientation)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		} else if (OrientationLockType.PORTRAIT.name().equals(lockOrientation)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}

		videoView = (VideoView) findViewById(R.id.fullscreenVideoView);
		if (!intent.getBooleanExtra("disableControls", false)) {
			videoView.setMediaController(new MediaController(this));
		}
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				// OPTIMAL: the orientation that fits the video
				if (OrientationLockType.OPTIMAL.name().equals(lockOrientation)) {
					setRequestedOrientation(mp.getVideoWidth() >= mp.getVideoHeight()
							? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
							: ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
				}
			}
		});
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				finishWithResult(true);
			}
		});
		videoView.setVideoURI(Uri.parse(intent.getStringExtra("videoUri")));
		if (intent.getIntExtra("seekTo", 0) > 0) {
			videoView.seekTo(intent.getIntExtra("seekTo", 0));
		}
		if (intent.getBooleanExtra("start", false)) {
			videoView.start();
		}
	}

	void finishWithResult(boolean videoCompleted) {
		Intent data = new Intent();
		data.putExtra("videoCompleted", videoCompleted);
		setResult(RESULT_OK, data);
		finish();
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
