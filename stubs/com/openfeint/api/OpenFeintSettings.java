package com.openfeint.api;

/**
 * Stand-in for the OpenFeint service's settings: the stand-in needs none of them.
 */
public final class OpenFeintSettings {

	/**
	 * Every argument is ignored here.
	 */
	public OpenFeintSettings(String name, String productKey, String productSecret, String appId) {
	}
}
