/*
 * Shows a loading screen while a StartupTask runs on its own thread, then navigates according to
 * messages handled by navigationHandler. A message with what 0 opens the main menu, 1 opens the
 * feint approval screen, and any other value is ignored. The running flag, true from onStart until
 * onStop or onDestroy, keeps a message that arrives while the screen is stopped from launching
 * anything. The loading screen finishes on message 0 or 1 either way.
 */
package com.alrizo.tmt.presentation;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.alrizo.tmt.R;
import com.alrizo.tmt.application.StartupTask;

public class LoadingActivity extends Activity {

	private Thread loaderThread;

	private boolean running = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i("STARTING", "ONCREATE LOADING ACTIVITY");

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.loading);

		StartupTask startupTask = new StartupTask();
		// The activity is handed over through a static setter, not through the task instance
		// created above.
		StartupTask.setLoadingActivity(this);

		// Only built here; onStart starts it.
		loaderThread = new Thread(startupTask);
	}

	@Override
	protected void onDestroy() {
		running = false;
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
		running = true;
		// isAlive keeps a second onStart, while the loader is still running, from starting the
		// same thread twice.
		if (!loaderThread.isAlive()) {
			loaderThread.start();
		}
	}

	@Override
	protected void onStop() {
		running = false;
		super.onStop();
	}

	/**
	 * Created during field initialization on the UI thread, so handleMessage runs there and can
	 * start activities.
	 */
	public Handler navigationHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			// go to the main menu
			case 0: {

				// When stopped, nothing is launched, but the screen still finishes below.
				if (running) {
					final Intent mainMenuIntent = new Intent(
							getApplicationContext(), MainMenuActivity.class);
					startActivity(mainMenuIntent);
				}

				finish();
				break;
			}

			// go to the feint approval screen
			case 1: {

				if (running) {
					final Intent feintApprovalIntent = new Intent(
							getApplicationContext(),
							FeintApprovalActivity.class);
					startActivity(feintApprovalIntent);
				}

				finish();
				break;
			}

			default:
				break;
			}
		}
	};
}
