/*
 * Wraps one Facebook instance, made with the helper, whose session validity is what isLoggedIn
 * reports. login asks it to authorize against the given activity, and the publish methods post
 * text built from the section's title.
 */
package com.alrizo.tmt.application;

import android.app.Activity;

import com.alrizo.tmt.presentation.TestSection;
import com.facebook.android.Facebook;

/**
 * The player's Facebook session: signing in and posting that a section was taken or passed.
 */
public final class FacebookHelper {

	private final Facebook facebook = new Facebook();

	public Facebook getFacebook() {
		return facebook;
	}

	public boolean isLoggedIn() {
		return facebook.isSessionValid();
	}

	public void login(Activity activity) {
		facebook.authorize(activity);
	}

	public void publishPass(Activity activity, int section) {
		facebook.post("I am taking " + new TestSection(section).getTitle() + " of the test!");
	}

	public void publishResult(Activity activity, int section) {
		// The time is the stored best score, 0 if none, printed as a float; 7.25 gives "in 7.25
		// seconds!".
		facebook.post("I passed " + new TestSection(section).getTitle() + " in "
				+ PrefsManager.getInstance().getBestScore(section) + " seconds!");
	}
}
