package com.openfeint.api;

import com.openfeint.api.resource.CurrentUser;
import com.openfeint.api.resource.User;

/**
 * Stand-in for the OpenFeint service's listener: told of the dashboard and of logins.
 */
public abstract class OpenFeintDelegate {

	public void onDashboardAppear() {
	}

	public void onDashboardDisappear() {
	}

	public void userLoggedIn(CurrentUser user) {
	}

	public void userLoggedOut(User user) {
	}
}
