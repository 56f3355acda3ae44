/*
 * Models one test read from a test element: its id, allowed continues, name, visual effects and
 * the screens it contains. It builds the screens by passing the shared parser to Screen.parse for
 * each screen element until it reaches a test tag. It also tracks the best time and how many
 * continues the player has used.
 */
package com.game.level.parser;

import android.content.res.XmlResourceParser;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserException;

import com.alrizo.tmt.application.PrefsManager;

public final class Test
{
	private static boolean isOn(String string)
	{
		if (string == null) {
			return false;
		} else {
			return string.equals("on");
		}
	}
	
	private int id;
	private float bestTime;
	private int continues;
	private int usedContinues = 0;
	private String name;
	private boolean snowEffect;
	private boolean foodEffect;
	
	private ArrayList screens = new ArrayList();
	
	public Test() {}
	
	public final float getBestTime() {
		return bestTime;
	}
	
	public final int parse(XmlResourceParser parser)
	{
		id = parser.getAttributeIntValue(null, "id", 0);
		// The best time starts from the stored best score for this id, not from the file.
		bestTime = PrefsManager.getInstance().getBestScore(id);
		continues = parser.getAttributeIntValue(null, "continues", 0);
		name = parser.getAttributeValue(null, "name");
		snowEffect = isOn(parser.getAttributeValue(null, "snowEffect"));
		foodEffect = isOn(parser.getAttributeValue(null, "foodEffect"));
		
		try {
			while (true) {
				parser.next();
				if (parser.getEventType() == XmlResourceParser.START_TAG) {
					if (parser.getName().equals("screen")) {
						Screen screen = new Screen();
						screen.parse(parser);
						screens.add(screen);
					}
				}
				// Returns 1 on reaching a tag named test, -1 on a parse error and -2 on a read
				// error.
				if (parser.getName().equals("test")) {
					return 1;
				}
			}
		} catch (XmlPullParserException e) {
			Log.e("Parse - Test", "Failure of .getEventType or .next, probably bad file format");
			return -1;
		} catch (IOException e) {
			Log.e("IO - Test", "Unable to read resource file");
			return -2;
		}
	}
	
	/**
	 * An index of 1 or more is treated as one-based, so 1 returns the first screen. An index of 0
	 * also returns the first screen.
	 */
	public final Screen getScreen(int index)
	{
		if (index > 0) {
			return ((Screen)screens.get(index-1));
		} else {
			return ((Screen)screens.get(index));
		}
	}
	
	public final void setBestTime(float bestTime)
	{
		this.bestTime = bestTime;
	}
	
	public final int getId()
    {
    	return id;
    }

	public final int getContinues()
	{
		return continues;
	}

	public final boolean hasSnowEffect()
	{
		return snowEffect;
	}

	public final ArrayList getScreens() {
		return screens;
	}

	public final int getRemainingContinues()
	{
		// With 2 continues allowed and none used, this gives 3.
		return continues - usedContinues + 1;
	}
	
	public final void resetContinues() {
		usedContinues = 0;
	}
	
	/**
	 * Counts one continue and returns true once more than the allowed number have been used; with
	 * continues 2, the third call is the first to return true.
	 */
	public final boolean useContinue() {
		++usedContinues;
		return usedContinues > continues;
	}

	public final boolean hasFoodEffect()
    {
    	return foodEffect;
    }
}
