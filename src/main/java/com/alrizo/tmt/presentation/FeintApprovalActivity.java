/*
 * Shows a full-screen prompt with two image buttons that store the player's answer under the
 * preference key "enable_feint" and then open the main menu. Yes stores 1 and no stores -1. Either
 * button plays a click sound, starts MainMenuActivity and finishes this screen, so the prompt is
 * not left behind it. Search, menu and camera keys are consumed. The call made with the FLURY_ID
 * string in onCreate and onRestart pairs with the one-argument call in onStop.
 */
package com.alrizo.tmt.presentation;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.alrizo.tmt.R;
import com.alrizo.tmt.application.PrefsManager;
import com.alrizo.tmt.application.SoundManager;

public class FeintApprovalActivity extends Activity {

	private static final String TAG = "FeintApprovalActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView below, because Android rejects window features requested
		// after content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		Log.d(TAG, "Activity started");

		setContentView(R.layout.feintapproval);

		// One intent is built once and shared by both click handlers, since both choices lead to
		// the same screen.
		final Intent mainMenuIntent = new Intent(getApplicationContext(),
				MainMenuActivity.class);

		final ImageButton yesButton = (ImageButton) findViewById(R.id.enable_feint);
		// If the layout has no view with this id, the choice is simply not wired and this button
		// can never write the preference.
		if (yesButton != null) {
			yesButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SoundManager.getInstance().playSound("click");
					PrefsManager.getInstance().setInt("enable_feint", 1);
					startActivity(mainMenuIntent);
					finish();
				}
			});
		}

		final ImageButton noButton = (ImageButton) findViewById(R.id.disable_feint);
		if (noButton != null) {
			noButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SoundManager.getInstance().playSound("click");
					PrefsManager.getInstance().setInt("enable_feint", -1);
					startActivity(mainMenuIntent);
					finish();
				}
			});
		}

		// Flurry setup
		Log.d(TAG, "Starting Flurry session");
		com.a.a.d.b.a(this, getResources().getString(R.string.FLURY_ID));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "Activity ended");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The three listed keys leave result true, so they are consumed and do nothing; every
		// other key, back included, gets the default handling.
		boolean result = true;

		switch (keyCode) {
		case KeyEvent.KEYCODE_SEARCH:
			break;
		case KeyEvent.KEYCODE_MENU:
			break;
		case KeyEvent.KEYCODE_CAMERA:
			break;
		default:
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * onStop ended the session, so coming back to this screen starts it again.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		com.a.a.d.b.a(this, getResources().getString(R.string.FLURY_ID));
	}

	@Override
	protected void onStop() {
		Log.d(TAG, "Ending Flurry session");
		// Runs before super.onStop(). Each stop is followed either by onRestart, which makes the
		// two-argument call again, or by the end of the activity.
		com.a.a.d.b.a(this);

		super.onStop();
	}

}
