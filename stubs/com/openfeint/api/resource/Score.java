package com.openfeint.api.resource;

import android.util.Log;

/**
 * Stand-in for an OpenFeint score: a submission is logged under "OpenFeint" and reported as a
 * success to its callback.
 */
public final class Score {

	private final long value;
	private final String label;

	public Score(long value, String label) {
		this.value = value;
		this.label = label;
	}

	public void submitTo(Leaderboard leaderboard, SubmitToCB callback) {
		Log.i("OpenFeint", "score " + value + " (" + label + ") to " + leaderboard.id);
		// Always claims a new high score; OpenFeint asks its server.
		callback.onSuccess(true);
	}

	public abstract static class SubmitToCB {
		public abstract void onSuccess(boolean newHighScore);
	}
}
