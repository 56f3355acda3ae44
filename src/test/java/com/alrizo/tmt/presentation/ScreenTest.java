/*
 * Base for Robolectric screen tests. The helpers drive the main looper by hand and wait on
 * conditions that other threads set. They open the pre-test screen through the main menu and reach
 * the sound pool behind SoundManager. openPreTest relies on waitFor, which relies on idle, and it
 * watches the GameEngine singleton's scale as the state shared with the screen's thread.
 */
package com.alrizo.tmt.presentation;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import com.alrizo.tmt.R;
import com.alrizo.tmt.application.SoundManager;
import com.game.level.parser.GameEngine;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSoundPool;

/**
 * Opens screens as the player reaches them, on a 480 x 320 display so that scene units are pixels.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h320dp")
public abstract class ScreenTest {

	static void idle() {
		// Runs the tasks already queued on the main looper, which these tests advance by hand.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper while other threads work, until the condition holds. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Ten seconds from now; once that has passed with the condition still false, the assert
		// fails the test.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// The sleep gives the other thread time, and idling then delivers anything it posted
			// to the main thread.
			Thread.sleep(20);
			idle();
		}
	}

	/** The main menu's entry for section n, chosen, and the pre-test screen that it starts. */
	static PreTestActivity openPreTest(int n) throws InterruptedException {
		// setup() runs create, start, postCreate, resume and visible, so the section list is laid
		// out and can take a click.
		MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
		((ViewGroup) menu.findViewById(R.id.mainmenu_sections)).getChildAt(n - 1).performClick();
		Intent intent = shadowOf(menu).getNextStartedActivity();
		GameEngine.getInstance().setScale(0); // so as to wait below for this screen's own thread
		ActivityController<PreTestActivity> controller = Robolectric.buildActivity(PreTestActivity.class, intent).create();
		// Its thread's first look at the frame comes before the layout, so that it reads the laid-out size later.
		Thread.sleep(100);
		PreTestActivity preTest = controller.start().postCreate(null).resume().visible().get();
		// Returns only once the scale is positive again, or fails the test after ten seconds.
		waitFor(() -> GameEngine.getInstance().getScale() > 0);
		return preTest;
	}

	static ShadowSoundPool soundPool() throws ReflectiveOperationException {
		// Reads SoundManager's private field by reflection, so a renamed field throws here, and
		// its value must be an android.media.SoundPool for the cast.
		Field pool = SoundManager.class.getDeclaredField("soundPool");
		pool.setAccessible(true);
		return shadowOf((android.media.SoundPool) pool.get(SoundManager.getInstance()));
	}
}
