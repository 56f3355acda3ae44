package com.openfeint.api.resource;

import android.util.Log;

/**
 * Stand-in for an OpenFeint achievement: an unlock is logged under "OpenFeint".
 */
public final class Achievement {

	private final String id;

	public Achievement(String id) {
		this.id = id;
	}

	public void unlock(Object callback) {
		// Callback never called, unlike OpenFeint's unlock.
		Log.i("OpenFeint", "unlock " + id);
	}
}
