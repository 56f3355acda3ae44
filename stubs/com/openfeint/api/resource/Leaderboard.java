package com.openfeint.api.resource;

/**
 * Stand-in for an OpenFeint leaderboard, known by its id.
 */
public final class Leaderboard {

	final String id;

	public Leaderboard(String id) {
		this.id = id;
	}
}
