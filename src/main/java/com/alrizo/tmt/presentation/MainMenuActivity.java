/*
 * Builds the section list at creation and keeps the music paused while the screen is not in front.
 * It also ties analytics sessions to the activity's visibility: a session starts in onCreate and
 * in onRestart and ends in each onStop.
 */
package com.alrizo.tmt.presentation;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import com.alrizo.tmt.R;
import com.alrizo.tmt.application.AppUtils;
import com.alrizo.tmt.application.SoundManager;
import com.game.level.analytics.Analytics;
import com.game.level.parser.GameEngine;

/**
 * Lists the sections of the test, one per test of the library with its icon and title. Choosing
 * one makes it the engine's test and opens its pre-test screen; a button opens the options.
 */
public class MainMenuActivity extends Activity
{
	private boolean resumed;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Must come before setContentView, which fixes the window's features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.mainmenu);

		LinearLayout sections = (LinearLayout) findViewById(R.id.mainmenu_sections);
		// Tests are numbered from 1, and each test of the library has its section icon.
		for (int n = 1; AppUtils.getDrawableId(new TestSection(n).getIconName()) != 0; n++)
		{
			// The loop stops at the first number with no icon, so sections must be numbered
			// without gaps; a missing icon for test 3 would hide tests 3 onward. Final so the
			// click listener can capture it.
			final TestSection section = new TestSection(n);
			Button entry = new Button(this);
			entry.setText(section.getTitle());
			entry.setCompoundDrawablesWithIntrinsicBounds(AppUtils.getDrawableId(section.getIconName()), 0, 0, 0);
			entry.setOnClickListener(new View.OnClickListener()
			{
				public final void onClick(View v)
				{
					SoundManager.getInstance().playSound("click");
					// The engine's test id is the section number, so the fourth button sets 4.
					GameEngine.getInstance().setTestId(section.getSectionNumber());
					Intent intent = new Intent(getApplicationContext(), PreTestActivity.class);
					// The section object itself travels as the "item" extra.
					intent.putExtra("item", section);
					startActivity(intent);
				}
			});
			sections.addView(entry);
		}

		findViewById(R.id.mainmenu_options).setOnClickListener(new View.OnClickListener()
		{
			public final void onClick(View v)
			{
				SoundManager.getInstance().playSound("click");
				startActivity(new Intent(getApplicationContext(), OptionsActivity.class));
			}
		});

		Log.d("MainMenuActivity", "Starting Flurry session");
		Analytics.startSession(this, AppUtils.getStringResource("FLURY_ID"));
	}

	@Override
	protected void onPause()
	{
		SoundManager.getInstance().pauseMusic();
		// Cleared here and set in onResume, so focus changes while the screen is paused or behind
		// another do not restart the music.
		resumed = false;
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		resumed = true;
		super.onResume();
	}

	/**
	 * onStop ended the session, so coming back to the menu starts it again.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		// onRestart runs before onStart after a stop, so each endSession in onStop is followed by
		// exactly one startSession when the menu comes back.
		Analytics.startSession(this, AppUtils.getStringResource("FLURY_ID"));
	}

	@Override
	protected void onStop()
	{
		Analytics.endSession(this);
		super.onStop();
	}

	/**
	 * As on the other screens, music resumes on any focus change while resumed.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		if (resumed)
		{
			SoundManager.getInstance().resumeMusic();
		}
	}
}
