/*
 * Shows the briefing screen before a test section: its number, title and today's date, the best
 * time stored for it, and buttons to go back, share, post a result, open a leaderboard or start
 * the game. onCreate reads the TestSection passed in the intent under "item" and the current test
 * id from GameEngine. It also starts background threads that wait for layout before sizing text
 * and setting the engine's scale and offsets, and it sets up OpenFeint unless the stored
 * "enable_feint" value is -1. The start button runs GameActivity for a result. refreshScores
 * rebuilds the best-time line on each resume and on OpenFeint login or logout, while music and the
 * analytics session follow the lifecycle.
 */
package com.alrizo.tmt.presentation;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.game.level.analytics.Analytics;
import com.alrizo.tmt.R;
import com.alrizo.tmt.application.AppUtils;
import com.alrizo.tmt.application.FacebookHelper;
import com.alrizo.tmt.application.MoronTestApplication;
import com.alrizo.tmt.application.PrefsManager;
import com.alrizo.tmt.application.SoundManager;
import com.game.level.parser.GameEngine;
import com.openfeint.api.OpenFeint;
import com.openfeint.api.OpenFeintDelegate;
import com.openfeint.api.OpenFeintSettings;
import com.openfeint.api.resource.CurrentUser;
import com.openfeint.api.resource.User;
import com.openfeint.api.ui.Dashboard;

import java.text.DateFormat;
import java.util.Date;

public class PreTestActivity extends Activity
{
	private Button postButton;
	/**
	 * Section shown on this screen, read from the intent extras in onCreate.
	 */
	private TestSection section;
	private boolean resumed;
	private ImageButton leaderboardButton;
	/**
	 * A value of -1 disables OpenFeint and hides the leaderboard button. Any other value turns it
	 * on, including the 0 used when PrefsManager throws.
	 */
	private int feintEnabled;
	/**
	 * Test id from GameEngine. The leaderboard reads productIdsA at sectionIndex - 1, so 1 picks
	 * the first entry, and 6 marks the themed section.
	 */
	private int sectionIndex;
	/**
	 * Frame whose laid-out size sets the engine's scale and offsets.
	 */
	FrameLayout gameFrame;

	/**
	 * Sizes a text view's font to half its height once it is laid out. A background thread polls
	 * every 100 ms until the view has layout params and a positive height. It then posts the
	 * change to the UI thread through a Handler made on the calling thread. Example: a height of
	 * 60 px gives a 30 px text size. Null views are ignored.
	 */
	private void scaleTextToHeight(TextView view) 
	{
		if (view == null)
			return;  

		final TextView tv = view;

		final Handler h = new Handler();
		final Thread t = new Thread() 
		{
			public final void run() 
			{
				while ((tv.getLayoutParams() == null) || (tv.getHeight() <= 0)) 
				{
					try 
					{
						sleep(100);
					} 
					catch (InterruptedException e) 
					{
					}
				}

				h.post(new Runnable() 
				{
					public final void run() 
					{
						float newSize = (float) tv.getHeight() /2;
						tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize);
						tv.invalidate();
					}
				});
			}
		};
		t.start();
	}

	/**
	 * Rebuilds the best-time line from PrefsManager for sectionIndex. A time above 0 shows "best
	 * time: N" in color8 and shows the post button. Zero or less shows "incomplete!" in color7 and
	 * hides the button. postButton must already be set, which onCreate does before onResume first
	 * calls this.
	 */
	public final void refreshScores() 
	{
		float bestTime = PrefsManager.getInstance().getBestScore(sectionIndex);
		TextView scores = (TextView) findViewById(R.id.pretest_complete);
		String bestTxt = bestTime > 0 ?
				AppUtils.getStringResource("best") + " " + AppUtils.getStringResource("time") + ": " + bestTime
				: AppUtils.getStringResource("incomplete") + "!";
		scores.setText(bestTxt);
		scores.setTextColor(bestTime > 0 ? getResources().getColor(R.color.color8)
				: getResources().getColor(R.color.color7));
		if(bestTime>0)
		{
			postButton.setVisibility(View.VISIBLE);
			postButton.setOnClickListener(new View.OnClickListener() 
			{
				public final void onClick(View v) 
				{
					// When not logged in, the click starts login. When logged in, it publishes
					// this section's result, which is skipped if no section is set.
					FacebookHelper helper = ((MoronTestApplication)getApplication()).getFacebookHelper();
					if (helper != null)
					{
						if (!helper.isLoggedIn())
						{
							helper.login(PreTestActivity.this);
						}
						else
						{
							if (PreTestActivity.this.section != null)
							{
								helper.publishResult(PreTestActivity.this, PreTestActivity.this.section.getSectionNumber());
							}
						}
					}
				}
			});
		}
		else
		{
			postButton.setVisibility(View.GONE);
		}
	}

	/**
	 * For request 30 a pass is published, and for 31 a result, whenever the returned code is
	 * anything other than RESULT_OK. Request 32 is the game started by the start button: result
	 * code 5 closes this screen too, and music resumes in every case.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
		case 30:
			if (resultCode != RESULT_OK)
			{
				((MoronTestApplication)getApplication()).getFacebookHelper().publishPass(this, section.getSectionNumber());
			}
			break;
		case 31:
			if (resultCode != RESULT_OK)
			{
				((MoronTestApplication)getApplication()).getFacebookHelper().publishResult(this, section.getSectionNumber());
			}
			break;
		case 32: //LAUNCH GAME
			if(resultCode == 5)
			{
				finish();
			}
			SoundManager.getInstance().resumeMusic();
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.pretest);
		gameFrame = (FrameLayout)findViewById(R.id.GameParentFrameLayout);
		final Handler h = new Handler();
		// The frame has no size until laid out, so this thread checks once a second, and gives up
		// once this screen finishes. It then does the scaling on the UI thread through the Handler
		// made in onCreate.
		final Thread t = new Thread() 
		{
			public final void run() 
			{
				int width = gameFrame.getWidth(); 
				int height = gameFrame.getHeight();

				while (((width <= 0) || (height <= 0)) && !isFinishing()) 
				{
					try 
					{						
						sleep(1000);
					} 
					catch (InterruptedException e) 
					{
					}                    
					width = gameFrame.getWidth(); 
					height = gameFrame.getHeight();
				}

				if ((width > 0) && (height > 0)) 
				{
					final int viewWidth = width;
					final int viewHeight = height;
					h.post(new Runnable() 
					{
						public void run() 
						{
							GameEngine engine = GameEngine.getInstance();
							DisplayMetrics dm = new DisplayMetrics();
							Display display = getWindowManager().getDefaultDisplay();
							display.getMetrics(dm);
							// fit the 480x320 scene into the frame, whichever way it is oriented
							float scaleX = ((Math.max(viewWidth, viewHeight) * 1f) / 480);
							float scaleY = ((Math.min(viewWidth, viewHeight) * 1f) / 320);
							float scale = scaleX < scaleY ? scaleX : scaleY;
							engine.setScale(scale);
							// Offsets center the scaled scene and are clamped at 0 when it fills
							// that side. In the 800x480 example offsetY is 0 and offsetX is (800 -
							// 720) / 2 = 40.
							float offsetY = (viewHeight - (scale * 320)) <= 0 ? 0 : (viewHeight - (scale * 320)) / 2;
							float offsetX = (viewWidth - (scale * 480)) <= 0 ? 0 : (viewWidth - (scale * 480)) / 2;
							engine.setOffsetY(offsetY);
							engine.setOffsetX(offsetX);											
							engine.setDensity(dm.scaledDensity);							

						}
					});
				}
			}
		};
		t.start();
		
		leaderboardButton = (ImageButton) findViewById(R.id.openfeint_leaderboard);

		try
		{
			feintEnabled = PrefsManager.getInstance().getInt("enable_feint");
		}
		catch (NullPointerException e)
		{
			feintEnabled = 0;
		}
		if (feintEnabled != -1)
		{
			OpenFeintSettings settings =  new OpenFeintSettings("The Moron Test",
					"YOUR_OPENFEINT_PRODUCT_KEY", "YOUR_OPENFEINT_PRODUCT_SECRET",
					"YOUR_OPENFEINT_APP_ID");
			OpenFeintListener listener = new OpenFeintListener();
			// The listener lowers volume while the dashboard shows and refreshes scores on login
			// changes.
			OpenFeint.initialize(this, settings, listener);
		}
		else
		{
			leaderboardButton.setVisibility(View.INVISIBLE);
		}

		// If the engine has no instance, finish is requested, but the rest of onCreate still runs.
		try
		{
			final GameEngine engine = GameEngine.getInstance();
			sectionIndex = engine.getTestId();
		}
		catch (NullPointerException e)
		{
			finish();
		}
		Typeface headerFont = Typeface.createFromAsset(getAssets(), AppUtils.fontPath);

		Bundle extras = getIntent().getExtras(); 
		// The launching intent must carry a TestSection under "item". The header and title below
		// read from it directly.
		section = (TestSection) extras.getSerializable("item");
		TextView header = (TextView) findViewById(R.id.pretest_complete);
		header.setTypeface(headerFont);
		scaleTextToHeight(header);
		
		TextView sectionHeader  = (TextView) findViewById(R.id.pretest_section);
		// Test id 6 shows the themed-section heading instead of a section number.
		if (sectionIndex != 6)
		{
			sectionHeader.setText(AppUtils.getStringResource("section") + ' ' + section.getSectionNumber());
		}
		else
		{
			sectionHeader.setText(AppUtils.getStringResource("themed_section"));
		}
		sectionHeader.setTypeface(headerFont);
		scaleTextToHeight(sectionHeader);
		
		TextView title = (TextView) findViewById(R.id.pretest_title);
		title.setText(section.getTitle());
		title.setTypeface(headerFont);
		scaleTextToHeight(title);

		TextView agenda = (TextView) findViewById(R.id.pretest_agenda);
		agenda.setTypeface(headerFont);
		scaleTextToHeight(agenda);
		agenda.setText(AppUtils.getStringResource("todays_agenda"));
		
		TextView date = (TextView)findViewById(R.id.pretest_date);
		
		// The date is formatted in the default locale's medium style.
		DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
		Date d = new Date();
		String currentDate = dateFormat.format(d);
		date.setText(currentDate);
		date.setTypeface(headerFont);
		scaleTextToHeight(date);


		Button backButton = (Button) findViewById(R.id.pretest_back);
		backButton.setOnClickListener(new View.OnClickListener() 
		{
			public final void onClick(View v) 
			{
				SoundManager.getInstance().playSound("click");
				finish();
			}
		});

		Button shareButton = (Button) findViewById(R.id.pretest_share);
		shareButton.setOnClickListener(new View.OnClickListener() 
		{
			public final void onClick(View v) 
			{
				FacebookHelper helper = ((MoronTestApplication)getApplication()).getFacebookHelper();
				if (!helper.isLoggedIn())
				{
					helper.login(PreTestActivity.this);
				}
				else
				{
					helper.publishPass(PreTestActivity.this, section.getSectionNumber());
				}
			}
		});

		Button startButton = (Button) findViewById(R.id.pretest_start);
		startButton.setOnClickListener(new View.OnClickListener() 
		{
			public final void onClick(View v) 
			{
				SoundManager.getInstance().playSound("click");

				Intent i = new Intent(getApplicationContext(), GameActivity.class);
				// Request code 32 is what onActivityResult checks to resume music, or to close
				// this screen, after the game.
				startActivityForResult(i, 32);
			}
		});

		leaderboardButton.setOnClickListener(new View.OnClickListener() 
		{
			public final void onClick(View v) 
			{
				SoundManager.getInstance().playSound("click");
				// Example: sectionIndex 3 opens the leaderboard for productIdsA[2].
				Dashboard.openLeaderboard(AppUtils.productIdsA[sectionIndex -1]);
			}
		});
		postButton = (Button) findViewById(R.id.pretest_post);
		System.gc();

		Analytics.startSession(this, AppUtils.getStringResource("FLURY_ID"));
	}

	/**
	 * Receives OpenFeint callbacks. Volume drops to 0.3 while the dashboard shows and returns to
	 * 1.0 afterwards, and login changes update the stored user ID and redraw the best time.
	 */
	public class OpenFeintListener extends OpenFeintDelegate
	{
		@Override
		public void onDashboardAppear() 
		{
			// A missing SoundManager instance is ignored, leaving the volume as it was.
			try
			{
				SoundManager sm = SoundManager.getInstance();
				sm.setVolume(.3f);
			}
			catch (NullPointerException e)
			{

			}


		}

		@Override
		public void onDashboardDisappear() 
		{
			try
			{
				SoundManager sm = SoundManager.getInstance();
				sm.setVolume(1.0f);
			}
			catch (NullPointerException e)
			{

			}


		}

		@Override
		public void userLoggedIn(CurrentUser user) 
		{
			// Stores the logged-in user's ID through setMarket before refreshScores runs.
			PrefsManager.getInstance().setMarket(OpenFeint.getCurrentUser().userID());
			refreshScores();
			super.userLoggedIn(user);
		}

		@Override
		public void userLoggedOut(User user) 
		{
			// Logging out replaces the stored ID before the scores are redrawn.
			PrefsManager.getInstance().setMarket("");
			refreshScores();
			super.userLoggedOut(user);
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		switch (keyCode)
		{
		// Menu, search and camera keys are consumed, and all others get the default handling.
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

	protected void onPause()
	{
		// Pausing music and clearing resumed keeps onWindowFocusChanged from restarting music
		// while the screen is hidden.
		SoundManager.getInstance().pauseMusic();
		resumed = false;
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		// Runs on every return, including after the game, so the best-time line is re-read from
		// PrefsManager each time the screen comes back.
		refreshScores();
		resumed = true;
		super.onResume();
	}

	/**
	 * onStop ended the session, so coming back to this screen starts it again.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		Analytics.startSession(this, AppUtils.getStringResource("FLURY_ID"));
	}

	@Override
	protected void onStop()
	{
		// Ends the analytics session started in onCreate or onRestart.
		Analytics.endSession(this);
		super.onStop();
	}

	public void onWindowFocusChanged(boolean hasFocus)
	{
		try
		{
			// Music resumes only between onResume and onPause, and any error is logged and
			// ignored.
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
