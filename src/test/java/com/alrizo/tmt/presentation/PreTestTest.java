/*
 * Opens the pre-test screen for a chosen section and checks its texts, its Facebook and OpenFeint
 * buttons, and how the game's result code decides whether it closes. The last test fixes a screen
 * size to check the engine's scale and offsets and which desk bars the game shows.
 */
package com.alrizo.tmt.presentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import com.alrizo.tmt.R;
import com.alrizo.tmt.application.MoronTestApplication;
import com.alrizo.tmt.application.PrefsManager;
import com.alrizo.tmt.application.SoundManager;
import com.game.level.parser.GameEngine;
import com.openfeint.api.OpenFeint;
import com.openfeint.api.resource.CurrentUser;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/**
 * The pre-test screen, reached from the main menu.
 */
public class PreTestTest extends ScreenTest {

	@After
	public void logOutOfOpenFeint() {
		if (OpenFeint.isUserLoggedIn())
			OpenFeint.logOut();
	}

	private static String text(PreTestActivity preTest, int id) {
		// Reads a text view of the screen by id as a plain string.
		return ((TextView) preTest.findViewById(id)).getText().toString();
	}

	@Test
	public void anIncompleteSectionShowsItsHeadingAndNoPostButton() throws Exception {
		PreTestActivity preTest = openPreTest(2);
		assertEquals("Section 2", text(preTest, R.id.pretest_section));
		assertEquals("Patience", text(preTest, R.id.pretest_title));
		// The date is only checked for being present, since its text changes from day to day.
		assertEquals("Today's agenda", text(preTest, R.id.pretest_agenda));
		assertFalse(text(preTest, R.id.pretest_date).isEmpty());
		assertEquals("Incomplete!", text(preTest, R.id.pretest_complete));
		// Incomplete sections use color7 for this line.
		assertEquals(preTest.getResources().getColor(R.color.color7),
				((TextView) preTest.findViewById(R.id.pretest_complete)).getCurrentTextColor());
		// With no best time there is nothing to post, so the post button is gone.
		assertEquals(View.GONE, preTest.findViewById(R.id.pretest_post).getVisibility());
		// Visible because the stored feint answer is still 0, not -1.
		assertEquals(View.VISIBLE, preTest.findViewById(R.id.openfeint_leaderboard).getVisibility());

		// Section 6 shows a heading of its own in place of "Section 6".
		assertEquals("Themed Section", text(openPreTest(6), R.id.pretest_section));
	}

	@Test
	public void aBestTimeIsShownAndPostedOnceSignedIn() throws Exception {
		PrefsManager.getInstance().setBestScore(3, 7.25f);
		PreTestActivity preTest = openPreTest(3);
		// The stored float prints as "7.25", and this screen writes "Time" with a capital T.
		assertEquals("Best Time: 7.25", text(preTest, R.id.pretest_complete));
		View post = preTest.findViewById(R.id.pretest_post);
		assertEquals(View.VISIBLE, post.getVisibility());

		post.performClick();
		// Without a session the click only tries to sign in, and that attempt is turned down.
		assertEquals("sign-in turned down", ShadowLog.getLogsForTag("Facebook").get(0).msg);
		((MoronTestApplication) preTest.getApplication()).getFacebookHelper().getFacebook().setAccessToken("token");
		post.performClick();
		preTest.findViewById(R.id.pretest_share).performClick();
		// Post sends publishResult's text and share sends publishPass's, in that order after the
		// sign-in entry.
		assertEquals("post: I passed Snow Day in 7.25 seconds!", ShadowLog.getLogsForTag("Facebook").get(1).msg);
		assertEquals("post: I am taking Snow Day of the test!", ShadowLog.getLogsForTag("Facebook").get(2).msg);
	}

	@Test
	public void startOpensTheGameAndItsMainMenuResultClosesThisScreenToo() throws Exception {
		PreTestActivity preTest = openPreTest(1);
		preTest.findViewById(R.id.pretest_start).performClick();
		ShadowActivity.IntentForResult game = shadowOf(preTest).getNextStartedActivityForResult();
		assertEquals(GameActivity.class.getName(), game.intent.getComponent().getClassName());
		// The game is started for a result with request code 32.
		assertEquals(32, game.requestCode);

		// Result 6 keeps this screen open, while result 5 closes it as well.
		shadowOf(preTest).receiveResult(game.intent, 6, null);
		assertFalse(preTest.isFinishing());
		shadowOf(preTest).receiveResult(game.intent, 5, null);
		assertTrue(preTest.isFinishing());

		PreTestActivity other = openPreTest(1);
		other.findViewById(R.id.pretest_back).performClick();
		assertTrue(other.isFinishing());
	}

	@Test
	public void afterNoTheLeaderboardIsHidden() throws Exception {
		PrefsManager.getInstance().setInt("enable_feint", -1);
		// Answering no hides the leaderboard with INVISIBLE, which keeps its space in the layout.
		assertEquals(View.INVISIBLE, openPreTest(1).findViewById(R.id.openfeint_leaderboard).getVisibility());
	}

	@Test
	public void openFeintLoginsSetTheMarketAndTheDashboardLowersTheVolume() throws Exception {
		PreTestActivity preTest = openPreTest(5);
		// Logging in stores the user id as the market, and logging out clears it back to "".
		OpenFeint.logIn(new CurrentUser("4242"));
		assertEquals("4242", PrefsManager.getInstance().getMarket());
		OpenFeint.logOut();
		assertEquals("", PrefsManager.getInstance().getMarket());

		preTest.findViewById(R.id.openfeint_leaderboard).performClick();
		// Section 5 uses leaderboardIds[4], 1070405.
		assertEquals("leaderboard 1070405", ShadowLog.getLogsForTag("OpenFeint").get(0).msg);
		soundPool().clearPlayed();
		SoundManager.getInstance().playSound("click");
		// The volume is shared, so the dashboard's lower setting also reaches the effects played
		// afterwards.
		assertEquals(0.3f, soundPool().getResourcePlaybacks(R.raw.click).get(0).leftVolume, 0.001f);
	}

	@Test
	@Config(qualifiers = "w800dp-h480dp")
	public void theSceneIsScaledIntoTheFrameAndCentredBetweenTheBarsForItsScale() throws Exception {
		PreTestActivity preTest = openPreTest(1);
		GameEngine engine = GameEngine.getInstance();
		// These values fit a 480 by 320 scene on an 800 by 480 frame: the smaller ratio is 480 /
		// 320 = 1.5, the scaled width is 720, and (800 - 720) / 2 = 40 is left on each side, with
		// 0 above.
		assertEquals(1.5f, engine.getScale(), 0.001f);
		assertEquals(40, engine.getOffsetX());
		assertEquals(0, engine.getOffsetY());

		preTest.findViewById(R.id.pretest_start).performClick();
		GameActivity game = Robolectric.buildActivity(GameActivity.class,
				shadowOf(preTest).getNextStartedActivityForResult().intent).setup().get();
		// For this width the game shows the 800 left bar and hides the 480 bar and the top bar.
		assertEquals(View.VISIBLE, game.findViewById(R.id.deskbarleft_800).getVisibility());
		assertEquals(View.GONE, game.findViewById(R.id.deskbarleft_480).getVisibility());
		assertEquals(View.GONE, game.findViewById(R.id.deskbartop).getVisibility());
	}
}
