package com.openfeint.api.ui;

import android.util.Log;

import com.openfeint.api.OpenFeint;

/**
 * Stand-in for the OpenFeint dashboard: opening a leaderboard is logged under "OpenFeint" and told
 * to the delegate.
 */
public final class Dashboard {

	public static void openLeaderboard(String leaderboardId) {
		// Shows nothing; OpenFeint opens its dashboard screen.
		Log.i("OpenFeint", "leaderboard " + leaderboardId);
		OpenFeint.dashboardAppeared();
	}
}
