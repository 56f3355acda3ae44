/*
 * Builds the loading screen, waits for the activity it starts and returns that activity's class
 * name, so a test can check where each launch leads under a given stored answer.
 */
package com.alrizo.tmt.presentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.alrizo.tmt.application.PrefsManager;
import com.game.level.parser.GameEngine;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The launch, and the README's start command: the launcher runs StartupTask and opens the screen
 * that it chooses.
 */
public class LaunchTest extends ScreenTest {

	static String launch() throws InterruptedException {
		LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
		Intent[] next = new Intent[1];
		// StartupTask's answer comes back through the loading screen's handler, so the test polls
		// until an activity has been started; the one-element array lets the lambda hand the
		// intent out.
		waitFor(() -> (next[0] = shadowOf(loading).getNextStartedActivity()) != null);
		assertTrue(loading.isFinishing());
		// Printed so a run from the command line shows which screen opened.
		System.out.println("LoadingActivity opened " + next[0].getComponent().getShortClassName());
		return next[0].getComponent().getClassName();
	}

	@Test
	public void firstRunAsksAboutFeintThenLaterRunsOpenTheMainMenu() throws InterruptedException {
		assertEquals(FeintApprovalActivity.class.getName(), launch());
		// The library was loaded before navigation, so the engine already has a current screen.
		assertNotNull("the library is loaded", GameEngine.getInstance().getCurrentScreen());

		// Any nonzero answer counts as answered, so the next launch goes to the main menu.
		PrefsManager.getInstance().setInt("enable_feint", -1);
		assertEquals(MainMenuActivity.class.getName(), launch());
	}
}
