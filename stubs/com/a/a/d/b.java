package com.a.a.d;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the analytics agent (the code's comments call it the Flurry session): sessions and
 * events are logged under "Analytics".
 */
public final class b {

	public static void a(Context context, String key) {
		Log.i("Analytics", "start session " + context.getClass().getSimpleName());
	}

	public static void a(Context context) {
		Log.i("Analytics", "end session " + context.getClass().getSimpleName());
	}

	public static void a(String event) {
		Log.i("Analytics", event);
	}

	public static void a(String event, Map parameters) {
		Log.i("Analytics", event + " " + parameters);
	}
}
