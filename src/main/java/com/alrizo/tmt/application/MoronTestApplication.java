/*
 * Builds the shared objects once per process. Each constructor registers its own instance, so the
 * results of new are discarded and reached later through getInstance or getFacebookHelper.
 */
package com.alrizo.tmt.application;

import android.app.Application;

import com.game.level.parser.GameEngine;

/**
 * Readies the preferences, the sounds and the engine that every screen relies on.
 */
public class MoronTestApplication extends Application {

	private FacebookHelper facebookHelper;

	@Override
	public void onCreate() {
		super.onCreate();
		new PrefsManager(this);
		new SoundManager(this);
		new GameEngine(this);
		facebookHelper = new FacebookHelper();
	}

	public FacebookHelper getFacebookHelper() {
		return facebookHelper;
	}
}
