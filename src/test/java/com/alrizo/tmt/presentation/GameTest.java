/*
 * Each test opens a section's pre-test screen, presses Start and builds GameActivity from the
 * intent that screen started. It then drives the game directly through onTouchEvent and
 * onSensorChanged and moves the paused main looper's clock with wait, so timed screens and delays
 * run. Assertions read the game's public views: the first text view as the instruction, image
 * slots by background resource, and log lines counted by tag and prefix. State that outlives one
 * game, such as best scores and the OpenFeint login, is set or cleared around the tests that need
 * it.
 */
package com.alrizo.tmt.presentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.alrizo.tmt.R;
import com.alrizo.tmt.application.PrefsManager;
import com.openfeint.api.OpenFeint;
import com.openfeint.api.resource.CurrentUser;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;

/**
 * The game, played from the pre-test screen's Start as the player would: taps through
 * onTouchEvent, accelerometer readings through onSensorChanged, time moved on by the looper.
 */
public class GameTest extends ScreenTest {

	/**
	 * Kept so start() can run again on the same pre-test screen.
	 */
	private PreTestActivity preTest;
	/**
	 * Kept to pause, resume or destroy the running game.
	 */
	private ActivityController<GameActivity> controller;
	private GameActivity game;

	@Before
	public void addTheAccelerometer() {
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		// Gives the game an accelerometer to listen to; backAsksToLeaveAndPausingStopsTheGame
		// checks that the listener comes and goes with pause and resume.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
	}

	@After
	public void logOutOfOpenFeint() {
		// The completion test logs in, and logging out here keeps that login out of later tests.
		if (OpenFeint.isUserLoggedIn())
			OpenFeint.logOut();
	}

	private void play(int section) throws InterruptedException {
		preTest = openPreTest(section);
		start();
	}

	private void start() {
		// getNextStartedActivityForResult consumes the recorded intent, so each start() needs a
		// fresh Start click.
		preTest.findViewById(R.id.pretest_start).performClick();
		// setup() runs create, start and resume.
		controller = Robolectric.buildActivity(GameActivity.class,
				shadowOf(preTest).getNextStartedActivityForResult().intent).setup();
		game = controller.get();
		// Lets the first screen's posted work run before any assertion.
		wait(150);
	}

	private static void wait(int millis) {
		// Moves the main looper's clock forward and runs every message that falls due, so timers
		// advance by exactly millis.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private void touch(int action, float x, float y) {
		// Both times and the meta state are 0; the event goes straight to the activity rather than
		// through its views.
		game.onTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
		idle();
	}

	private void tap(float x, float y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
	}

	private void sense(float x, float y, float z) {
		game.onSensorChanged(SensorEventBuilder.newBuilder()
				.setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
				.setValues(new float[] { x, y, z }).build());
	}

	/** Three fast changes, 110 ms apart. */
	private void shake() {
		sense(0, 0, 0);
		for (int i = 1; i <= 3; i++) {
			wait(110);
			// i % 2 * 10 gives z values of 10, 0 and 10, so together with the first reading the
			// sequence is 0, 10, 0, 10: three jumps of 10.
			sense(0, 0, i % 2 * 10);
		}
	}

	private String label() {
		return game.textViews[0].getText().toString();
	}

	private int image(int slot) {
		ImageView view = game.imageViews[slot];
		// A hidden slot reads as 0, so an empty slot compares equal to 0.
		return view.getVisibility() == View.VISIBLE ? shadowOf(view.getBackground()).getCreatedFromResId() : 0;
	}

	private static int logged(String tag, String message) {
		// Counts every entry under the tag whose message begins with the prefix.
		return (int) ShadowLog.getLogsForTag(tag).stream().filter(item -> item.msg.startsWith(message)).count();
	}

	@Test
	public void tapsPlayASectionThroughToItsCompletion() throws Exception {
		play(1);
		assertEquals("Tap the blue circle", label());
		assertEquals(R.drawable.redcircle, image(0));
		assertEquals(R.drawable.bluecircle, image(1));
		assertEquals(0, image(2));

		// Waiting 1.5 s first makes the finishing time exceed 1.5, which the best-time check below
		// relies on.
		wait(1500);
		tap(350, 170);
		assertTrue(soundPool().wasResourcePlayed(R.raw.ding));
		assertEquals("Tap anywhere", label());
		tap(20, 300);
		assertEquals("Press the green square and let go", label());
		touch(MotionEvent.ACTION_DOWN, 240, 170);
		assertEquals("a touch-up-inside item acts on release", "Press the green square and let go", label());
		touch(MotionEvent.ACTION_UP, 240, 170);

		// No best was stored before, so this run's time becomes the best, and the text shows it
		// through Float's toString.
		float best = PrefsManager.getInstance().getBestScore(1);
		assertTrue(best > 1.5f);
		assertEquals("New best time: " + best + "!", game.timerText.getText().toString());
		assertEquals(R.drawable.newbest, image(0));
		assertEquals(1, logged("Analytics", "section1-win"));

		tap(340, 230);
		assertTrue(game.isFinishing());
		// Result 5 is the one that also closes the pre-test screen, as PreTestTest shows.
		assertEquals(5, shadowOf(game).getResultCode());
	}

	@Test
	public void timedScreensMoveOnWhenTheirTimeRunsOut() throws Exception {
		play(2);
		assertEquals("Do not touch anything", label());
		wait(1000);
		// The timer text is a plain number of seconds, so it parses as a float.
		assertTrue(Float.parseFloat(game.timerText.getText().toString()) >= 0.5f);
		wait(1000);
		// About 2 s in, the first screen's time has run out and the next one shows.
		assertEquals("Quick! Tap the star", label());
		wait(1600);
		// Left untapped for 1.6 s more, the star screen moves on by itself.
		assertEquals("Too soon!", label());
	}

	@Test
	public void shakingFiresTheScreensShakeAndItsShookOverrides() throws Exception {
		play(3);
		shake();
		assertEquals("The box is stuck", label());
		// Exactly one playback, so a shake made of three changes fires once.
		assertEquals(1, soundPool().getResourcePlaybacks(R.raw.shake).size());

		tap(240, 170);
		assertEquals("the closed box does nothing", "The box is stuck", label());
		// The same shake now opens the box: the current screen's override swaps the image and
		// moves it to a left margin of 200.
		shake();
		assertEquals("Now tap the box", label());
		assertEquals(R.drawable.openbox, image(0));
		assertEquals(200, ((RelativeLayout.LayoutParams) game.imageViews[0].getLayoutParams()).leftMargin);
		tap(240, 170);
		assertEquals("Hold still and tap the star", label());
		// On this screen a shake leads to the wrong-answer screen.
		shake();
		assertEquals("Brr, wrong!", label());
	}

	@Test
	public void tiltingShowsAndActsOnTheOverrideForThatDirection() throws Exception {
		play(4);
		sense(-9, 0, 0); // the landscape display turns the device a quarter, so x is the roll
		// Tilted one way, the slots show the closed door and the green square, and the tap goes to
		// the screen asking for a right tilt.
		assertEquals(R.drawable.doorclosed, image(0));
		assertEquals(R.drawable.greensquare, image(1));
		tap(130, 190);
		assertEquals("Tilt right, then tap the door", label());

		// Tilted the other way, the same slots show the open door and the compass, and the same
		// tap now passes.
		sense(9, 0, 0);
		assertEquals(R.drawable.dooropen, image(0));
		assertEquals(R.drawable.compass, image(1));
		tap(130, 190);
		assertEquals("Tap the bigger number", label());
	}

	@Test
	public void failingReturnsToTheCheckpointWhileContinuesRemain() throws Exception {
		// Stored before play so the game shows it.
		PrefsManager.getInstance().setBestScore(5, 9.5f);
		play(5);
		tap(100, 100);
		assertEquals("In the dark!", label());
		assertEquals("Best time: 9.5", game.bestTimeText.getText().toString());
		// There is no checkpoint yet, so the continue count stays hidden.
		assertEquals(View.GONE, game.continuesText.getVisibility());
		assertEquals("no checkpoint yet", R.drawable.startover, image(0));
		tap(240, 230);
		assertEquals("Find the key in the dark", label());

		// Reaches the screen that serves as the checkpoint.
		tap(390, 240);
		// Three continues: each failure lowers the shown count from 3 to 1 and offers a return to
		// the checkpoint, which the tap at (90, 230) takes.
		for (int remaining = 3; remaining > 0; remaining--) {
			assertEquals("Tap the red circle", label());
			tap(130, 170);
			assertEquals("Continues remaining: " + remaining, game.continuesText.getText().toString());
			assertEquals(R.drawable.returntocheckpoint, image(0));
			tap(90, 230);
		}
		// A fourth failure with no continues left offers only starting over, which leads back to
		// the first screen.
		tap(130, 170);
		assertEquals("no continue left", R.drawable.startover, image(0));
		tap(240, 230);
		assertEquals("Find the key in the dark", label());
	}

	@Test
	public void completionKeepsOnlyAFasterTimeAndUnlocksAchievementsOncePerMarket() throws Exception {
		preTest = openPreTest(6);
		// Logged in before start, so the game reports the achievements and the score.
		OpenFeint.logIn(new CurrentUser("77"));
		start();
		tap(350, 170);
		// The section completes 3.1 s after the tap.
		wait(3100);
		float best = PrefsManager.getInstance().getBestScore(6);
		assertEquals("New best time: " + best + "!", game.timerText.getText().toString());
		// Index 5 of achievementIds and noContinueAchievementIds in AppUtils, which belongs to
		// test 6.
		assertEquals(1, logged("OpenFeint", "unlock 2110106"));
		assertEquals(1, logged("OpenFeint", "unlock 2110206"));
		assertEquals(1, logged("OpenFeint", "score "));

		tap(140, 230);
		// Result 6 leaves the pre-test screen open, so start() can run on it again once the first
		// game is destroyed.
		assertEquals(6, shadowOf(game).getResultCode());
		controller.destroy();
		start();
		// Waiting 1 s first makes this run slower than the stored best.
		wait(1000);
		tap(350, 170);
		wait(3100);
		assertTrue(game.timerText.getText().toString().startsWith("It took you "));
		assertEquals(best, PrefsManager.getInstance().getBestScore(6), 0f);
		// The counts stay at 1: the achievement is not unlocked again for the same market, and the
		// slower time is not submitted.
		assertEquals(1, logged("OpenFeint", "unlock 2110106"));
		assertEquals(1, logged("OpenFeint", "score "));
	}

	@Test
	public void snowAndFoodShowOverTheirSections() throws Exception {
		play(3);
		// Section 3 shows the snow and the bottom image, while section 4 shows the food and
		// neither of the others.
		assertEquals(View.VISIBLE, game.snowEffect.getVisibility());
		assertEquals(View.VISIBLE, game.bottomImage.getVisibility());
		assertEquals(View.GONE, game.foodEffect.getVisibility());
		// Destroyed first so that only the second game is live.
		controller.destroy();
		play(4);
		assertEquals(View.VISIBLE, game.foodEffect.getVisibility());
		assertEquals(View.GONE, game.snowEffect.getVisibility());
		assertEquals(View.GONE, game.bottomImage.getVisibility());
	}

	@Test
	public void backAsksToLeaveAndPausingStopsTheGame() throws Exception {
		play(1);
		SensorManager sensors = (SensorManager) game.getSystemService(Context.SENSOR_SERVICE);
		// The game listens to the accelerometer only while it is resumed.
		assertTrue(shadowOf(sensors).hasListener(game));
		controller.pause();
		assertFalse(shadowOf(sensors).hasListener(game));
		String time = game.timerText.getText().toString();
		wait(1000);
		// While paused, the timer text does not change.
		assertEquals(time, game.timerText.getText().toString());
		controller.resume();
		assertTrue(shadowOf(sensors).hasListener(game));
		wait(1000);
		assertFalse(time.equals(game.timerText.getText().toString()));

		game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Leave this section?", shadowOf(dialog).getTitle().toString());
		// The negative button keeps the game open; the neutral one below leaves it.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(game.isFinishing());
		game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		idle();
		assertTrue(game.isFinishing());
	}
}
