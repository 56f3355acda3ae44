/*
 * Shows the options screen, where two check boxes switch background music and sound effects and a
 * back button closes the screen. The boxes start from preference flags 1 and 2 and write changes
 * back to them. The music box also stops or starts playback through the shared SoundManager.
 * Lifecycle methods pause music on pause, resume it when the window regains focus after onResume,
 * and open and close an analytics session around the visible period.
 */
package com.alrizo.tmt.presentation;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.alrizo.tmt.R;
import com.alrizo.tmt.application.AppUtils;
import com.alrizo.tmt.application.FacebookHelper;
import com.alrizo.tmt.application.MoronTestApplication;
import com.alrizo.tmt.application.PrefsManager;
import com.alrizo.tmt.application.SoundManager;
import com.game.level.analytics.Analytics;
import com.facebook.android.implimeentation.LoginButton;

public class OptionsActivity extends Activity
{
	/**
	 * True between onResume and onPause. onWindowFocusChanged resumes music only while it is set.
	 */
	private boolean resumed;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView below, or the call throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		Log.d("OptionsActivity", "Activity started");

		// Fetched here and handed to the login button at the end of onCreate.
		FacebookHelper facebookHelper = ((MoronTestApplication)getApplication()).getFacebookHelper();

		setContentView(R.layout.options);
		Typeface headerFont = Typeface.createFromAsset(getAssets(), AppUtils.fontPath);
		
		TextView optionsText = (TextView) findViewById(R.id.options_text_music);
		optionsText.setTypeface(headerFont);
		optionsText.setText(AppUtils.getStringResource("bg_music") + ": ");
		
		optionsText = (TextView) findViewById(R.id.options_text_sound);
		optionsText.setTypeface(headerFont);
		optionsText.setText(AppUtils.getStringResource("sound_fx") + ": ");
		
		optionsText = (TextView) findViewById(R.id.options_text_facebook);
		optionsText.setTypeface(headerFont);

		Button backButton = (Button) findViewById(R.id.options_back);
		backButton.setOnClickListener(new Button.OnClickListener() 
		{
			public final void onClick(View v) 
			{
				SoundManager.getInstance().playSound("click");
				finish();
			}
		});

		// If PrefsManager throws because it has no instance yet, both boxes start unchecked.
		boolean music = false;
		boolean sound = false;
		try
		{
			music = PrefsManager.getInstance().getFlag(1);
			sound = PrefsManager.getInstance().getFlag(2);
		}
		catch (NullPointerException e)
		{
			music = false;
			sound = false;
		}
		CheckBox musicBox = (CheckBox)findViewById(R.id.options_music);
		// The state is set before the change listener is attached, so loading it neither rewrites
		// the flag nor starts or stops music.
		musicBox.setChecked(music);
		// Clicks only play the click sound. The state change itself is handled by the listener
		// below.
		musicBox.setOnClickListener(new Button.OnClickListener() 
		{
			public final void onClick(View v) 
			{
				SoundManager.getInstance().playSound("click");
			}
		});
		musicBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener()
		{
			public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
			{
				PrefsManager.getInstance().setFlag(1, isChecked);

				// Unchecking calls resetMusic and checking calls playMusic, so the change is heard
				// at once.
				if(!isChecked){
					SoundManager.getInstance().resetMusic();
				}
				else{
					SoundManager.getInstance().playMusic();
				}
			}
		});

		CheckBox soundBox = (CheckBox)findViewById(R.id.options_sound);
		soundBox.setChecked(sound);
		soundBox.setOnClickListener(new Button.OnClickListener() 
		{
			public final void onClick(View v) 
			{
				SoundManager.getInstance().playSound("click");
			}
		});
		soundBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener()
		{
			public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
			{
				// Only the flag is stored here. Nothing playing is stopped or started.
				PrefsManager.getInstance().setFlag(2, isChecked);
			}
		});

		((LoginButton)findViewById(R.id.options_facebook)).a(this, facebookHelper.getFacebook());
		
		Log.d("OptionsActivity", "Starting Flurry session");
		// Paired with endSession in onStop.
		Analytics.startSession(this, AppUtils.getStringResource("FLURY_ID"));
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		Log.d("OptionsActivity", "Activity ended");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		switch (keyCode)
		{
		// Menu, search and camera keys are consumed and do nothing here. Every other key gets the
		// default handling, such as back closing the screen.
		case KeyEvent.KEYCODE_MENU:
			return true;
		case KeyEvent.KEYCODE_SEARCH:
			return true;
		case KeyEvent.KEYCODE_CAMERA:
			return true;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onPause()
	{
		// Music pauses whenever the screen leaves the foreground, and onWindowFocusChanged brings
		// it back.
		SoundManager.getInstance().pauseMusic();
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
	 * onStop ended the session, so coming back to the options starts it again.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		Analytics.startSession(this, AppUtils.getStringResource("FLURY_ID"));
	}

	/**
	 * Ends the analytics session begun in onCreate or onRestart.
	 */
	@Override
	protected void onStop()
	{
		Log.d("OptionsActivity", "Ending Flurry session");
		Analytics.endSession(this);
		super.onStop();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		try
		{
			// Focus can change while paused, so music resumes only after onResume has set the
			// flag. Any exception is logged and ignored.
			if (resumed)
			{
				SoundManager sm = SoundManager.getInstance();
				if (sm != null)
				{
					sm.resumeMusic();
				}
			}
		}
		catch (Exception e)
		{
			Log.i("", "State change error");
		}
	}
}
