/*
 * Stores each value under a fixed key in the private "game_prefs" file: best times as floats,
 * on/off flags defaulting to true, plain ints and booleans defaulting to 0 and false, the market
 * defaulting to "", and a random id made once. Every setter writes with apply(), which updates the
 * in-memory values at once and saves to disk in the background, so a read right after a write
 * already sees the new value.
 */
package com.alrizo.tmt.application;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The player's stored settings and results, over SharedPreferences. The last instance constructed
 * is the one getInstance returns.
 */
public final class PrefsManager {

	/**
	 * Set by the constructor; null until the application has built one.
	 */
	private static PrefsManager instance;
	private final SharedPreferences prefs;

	public PrefsManager(Context context) {
		prefs = context.getSharedPreferences("game_prefs", Context.MODE_PRIVATE);
		instance = this;
	}

	public static PrefsManager getInstance() {
		return instance;
	}

	/**
	 * Made on first use, then kept.
	 */
	public String getUdid() {
		// Later calls find the stored id, so it stays the same across runs until the app data is
		// cleared.
		String udid = prefs.getString("udid", null);
		if (udid == null) {
			udid = UUID.randomUUID().toString();
			prefs.edit().putString("udid", udid).apply();
		}
		return udid;
	}

	/**
	 * The best time in seconds for a test id, 0 when it was never completed.
	 */
	public float getBestScore(int testId) {
		// The key is "best_score_" plus the id, e.g. "best_score_3".
		return prefs.getFloat("best_score_" + testId, 0f);
	}

	public void setBestScore(int testId, float seconds) {
		prefs.edit().putFloat("best_score_" + testId, seconds).apply();
	}

	public int getInt(String key) {
		// 0 also stands for never set; "enable_feint" relies on that to mean the question was
		// never answered.
		return prefs.getInt(key, 0);
	}

	public void setInt(String key, int value) {
		prefs.edit().putInt(key, value).apply();
	}

	public boolean getBoolean(String key) {
		return prefs.getBoolean(key, false);
	}

	public void setBoolean(String key, boolean value) {
		prefs.edit().putBoolean(key, value).apply();
	}

	public String getMarket() {
		return prefs.getString("market", "");
	}

	public void setMarket(String market) {
		prefs.edit().putString("market", market).apply();
	}

	/**
	 * Flag 1 is the music and flag 2 the sound effects; both are on until turned off.
	 */
	public boolean getFlag(int flag) {
		return prefs.getBoolean("flag_" + flag, true);
	}

	public void setFlag(int flag, boolean on) {
		prefs.edit().putBoolean("flag_" + flag, on).apply();
	}
}
