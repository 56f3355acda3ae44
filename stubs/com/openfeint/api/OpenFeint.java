package com.openfeint.api;

import android.content.Context;

import com.openfeint.api.resource.CurrentUser;

/**
 * Stand-in for the OpenFeint sign-in and leaderboard service, which cannot be had. Nobody is
 * logged in until a caller's own logIn, which tells the delegate given to initialize.
 */
public final class OpenFeint {

	private static OpenFeintDelegate delegate;
	private static CurrentUser currentUser;

	/**
	 * Context and settings are ignored; OpenFeint's own initialize uses them to start its service.
	 */
	public static void initialize(Context context, OpenFeintSettings settings, OpenFeintDelegate openFeintDelegate) {
		delegate = openFeintDelegate;
	}

	public static boolean isUserLoggedIn() {
		return currentUser != null;
	}

	public static CurrentUser getCurrentUser() {
		return currentUser;
	}

	public static void logIn(CurrentUser user) {
		currentUser = user;
		if (delegate != null)
			delegate.userLoggedIn(user);
	}

	public static void logOut() {
		CurrentUser user = currentUser;
		currentUser = null;
		if (delegate != null)
			delegate.userLoggedOut(user);
	}

	public static void dashboardAppeared() {
		if (delegate != null)
			delegate.onDashboardAppear();
	}
}
