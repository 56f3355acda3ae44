/*
 * setLoadingActivity must be called before run, since run reads the static field without a check.
 * The tests are loaded before the message is sent, so the screen that opens finds the library
 * ready. Any nonzero stored answer, 1 or -1, leads to 0.
 */
package com.alrizo.tmt.application;

import com.alrizo.tmt.presentation.LoadingActivity;
import com.game.level.parser.GameEngine;

/**
 * Runs on the loading screen's thread: loads the test library into the engine, then sends the
 * loading screen 1 (the feint approval question) while the player never answered it, else 0
 * (the main menu).
 */
public final class StartupTask implements Runnable {

	private static LoadingActivity loadingActivity;

	public static void setLoadingActivity(LoadingActivity activity) {
		loadingActivity = activity;
	}

	public void run() {
		GameEngine.getInstance().loadTests();
		loadingActivity.navigationHandler.sendEmptyMessage(
				PrefsManager.getInstance().getInt("enable_feint") == 0 ? 1 : 0);
	}
}
