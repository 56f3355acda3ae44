package com.openfeint.api.resource;

/**
 * Stand-in for the OpenFeint player who is logged in.
 */
public class CurrentUser extends User {

	public CurrentUser(String id) {
		super(id);
	}
}
