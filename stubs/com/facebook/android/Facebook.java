package com.facebook.android;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the Facebook sign-in and posting service. There is no session until a caller's own
 * setAccessToken; a sign-in attempt is turned down, and a post is logged under "Facebook".
 */
public class Facebook {

	private String accessToken;

	public void setAccessToken(String token) {
		accessToken = token;
	}

	/**
	 * Validity looks only at the token, unlike the Facebook SDK, which also checks expiry.
	 */
	public boolean isSessionValid() {
		return accessToken != null;
	}

	public void authorize(Activity activity) {
		Log.i("Facebook", "sign-in turned down");
	}

	public void post(String message) {
		Log.i("Facebook", "post: " + message);
	}
}
