/*
 * Builds each menu activity on its own and checks what a button stores in PrefsManager or changes
 * in SoundManager, and which activity it starts.
 */
package com.alrizo.tmt.presentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;

import com.alrizo.tmt.R;
import com.alrizo.tmt.application.PrefsManager;
import com.alrizo.tmt.application.SoundManager;
import com.game.level.parser.GameEngine;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The feint approval question, the main menu and the options.
 */
public class MenusTest extends ScreenTest {

	@Test
	public void feintYesAndNoStoreTheAnswerAndOpenTheMainMenu() {
		// Pairs each button id with the value it stores: 1 for yes and -1 for no; either nonzero
		// value sends later launches to the main menu.
		int[][] answers = { { R.id.enable_feint, 1 }, { R.id.disable_feint, -1 } };
		for (int[] answer : answers) {
			Activity approval = Robolectric.buildActivity(FeintApprovalActivity.class).setup().get();
			approval.findViewById(answer[0]).performClick();
			assertEquals(answer[1], PrefsManager.getInstance().getInt("enable_feint"));
			assertEquals(MainMenuActivity.class.getName(),
					shadowOf(approval).getNextStartedActivity().getComponent().getClassName());
			assertTrue(approval.isFinishing());
		}
	}

	@Test
	public void mainMenuListsEverySectionAndOpensItsPreTestOrTheOptions() {
		Activity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
		ViewGroup sections = (ViewGroup) menu.findViewById(R.id.mainmenu_sections);
		// Six sections, one for each section icon found.
		assertEquals(6, sections.getChildCount());
		assertEquals("Basics", ((Button) sections.getChildAt(0)).getText().toString());
		assertEquals("Holiday Special", ((Button) sections.getChildAt(5)).getText().toString());

		sections.getChildAt(3).performClick();
		// The fourth button, index 3, sets test id 4.
		assertEquals(4, GameEngine.getTestId());
		Intent preTest = shadowOf(menu).getNextStartedActivity();
		assertEquals(PreTestActivity.class.getName(), preTest.getComponent().getClassName());
		assertEquals(4, ((TestSection) preTest.getSerializableExtra("item")).getSectionNumber());

		menu.findViewById(R.id.mainmenu_options).performClick();
		assertEquals(OptionsActivity.class.getName(),
				shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void optionsRestoreAndStoreTheFlagsAndMusicAndSoundFollowThem() throws Exception {
		// Gives the music resource's URI a 1000 ms duration so the shadow player can prepare what
		// MediaPlayer.create asks for.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.alrizo.tmt/" + R.raw.music),
				new ShadowMediaPlayer.MediaInfo(1000, 0));
		MediaPlayer[] music = new MediaPlayer[1];
		// Captures the player SoundManager creates so the test can inspect it.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> music[0] = player);
		// Turned off before the screen opens, so the checkbox has to restore it.
		PrefsManager.getInstance().setFlag(1, false);

		Activity options = Robolectric.buildActivity(OptionsActivity.class).setup().get();
		CheckBox musicBox = (CheckBox) options.findViewById(R.id.options_music);
		CheckBox soundBox = (CheckBox) options.findViewById(R.id.options_sound);
		assertFalse(musicBox.isChecked());
		assertTrue(soundBox.isChecked());
		SoundManager.getInstance().resumeMusic();
		// playMusic returns before creating a player while flag 1 is off.
		assertEquals("no music while flag 1 is off", null, music[0]);

		musicBox.performClick();
		assertTrue(PrefsManager.getInstance().getFlag(1));
		// Turning the music on stores the flag and starts the looping track.
		assertTrue(music[0].isPlaying());
		musicBox.performClick();
		assertFalse(PrefsManager.getInstance().getFlag(1));
		// Turning it off pauses the track and rewinds it to 0, as resetMusic does.
		assertFalse(music[0].isPlaying());
		assertEquals(0, music[0].getCurrentPosition());

		soundBox.performClick();
		assertFalse(PrefsManager.getInstance().getFlag(2));
		// Clears earlier plays so the check below sees only this one.
		soundPool().clearPlayed();
		SoundManager.getInstance().playSound("click");
		assertFalse(soundPool().wasResourcePlayed(R.raw.click));

		options.findViewById(R.id.options_facebook).performClick();
		// No real sign-in happens here; the declined sign-in is logged under "Facebook".
		assertEquals("sign-in turned down", ShadowLog.getLogsForTag("Facebook").get(0).msg);
		options.findViewById(R.id.options_back).performClick();
		assertTrue(options.isFinishing());
	}
}
