package de.talletec.qu.crowdmaqa.android.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import de.talletec.qu.agent.AgentLogger;
import de.talletec.qu.crowdmaqa.android.GlobalState;
import de.talletec.qu.crowdmaqa.android.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Shows the page of an external-activity question. Extras (from the question's ActivityParameters):
 * "URL", "USER_AGENT", "USER_ID_PARAMETER" (name of the query parameter that gets the user id),
 * "TASK" (name of the query parameter that gets the current task id) and "TAKE_SREENSHOT"
 * (path of a JPEG of the screen, written when the screen is left). Returns RESULT_OK.
 */
public class WebViewActivity extends AppCompatActivity {
	public WebView webView;

	@Override
	public void onBackPressed() {
		finishWithResult();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_web_view);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}

		Intent intent = getIntent();
		webView = (WebView) findViewById(R.id.webView);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient());
		if (intent.getStringExtra("USER_AGENT") != null) {
			webView.getSettings().setUserAgentString(intent.getStringExtra("USER_AGENT"));
		}

		Uri.Builder url = Uri.parse(intent.getStringExtra("URL")).buildUpon();
		if (intent.getStringExtra("USER_ID_PARAMETER") != null && GlobalState.getLoggedInUser() != null) {
			url.appendQueryParameter(intent.getStringExtra("USER_ID_PARAMETER"), Long.toString(GlobalState.getLoggedInUser().getId()));
		}
		if (intent.getStringExtra("TASK") != null) {
			url.appendQueryParameter(intent.getStringExtra("TASK"), Long.toString(GlobalState.currentTaskId));
		}
		webView.loadUrl(url.build().toString());

		Button doneButton = (Button) findViewById(R.id.bt_web_done);
		doneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finishWithResult();
			}
		});
	}

	void finishWithResult() {
		String screenshotPath = getIntent().getStringExtra("TAKE_SREENSHOT");
		if (screenshotPath != null) {
			// the screen as shown: the page with the toolbar and the done button
			View screen = findViewById(android.R.id.content);
			Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
			screen.draw(new Canvas(bitmap));
			File file = new File(screenshotPath);
			file.getParentFile().mkdirs();
			try {
				FileOutputStream out = new FileOutputStream(file);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
				out.close();
			} catch (IOException e) {
				// no screenshot: TaskFragment finds no file
			}
		}
		setResult(RESULT_OK);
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
