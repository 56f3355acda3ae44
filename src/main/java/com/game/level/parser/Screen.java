/*
 * Models one screen of a test, read from a screen element: its timing, its click and shake
 * behaviour, and the items it shows. parse reads the screen attributes, then walks the shared
 * parser until it reaches a screen tag. For each item element it builds a ButtonItem or LabelItem
 * and notes whether any has overrides. At play time, itemAt picks the item under a touch.
 * pressButton and releaseButton toggle the pressed state of the return-to-checkpoint button, and
 * itemAt skips that button while it is pressed.
 */
package com.game.level.parser;

import android.content.res.XmlResourceParser;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserException;

import com.alrizo.tmt.application.AppUtils;
import com.game.level.parser.LevelItem.Action;
import com.game.level.parser.LevelItem.ItemType;

public final class Screen
{
	public enum CompleteType
	{
		COMPLETE_NONE,
		COMPLETE_FAIL,
		COMPLETE_CONTINUE
	}
	
	private boolean checkpoint;
	private int duration;
	private Action onClick;
	private CompleteType onDurationComplete;
	private String onShake;
	private String onShakeSound;
	private String onLoadSound;
	
	private ArrayList items = new ArrayList();
	private boolean hasItemOverrides = false;
	private boolean hasShookOverride = false;
	private boolean hasShake = false;
	private boolean passed = false;

	public Screen() {}
	
	public final int parse(XmlResourceParser parser)
	{
		String checkpointAttribute;
		String durationString;
		
	    checkpointAttribute = parser.getAttributeValue(null, "checkpoint");
	    checkpoint = (checkpointAttribute == null) ? false : checkpointAttribute.equals("true");
	    
	    durationString = parser.getAttributeValue(null, "duration");
	    
	    if (durationString == null) {
	    	duration = 0;
	    } else if (AppUtils.isInteger(durationString)) {
	    	// The duration is given in seconds and kept in milliseconds: 3 gives 3000, and 2.5
	    	// goes through the float branch and gives 2500.
	    	duration = Integer.parseInt(durationString) * 1000;
	    } else {
	    	duration = (int)(Float.parseFloat(durationString) * 1000);
	    }
	    
	    String actionType;
	    
	    actionType = parser.getAttributeValue(null, "onclick");
	    // A screen recognizes only fail and continue; other onclick values that items accept
	    // become ACTION_NONE here.
	    if (actionType != null) {
	    	if (actionType.equals("fail")) {
	    		onClick = Action.ACTION_FAIL;
	    	} else if (actionType.equals("continue")) {
	    		onClick = Action.ACTION_CONTINUE;
	    	} else {
	    		onClick = Action.ACTION_NONE;
	    	}
	    } else {
	    	onClick = Action.ACTION_NONE;
	    }
	    
	    String onDurationCompleteType;
	    
	    onDurationCompleteType = parser.getAttributeValue(null, "ondurationcomplete");
	    // Any value other than fail, or a missing attribute, makes StopwatchTask move to the next
	    // screen when the duration runs out.
	    onDurationComplete = (onDurationCompleteType != null && onDurationCompleteType.equals("fail")) ? CompleteType.COMPLETE_FAIL : CompleteType.COMPLETE_CONTINUE;
	    
		onShake = parser.getAttributeValue(null, "onshake");
		onShakeSound = parser.getAttributeValue(null, "onshakesound");
	    onLoadSound = parser.getAttributeValue(null, "onloadsound");
	    // A screen reacts to shaking if it names either a shake target or a shake sound.
	    hasShake = onShake != null || onShakeSound != null;
	    
		try {
			while (true) {
				parser.next();
				if (parser.getEventType() == XmlResourceParser.START_TAG) {
					if (parser.getName().equals("item")) {
						
						LevelItem item;
						
						String itemType = parser.getAttributeValue(null, "type");
						// Only button yields a ButtonItem; every other type, label or not, and an
						// item with no type are parsed as a LabelItem.
						if ("button".equals(itemType)) {
							item = new ButtonItem();
						} else {
							item = new LabelItem();
						}
						
						item.parse(parser);
						items.add(item);
						if (item.hasOverrides()) {
							hasItemOverrides = true;
						}
						if (item.hasShookOverride()) {
							hasShookOverride = true;
						}
					}
				}
				
				// Ends at the next event named screen. It returns 1 when it gets there, -1 on a
				// parse error and -2 on a read error, and keeps the items read so far.
				if (parser.getName().equals("screen")) {
					return 1;
				}
			}
		} catch (XmlPullParserException e) {
			Log.e("Parse - Screen", "Failure of .getEventType or .next, probably bad file format");
			return -1;
		} catch (IOException e) {
			Log.e("IO - Screen", "Unable to read resource file");
			return -2;
		}
	}
	
	/**
	 * Searches the items from last to first, so later items count as being on top. The first hit
	 * whose action is not ACTION_NONE is returned at once. Otherwise it returns the topmost hit
	 * with no action, or null when no item contains the point. Pressed items are ignored.
	 */
	public final LevelItem itemAt(float x, float y)
	{
		LevelItem retItem = null;
		
		for (int i = (items.size() - 1); i >= 0; --i) {
			LevelItem item = (LevelItem) items.get(i);
			if (!item.isPressed() && item.containsPoint(x, y)) {
				if (item.getEffectiveAction() != Action.ACTION_NONE) {
					return item; 
				}
				else {
					if (retItem == null)
						retItem = item;
				}
			}
		}

		return retItem;
	}	
	
	public final void setPassed(boolean passed)
	{
		this.passed = passed;
	}
	
	/**
	 * Checkpoint
	 */
	public final boolean isCheckpoint()
	{
		return checkpoint;
	}
	
	/**
	 * Duration
	 */
	public final int getDuration()
	{
		return duration;
	}
	
	/**
	 * On Click
	 */
	public final Action getOnClick()
	{
		return onClick;
	}
	
	/**
	 * On Duration Complete
	 */
	public final CompleteType getOnDurationComplete()
	{
		return onDurationComplete;
	}

	/**
	 * Items
	 */
	public final ArrayList getItems()
	{
		return items;
	}
	
	/**
	 * Marks as pressed only the first button whose image is returntocheckpoint. It does nothing if
	 * the screen has no such button.
	 */
	public final void pressButton()
	{
		ButtonItem button;
		
		for (int i = 0; i < items.size(); ++i) {
			// The type check must come before the cast, because any item whose type is not button
			// was built as a LabelItem.
			if (((LevelItem)items.get(i)).getItemType() == ItemType.ITEM_BUTTON) {
				button = (ButtonItem)items.get(i);
				if (button.isReturnToCheckpoint()) {
					button.setPressed(true);
					return;
				}
			}
		}
	}
	
	public final void releaseButton()
	{
		ButtonItem button;
		
		for (int i = 0; i < items.size(); ++i) {
			if (((LevelItem)items.get(i)).getItemType() == ItemType.ITEM_BUTTON) {
				button = (ButtonItem)items.get(i);
				if (button.isReturnToCheckpoint()) {
					button.setPressed(false);
					return;
				}
			}
		}
	}
	
	/**
	 * Has Item Overrides
	 */
	public final boolean hasItemOverrides()
	{
		return hasItemOverrides;
	}
	
	/**
	 * Has Shook Override
	 */
	public final boolean hasShookOverride()
	{
		return hasShookOverride;
	}
	
	/**
	 * On Load Sound
	 */
	public final String getOnLoadSound()
	{
		return onLoadSound;
	}
	
	/**
	 * OnShakeSound
	 */
	public final String getOnShakeSound()
	{
		return onShakeSound;
	}

	/**
	 * On Shake
	 */
	public final String getOnShake()
	{
		return onShake;
	}

	/**
	 * Has Shake
	 */
	public final boolean hasShake()
	{
		return hasShake;
	}

	/**
	 * Passed
	 */
	public final boolean isPassed() {
		return passed;
	}
}
