/*
 * Keeps one SoundPool of effects keyed by resource name and one lazily made looping MediaPlayer
 * for R.raw.music, both at a shared volume. Each play call reads its flag from PrefsManager at
 * that moment. Turning a flag off therefore blocks later starts but does not stop music that is
 * already playing; pauseMusic or resetMusic does that.
 */
package com.alrizo.tmt.application;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.SoundPool;

import com.alrizo.tmt.R;

import java.lang.reflect.Field;
import java.util.HashMap;

/**
 * Sound effects from res/raw by normalized name, played while flag 2 is on, and the looping music,
 * played while flag 1 is on. The last instance constructed is the one getInstance returns.
 */
public final class SoundManager {

	private static SoundManager instance;
	private final Context context;
	/**
	 * At most four effects play at once.
	 */
	private final SoundPool soundPool = new SoundPool.Builder().setMaxStreams(4).build();
	private final HashMap<String, Integer> sounds = new HashMap<String, Integer>();
	private MediaPlayer music;
	private float volume = 1.0f;

	public SoundManager(Context context) {
		this.context = context;
		// The pool loads in the background, so every effect is loaded here, before it is asked for.
		for (Field field : R.raw.class.getFields()) {
			try {
				// R.raw field names are already resource names, lowercase and without an
				// extension, which is why playSound normalizes the caller's name; load returns the
				// pool's sound id, stored under that name.
				if (field.getInt(null) != R.raw.music)
					sounds.put(field.getName(), soundPool.load(context, field.getInt(null), 1));
			} catch (IllegalAccessException e) {
				// R's fields are public
			}
		}
		instance = this;
	}

	public static SoundManager getInstance() {
		return instance;
	}

	/**
	 * Plays nothing for a null or unknown name, or while sound effects are off.
	 */
	public void playSound(String name) {
		if (name == null || !PrefsManager.getInstance().getFlag(2))
			return;
		// "Click.wav" is looked up as "click".
		Integer sound = sounds.get(AppUtils.normalizeResourceName(name));
		// Priority 1, no loop, normal rate.
		if (sound != null)
			soundPool.play(sound, volume, volume, 1, 0, 1.0f);
	}

	public void playMusic() {
		if (!PrefsManager.getInstance().getFlag(1))
			return;
		// Made once and kept, so later calls only restart a paused player.
		if (music == null) {
			music = MediaPlayer.create(context, R.raw.music);
			// null when the track cannot be decoded
			if (music == null)
				return;
			music.setLooping(true);
			music.setVolume(volume, volume);
		}
		if (!music.isPlaying())
			music.start();
	}

	public void pauseMusic() {
		if (music != null && music.isPlaying())
			music.pause();
	}

	public void resumeMusic() {
		// Same as playMusic, so it also honours flag 1 and may create the player.
		playMusic();
	}

	/**
	 * Stops the music and goes back to its start.
	 */
	public void resetMusic() {
		pauseMusic();
		if (music != null)
			music.seekTo(0);
	}

	public void setVolume(float volume) {
		// Effects take the new volume on their next play; only the music changes at once.
		this.volume = volume;
		if (music != null)
			music.setVolume(volume, volume);
	}
}
