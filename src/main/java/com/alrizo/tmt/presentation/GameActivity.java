/*
 * Runs the game screen around the GameEngine singleton. onCreate binds the layout's views into
 * public fields and arrays, hands the activity to the engine, sizes the play field and border bars
 * from the engine's scale and offsets, and starts the engine. Accelerometer events are rotated to
 * match the display and passed to the engine's orientation and shake handlers. Touch down and up
 * events are turned into game coordinates and posted to the engine's tap handler. The lifecycle
 * callbacks keep the engine, the music and the sensor listeners in step with the screen.
 */
package com.alrizo.tmt.presentation;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.game.level.parser.GameEngine;
import com.alrizo.tmt.R;
import com.alrizo.tmt.application.AppUtils;
import com.alrizo.tmt.application.SoundManager;

public class GameActivity extends Activity implements SensorEventListener {

	/**
	 * Holds the thirteen views iv0 to iv12 in id order; the whole array goes to the engine's
	 * orientation and shake handlers.
	 */
	public ImageView[] imageViews;

	/**
	 * Holds the eleven views tv0 to tv10, each set to the asset font and black text; the array
	 * goes to the shake handler.
	 */
	public TextView[] textViews;

	public RelativeLayout subGameField;

	public ImageView greyBackground;
	public ImageView blackLightBackground;

	public TextView timerText;
	public TextView bestTimeText;
	public TextView continuesText;

	public ImageView topImage;
	public ImageView bottomImage;

	/**
	 * Both effect views are found by id in onCreate and given this activity through setGame.
	 */
	public SnowEffect snowEffect;

	public FoodEffect foodEffect;

	/**
	 * Created on the UI thread in onCreate, so runnables posted by the touch handler run there.
	 */
	public Handler handler;

	boolean started = false;

	private SensorManager sensorManager;

	/**
	 * Reused buffer for the rotated accelerometer reading: roll, pitch and the unrotated z value.
	 * It is allocated in onCreate, before any listener is registered.
	 */
	private float[] sensorValues = null;

	/**
	 * True from onResume until onPause; onWindowFocusChanged resumes music only while it is set.
	 */
	private boolean resumed;

	/**
	 * Set by the engine's answer to the last posted tap. An up event is forwarded only while it is
	 * false, so a down tap that returns true swallows its release.
	 */
	private boolean touchActive;
	
	// deskbar
	private ImageView deskbarTop;
	private ImageView deskbarBottom;
	/**
	 * Two pairs of side bars exist, 480 and 800; the end of onCreate keeps at most one pair
	 * visible, chosen by scale.
	 */
	private ImageView deskbarLeft480;
	private ImageView deskbarRight480;
	private ImageView deskbarLeft800;
	private ImageView deskbarRight800;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		handler = new Handler();

		super.onCreate(savedInstanceState);
		// Must come before setContentView, because window features cannot be requested once
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Keeps the display awake while this window is shown, since tilting the device produces no
		// touch input to reset the screen timeout.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.game);
		
		// Allocated before onResume registers the listeners, so onSensorChanged always has a
		// buffer to write into.
		sensorValues = new float[3];
		// Any exception while binding views or starting the engine is logged by the catch below,
		// and onCreate then goes on to size the border bars.
		try {
			subGameField = (RelativeLayout) findViewById(R.id.SubGameField);
			subGameField.setDrawingCacheEnabled(true);
			subGameField.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_LOW);
			
			deskbarTop = (ImageView) findViewById(R.id.deskbartop);
			deskbarBottom = (ImageView) findViewById(R.id.deskbarbottom);
			deskbarLeft480 = (ImageView) findViewById(R.id.deskbarleft_480);
			deskbarRight480 = (ImageView) findViewById(R.id.deskbarright_480);
			deskbarLeft800 = (ImageView) findViewById(R.id.deskbarleft_800);
			deskbarRight800 = (ImageView) findViewById(R.id.deskbarright_800);

			// One Typeface is loaded from assets and shared by the three status texts and every
			// text view.
			Typeface typeface = Typeface.createFromAsset(getAssets(), AppUtils.fontPath);

			timerText = (TextView) findViewById(R.id.timer);
			timerText.setTypeface(typeface);
			bestTimeText = (TextView) findViewById(R.id.best_time);
			bestTimeText.setTypeface(typeface);
			continuesText = (TextView) findViewById(R.id.continues);
			continuesText.setTypeface(typeface);

			greyBackground = (ImageView) findViewById(R.id.grey_bg);
			blackLightBackground = (ImageView) findViewById(R.id.blacklightbg);

			topImage = (ImageView) findViewById(R.id.top);
			bottomImage = (ImageView) findViewById(R.id.bottom);

			snowEffect = (SnowEffect) findViewById(R.id.snow);

			foodEffect = (FoodEffect) findViewById(R.id.food);
			foodEffect.setGame(this);
			snowEffect.setGame(this);

			imageViews = new ImageView[13];
			imageViews[0] = (ImageView) findViewById(R.id.iv0);
			imageViews[1] = (ImageView) findViewById(R.id.iv1);
			imageViews[2] = (ImageView) findViewById(R.id.iv2);
			imageViews[3] = (ImageView) findViewById(R.id.iv3);
			imageViews[4] = (ImageView) findViewById(R.id.iv4);
			imageViews[5] = (ImageView) findViewById(R.id.iv5);
			imageViews[6] = (ImageView) findViewById(R.id.iv6);
			imageViews[7] = (ImageView) findViewById(R.id.iv7);
			imageViews[8] = (ImageView) findViewById(R.id.iv8);
			imageViews[9] = (ImageView) findViewById(R.id.iv9);
			imageViews[10] = (ImageView) findViewById(R.id.iv10);
			imageViews[11] = (ImageView) findViewById(R.id.iv11);
			imageViews[12] = (ImageView) findViewById(R.id.iv12);

			textViews = new TextView[11];
			textViews[0] = (TextView) findViewById(R.id.tv0);
			textViews[0].setTypeface(typeface);
			textViews[0].setTextColor(Color.BLACK);
			textViews[1] = (TextView) findViewById(R.id.tv1);
			textViews[1].setTypeface(typeface);
			textViews[1].setTextColor(Color.BLACK);
			textViews[2] = (TextView) findViewById(R.id.tv2);
			textViews[2].setTypeface(typeface);
			textViews[2].setTextColor(Color.BLACK);
			textViews[3] = (TextView) findViewById(R.id.tv3);
			textViews[3].setTypeface(typeface);
			textViews[3].setTextColor(Color.BLACK);
			textViews[4] = (TextView) findViewById(R.id.tv4);
			textViews[4].setTypeface(typeface);
			textViews[4].setTextColor(Color.BLACK);
			textViews[5] = (TextView) findViewById(R.id.tv5);
			textViews[5].setTypeface(typeface);
			textViews[5].setTextColor(Color.BLACK);
			textViews[6] = (TextView) findViewById(R.id.tv6);
			textViews[6].setTypeface(typeface);
			textViews[6].setTextColor(Color.BLACK);
			textViews[7] = (TextView) findViewById(R.id.tv7);
			textViews[7].setTypeface(typeface);
			textViews[7].setTextColor(Color.BLACK);
			textViews[8] = (TextView) findViewById(R.id.tv8);
			textViews[8].setTypeface(typeface);
			textViews[8].setTextColor(Color.BLACK);
			textViews[9] = (TextView) findViewById(R.id.tv9);
			textViews[9].setTypeface(typeface);
			textViews[9].setTextColor(Color.BLACK);
			textViews[10] = (TextView) findViewById(R.id.tv10);
			textViews[10].setTypeface(typeface);
			textViews[10].setTextColor(Color.BLACK);

			GameEngine gameEngine = GameEngine.getInstance();
			// If the engine is null, no sizing, sensor service lookup or start happens;
			// sensorManager then stays null and onPause and onResume skip the sensors.
			if (gameEngine != null) {
				gameEngine.setActivity(this);
				
				View view = findViewById(R.id.GameField);
				ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
				if (layoutParams != null) {
					// The field is a 480x320 design scaled by getScale on both axes, which keeps
					// its aspect; a scale of 1.5 gives 720x480.
					layoutParams.height = (int) (320 * gameEngine.getScale());
					layoutParams.width = (int) (480 * gameEngine.getScale());
					view.setLayoutParams(layoutParams);
				}
				DisplayMetrics dm = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(dm);
				int w = dm.widthPixels;
				// Scales a 150-pixel width on a 480-wide design to the real screen width. The
				// leading 1.0f makes the division a float division: with 800 pixels, 800 / 480 *
				// 150 gives 250.
				float timerWidth = 1.0f * w / 480 * 150;
				if (timerText.getLayoutParams() != null) {
					timerText.getLayoutParams().width = (int) timerWidth;
				}

				// Only the service is fetched here; listeners are registered in onResume and
				// removed in onPause.
				sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

				// Started only after the engine has the activity and the field has its scaled
				// size.
				gameEngine.start();
			}

			// Flurry setup
			Log.d("GameActivity", "Starting Flurry session");

			try {
				// A NullPointerException here is caught on its own, so a failed call is logged
				// without reaching the outer catch.
				com.a.a.d.b.a(this, AppUtils.getStringResource("FLURY_ID"));
			} catch (NullPointerException e) {
				Log.d("GameActivity", "FlurryAgent Start Session FAILURE");
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("GameActivity", "initialization " + e);

		}
		
		// Top and bottom bars take the engine's vertical offset plus one pixel, and side bars take the
		// horizontal offset plus one.
		int height = 1 + GameEngine.getInstance().getOffsetY();
		int width = 1 + GameEngine.getInstance().getOffsetX();
		// Side bar widths come from the engine's horizontal offset plus one: an offset of 40 gives
		// 41 pixels.
		deskbarRight480.setLayoutParams(new FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.RIGHT));
		deskbarLeft480.setLayoutParams(new FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.LEFT));		
		deskbarRight800.setLayoutParams(new FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.RIGHT));
		deskbarLeft800.setLayoutParams(new FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.LEFT));
		deskbarTop.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height, Gravity.TOP));
		deskbarBottom.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height, Gravity.BOTTOM));
		// A zero offset hides the bars on that axis. Otherwise the scale picks the side bars: the
		// 480 pair above 1.5, else the 800 pair.
		if (GameEngine.getInstance().getOffsetY() == 0){
			deskbarTop.setVisibility(View.GONE);
			deskbarBottom.setVisibility(View.GONE);
		}
		if (GameEngine.getInstance().getOffsetX() == 0){
			deskbarRight480.setVisibility(View.GONE);
			deskbarLeft480.setVisibility(View.GONE);
			deskbarRight800.setVisibility(View.GONE);
			deskbarLeft800.setVisibility(View.GONE);
		}else if (GameEngine.getInstance().getScale() > 1.5){
			deskbarRight800.setVisibility(View.GONE);
			deskbarLeft800.setVisibility(View.GONE);
		}else{
			deskbarRight480.setVisibility(View.GONE);
			deskbarLeft480.setVisibility(View.GONE);
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		try {
			GameEngine gameEngine = GameEngine.getInstance();
			if (gameEngine != null) {

				// The engine is stopped only after the superclass has torn the activity down; any
				// exception is logged and not rethrown.
				gameEngine.stop();
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("GameActivity", "" + e);
		}
	}

	/**
	 * setResult must come before finish so the result reaches the activity that started this one
	 * for a result.
	 */
	public final void finishWithResult(int result) {
		setResult(result);
		finish();
	}

	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;

		// Search, menu, camera, call and end-call keys are consumed and do nothing; home and back
		// are consumed and ask for confirmation.
		switch (keyCode) {
		case KeyEvent.KEYCODE_SEARCH:
			break;
		case KeyEvent.KEYCODE_MENU:
			break;
		case KeyEvent.KEYCODE_HOME:
		case KeyEvent.KEYCODE_BACK:
			// The title comes from the "exit_section" string resource. YES finishes the game and
			// NO only closes the dialog; being cancelable, the dialog can also be dismissed
			// without either button.
			new AlertDialog.Builder(this)
					.setTitle(AppUtils.getStringResource("exit_section"))
					.setCancelable(true)
					.setNeutralButton("YES",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									GameActivity.this.finish();
								}
							})
					.setNegativeButton("NO",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// do nothing
								}
							}).show();
			break;
		case KeyEvent.KEYCODE_CAMERA:
			break;
		case KeyEvent.KEYCODE_CALL:
			break;
		case KeyEvent.KEYCODE_ENDCALL:
			break;
		default:
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}

	@Override
	protected void onPause() {
		// Cleared before anything else, so a focus change during the pause cannot resume the
		// music.
		resumed = false;
		
		try {
			GameEngine ge = GameEngine.getInstance();
			if (ge != null) {
				ge.pause();
			}
			SoundManager sm = SoundManager.getInstance();
			if (sm != null) {
				sm.pauseMusic();
			}
			if (sensorManager != null) {
				// Removes this listener from every sensor it was registered for, both orientation
				// and accelerometer.
				sensorManager.unregisterListener(this);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("GameActivity", "" + e);
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		resumed = true;
		try {
			GameEngine ge = GameEngine.getInstance();
			if (sensorManager != null) {
				// Both sensors are registered, but onSensorChanged acts on accelerometer events
				// only.
				sensorManager.registerListener(this, sensorManager
						.getDefaultSensor(Sensor.TYPE_ORIENTATION),
						SensorManager.SENSOR_DELAY_NORMAL);
				sensorManager.registerListener(this, sensorManager
						.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
						SensorManager.SENSOR_DELAY_NORMAL);
			}
			if (ge != null) {
				// Play resumes only after the sensors are registered again.
				ge.play();
			}

		} catch (Exception e) {
			e.printStackTrace();
			Log.d("GameActivity", "" + e);
		}
	}

	@Override
	public void onSensorChanged(SensorEvent e) 
	{
		try 
		{
			GameEngine gameEngine = GameEngine.getInstance();
			if (gameEngine != null) 
			{
				if (e.sensor.getType() == Sensor.TYPE_ACCELEROMETER) 
				{
					// The check guarantees that indexes 0 to 2 exist before any of them is read.
					if (e.values.length >= 3) 
					{
						// The display rotation, from 0 to 3, selects the row of the table below.
						int screenOrientation = ((WindowManager) getSystemService(WINDOW_SERVICE))
								.getDefaultDisplay().getOrientation();
						// per rotation: sign of x, sign of y, source index of x, source index of y
						int orientationVersions[][] = {
								{ +1, -1, 1, 0 }, // [normal]
								{ +1, +1, 0, 1 }, // [90]
								{ -1, -1, 1, 0 }, // [180]
								{ -1, +1, 0, 1 }, // [270]
						};
						// With raw values (2, 5, 9) at normal rotation, roll is +1 times values[1]
						// = 5 and pitch is -1 times values[0] = -2. At 90 degrees the same reading
						// gives roll 2 and pitch 5.
						int[] version = orientationVersions[screenOrientation];
						sensorValues[0] = version[0] * e.values[version[2]];
						sensorValues[1] = version[1] * e.values[version[3]];
						// Z is copied unchanged, because rotating the display turns the device
						// around that axis.
						sensorValues[2] = e.values[2];
						float accelRoll = sensorValues[0];
						float accelPitch = sensorValues[1];
						float accelZ = sensorValues[2];
						// The engine gets orientation first, then the shake check, with the
						// same rotated values.
						gameEngine.handleOrientation(accelRoll, accelPitch, imageViews);
						gameEngine.handleShake(accelRoll, accelPitch, accelZ, imageViews, textViews);
					}
				}
			}
		} catch (Exception exc) {
			exc.printStackTrace();
			Log.d("GameActivity", ""+exc);
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	protected void onStart() {
		GameEngine ge = GameEngine.getInstance();
		if (ge != null) {

			// Redraws the scene each time the activity becomes visible, including after onRestart,
			// before the superclass start.
			ge.drawScene();

		}
		super.onStart();
	}

	/**
	 * onStop ended the session, so coming back to the game starts it again.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		com.a.a.d.b.a(this, AppUtils.getStringResource("FLURY_ID"));
	}

	@Override
	protected void onStop() {
		try {
			// Wrapped so an exception cannot skip super.onStop(), which Android requires every
			// activity to call.
			com.a.a.d.b.a(this);
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("GameActivity", "FlurryAgent exception");
		}
		super.onStop();

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		try {
			// Raw coordinates are screen-relative, so the engine's offsets are subtracted here and
			// not the view's position.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {

				// Raw screen coordinates become game coordinates: subtract the offset on that
				// axis, then divide by the scale. With rawX 100, offset
				// 40 and scale 1.5, x is 40.
				final double tx = (event.getRawX() - (GameEngine.getInstance()
						.getOffsetX()))
						/ (GameEngine.getInstance().getScale());
				final double ty = (event.getRawY() - (GameEngine.getInstance()
						.getOffsetY()))
						/ (GameEngine.getInstance().getScale());
				// The tap is posted instead of called, so the engine handles it after this event
				// returns; touchActive changes only when the runnable runs. Mode 0 marks a press
				// and 1 a release.
				handler.post(new Runnable() {

					@Override
					public void run() {
						touchActive = GameEngine.getInstance().handleTap(
								(float) tx, (float) ty, 0);
					}
				});
			
			}

			if (event.getAction() == MotionEvent.ACTION_UP && !touchActive) {
				final double tx = (event.getRawX() - (GameEngine.getInstance()
						.getOffsetX()))
						/ (GameEngine.getInstance().getScale());
				final double ty = (event.getRawY() - (GameEngine.getInstance()
						.getOffsetY()))
						/ (GameEngine.getInstance().getScale());
				handler.post(new Runnable() {

					@Override
					public void run() {
						touchActive = GameEngine.getInstance().handleTap(
								(float) tx, (float) ty, 1);
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("GameActivity", "touch error " + e);

		}

		// Every event is reported as consumed, including moves and cancels, which are otherwise
		// ignored.
		return true;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		try {
			// hasFocus is not read, so gaining or losing focus both call resumeMusic while
			// resumed, for example when the exit dialog closes.
			if (resumed) {
				SoundManager sm = SoundManager.getInstance();
				if (sm != null) {
					sm.resumeMusic();
				}
			}
		} catch (Exception e) {
			Log.i("", "State change error");
		}
	}
}
