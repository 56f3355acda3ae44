/*
 * Forwards each call, arguments unchanged, to the matching overload of b.a, so callers depend only
 * on these four methods.
 */
package com.game.level.analytics;

import android.content.Context;

import com.a.a.d.b;

import java.util.HashMap;

/**
 * The game's analytics calls, handed on to the analytics agent.
 */
public final class Analytics {

	public static void startSession(Context context, String key) {
		b.a(context, key);
	}

	public static void endSession(Context context) {
		b.a(context);
	}

	public static void logEvent(String name) {
		b.a(name);
	}

	public static void logEvent(String name, HashMap parameters) {
		b.a(name, parameters);
	}
}
