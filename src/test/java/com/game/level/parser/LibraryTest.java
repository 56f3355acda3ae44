/*
 * Loads the level library through the GameEngine singleton and checks the parsed tests, screens,
 * items, overrides and their attributes. It then checks how a screen picks the item under a tap.
 * Tests sit in the engine's private tests map, read by reflection with the id as text as the key.
 * Screens are looked up by a number that starts at 1, and items and overrides by their 0-based
 * place in a list.
 */
package com.game.level.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.Gravity;

import com.alrizo.tmt.R;
import com.game.level.parser.ItemOverride.OverrideType;
import com.game.level.parser.LevelItem.Action;
import com.game.level.parser.LevelItem.ClickType;
import com.game.level.parser.Screen.CompleteType;

import java.lang.reflect.Field;
import java.util.HashMap;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The library loads through the engine with every attribute that the parsers read.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

	private static Test test(int id) throws ReflectiveOperationException {
		Field tests = GameEngine.class.getDeclaredField("tests");
		tests.setAccessible(true);
		// "" + id turns 3 into "3"; a missing key gives null rather than an exception, which the
		// check for id 7 relies on.
		return (Test) ((HashMap) tests.get(GameEngine.getInstance())).get("" + id);
	}

	private static LevelItem item(Test test, int screen, int index) {
		// getItems is read as an untyped list, hence the cast; index is the item's place in the
		// screen's list.
		return (LevelItem) test.getScreen(screen).getItems().get(index);
	}

	private static ItemOverride override(LevelItem item, int index) {
		return (ItemOverride) item.getOverrides().get(index);
	}

	@org.junit.Test
	public void everyTestScreenItemAndOverrideIsRead() throws Exception {
		// Loading must come first, since every lookup below reads the map that it fills.
		assertEquals(1, GameEngine.getInstance().loadTests());
		for (int id = 1; id <= 6; id++)
			assertEquals(id, test(id).getId());
		// Id 7 must be absent, which bounds the run of ids checked above.
		assertNull(test(7));

		Test basics = test(1);
		assertEquals(2, basics.getContinues());
		assertEquals(5, basics.getScreens().size());
		assertFalse(basics.hasSnowEffect() || basics.hasFoodEffect());
		assertTrue(test(3).hasSnowEffect());
		assertTrue(test(4).hasFoodEffect());

		Screen first = basics.getScreen(1);
		assertSame(Action.ACTION_FAIL, first.getOnClick());
		assertEquals("ding", first.getOnLoadSound());
		LabelItem label = (LabelItem) item(basics, 1, 0);
		assertEquals("Tap the blue circle", label.getText());
		assertEquals(28f, label.getFontSize(), 0f);
		// Colours keep the form they were written in: this one has no leading #, unlike the one on
		// screen 5.
		assertEquals("000000", label.getFontColor());
		assertEquals(Gravity.CENTER, label.getGravity());
		assertEquals(400, label.getWidth());
		ButtonItem blue = (ButtonItem) item(basics, 1, 2);
		assertEquals(R.drawable.bluecircle, blue.getImageId());
		assertSame(Action.ACTION_CONTINUE, blue.getEffectiveAction());
		assertEquals("ding", blue.getSound());
		assertEquals(300, blue.getPosX());
		assertEquals(120, blue.getPosY());
		assertTrue(basics.getScreen(2).isCheckpoint());
		LevelItem square = item(basics, 3, 1);
		assertSame(ClickType.TOUCHUPINSIDE, square.getClickType());
		assertTrue("padding 10 widens the hit box", square.containsPoint(181, 229));
		assertSame(OverrideType.OVERRIDE_NEW_BEST_SCORE, override(item(basics, 4, 0), 0).getType());
		assertEquals(R.drawable.newbest, override(item(basics, 4, 0), 0).getImageId());
		ButtonItem checkpoint = (ButtonItem) item(basics, 5, 2);
		assertTrue(checkpoint.isReturnToCheckpoint());
		assertSame(Action.ACTION_CHECKPOINT, checkpoint.getEffectiveAction());
		assertEquals("#FFB71C1C", ((LabelItem) item(basics, 5, 1)).getFontColor());
		// parseColor throws IllegalArgumentException on text it cannot read, so this line fails
		// the test unless Android accepts the stored form with its # and alpha.
		Color.parseColor(((LabelItem) item(basics, 5, 1)).getFontColor());

		Screen wait = test(2).getScreen(1), quick = test(2).getScreen(2);
		// Both outcomes of a timed screen are covered: continue after the 2000 one and fail after
		// the 1500 one.
		assertEquals(2000, wait.getDuration());
		assertSame(CompleteType.COMPLETE_CONTINUE, wait.getOnDurationComplete());
		assertEquals(1500, quick.getDuration());
		assertSame(CompleteType.COMPLETE_FAIL, quick.getOnDurationComplete());

		Screen shake = test(3).getScreen(1), stuck = test(3).getScreen(2);
		assertTrue(shake.hasShake());
		// The shake action stays as raw text, unlike onClick and item actions, which are Action
		// constants.
		assertEquals("continue", shake.getOnShake());
		assertEquals("shake", shake.getOnShakeSound());
		assertTrue(stuck.hasShookOverride());
		ItemOverride open = override(item(test(3), 2, 1), 0);
		assertEquals(R.drawable.openbox, open.getImageId());
		assertSame(Action.ACTION_CONTINUE, open.getAction());
		assertEquals(200, open.getPosX());
		assertEquals(110, open.getPosY());
		assertEquals(100, open.getWidth());
		assertEquals("shake", open.getSound());
		// Overrides can replace a label's text as well as an item's image, action, position, width
		// and sound.
		assertEquals("Now tap the box", override(item(test(3), 2, 0), 0).getText());

		LevelItem compass = item(test(4), 1, 3);
		assertTrue(test(4).getScreen(1).hasItemOverrides());
		assertSame(OverrideType.OVERRIDE_ORIENTATION, override(compass, 0).getType());
		// Overrides are read in order, so index 2 is the compass's third override.
		assertEquals(4, override(compass, 2).getValue());
		assertEquals(Gravity.RIGHT, ((LabelItem) item(test(4), 2, 1)).getGravity());
	}

	@org.junit.Test
	public void aTapTakesTheTopmostItemWithAnActionElseTheLastListedWithout() throws Exception {
		// Each test method loads the library itself rather than relying on the other test having
		// done it.
		GameEngine.getInstance().loadTests();
		Screen dark = test(5).getScreen(1);
		assertSame(item(test(5), 1, 2), dark.itemAt(390, 240));
		// Item 0 is listed first, yet it must win here over the label above it: an item with an
		// action beats any without one.
		assertSame("the background that fails covers the label", item(test(5), 1, 0), dark.itemAt(240, 40));
		Screen fail = test(1).getScreen(5);
		assertSame(item(test(1), 5, 1), fail.itemAt(240, 60));
		// After pressButton, the same point must resolve to item 0, because the pressed item is
		// passed over.
		fail.pressButton();
		assertSame("a pressed item takes no taps", item(test(1), 5, 0), fail.itemAt(90, 230));
	}
}
