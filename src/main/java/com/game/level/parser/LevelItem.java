/*
 * Base model for an element on a level screen that is shown and may be clicked, filled from an
 * item element of an XML resource. Subclasses call parse for the shared attributes and then
 * parseOverrides, which moves the shared parser through nested override elements until it meets an
 * item tag. Touch handling uses containsPoint to test hits with a padding margin. It also uses
 * getEffectiveAction, which switches to the first override's action once setOverrideActive(true)
 * is called.
 */
package com.game.level.parser;

import android.content.res.XmlResourceParser;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserException;

public class LevelItem
{
	public enum Action
	{
		ACTION_NONE,
		ACTION_CONTINUE,
		ACTION_FAIL,
		ACTION_STARTOVER,
		ACTION_CHECKPOINT,
		ACTION_MAINMENU,
		ACTION_PRETEST
	}
	
	public enum ItemType
	{
		ITEM_UNKNOWN,
		ITEM_BUTTON,
		ITEM_LABEL
	}
	
	public enum ClickType
	{
		TOUCHUPINSIDE, DEFAULT
	}
	
	private ItemType itemType;
	
	private boolean overrideActive;
	private int width;
	private int height;
	protected int posX;
	private int posY;
	private float padding;
	private ClickType clickType;
	
	private boolean pressed;
	private Action onClick;
	private String sound;
	
	/**
	 * Raw list of ItemOverride. It stays null until the first override element is read, and
	 * hasOverrides reports only that null check.
	 */
	private ArrayList overrides;
	
	public void parse(XmlResourceParser parser)
	{
		String actionType;
		
		pressed = false;
		
		height = parser.getAttributeIntValue(null, "height", 0);
		actionType = parser.getAttributeValue(null, "onclick");
		
		if (actionType != null) {
			if (actionType.equals("fail")) {
				onClick = Action.ACTION_FAIL;
			} else if (actionType.equals("continue")) {
				onClick = Action.ACTION_CONTINUE;
			} else if (actionType.equals("startover")) {
				onClick = Action.ACTION_STARTOVER;
			} else if (actionType.equals("checkpoint")) {
				onClick = Action.ACTION_CHECKPOINT;
			} else if (actionType.equals("mainmenu")) {
				onClick = Action.ACTION_MAINMENU;
			} else if (actionType.equals("pretest")) {
				onClick = Action.ACTION_PRETEST;
			} else {
				onClick = Action.ACTION_NONE;
			}
		} else {
			onClick = Action.ACTION_NONE;
		}
		
		//x and y
		posX = parser.getAttributeIntValue(null, "x", 0);
		posY = parser.getAttributeIntValue(null, "y", 0);
		
		// -1 marks a missing padding attribute, because any explicit value of 0 or more takes the
		// first branch below.
		int paddingAttribute = parser.getAttributeIntValue(null, "padding", -1);
		
		// Relies on onClick being set above. Fail items and items with explicit padding get that
		// padding, never below 0. Others get 15 times the engine's density, e.g. 30 at density 2.
		if (getEffectiveAction() == Action.ACTION_FAIL || paddingAttribute >= 0) {
			if (paddingAttribute > 0) {
				padding = paddingAttribute;
			} else {
				padding = 0;
			}
		} else {
			padding = 15f * GameEngine.getInstance().getDensity();
		}
		
		sound = parser.getAttributeValue(null, "sound");
		
		String type = parser.getAttributeValue(null, "type");
		if (type != null) {
			if (type.equals("button")) {
				itemType = ItemType.ITEM_BUTTON;
			} else if (type.equals("label")) {
				itemType = ItemType.ITEM_LABEL;
			} else {
				itemType = ItemType.ITEM_UNKNOWN;
			}
		} else {
			itemType = ItemType.ITEM_UNKNOWN;
		}
		
		width = parser.getAttributeIntValue(null, "width", 0);
		
		String clickTypeAttribute = parser.getAttributeValue(null, "clicktype");
		if (clickTypeAttribute != null && clickTypeAttribute.equals("touchupinside")) {
			clickType = ClickType.TOUCHUPINSIDE;
		} else {
			clickType = ClickType.DEFAULT;
		}
	}
	
	/**
	 * Set Override Active
	 */
	public final void setOverrideActive(boolean active)
	{
		overrideActive = active;
	}
	
	public final boolean containsPoint(float x, float y)
	{
		// Hit test on the rectangle grown by padding on every side, edges included. For example,
		// posX 100, width 50 and padding 30 accept x from 70 to 180.
		return (x >= (posX - padding)) && (x <= (posX + width + padding)) && (y >= (posY - padding)) && (y <= (posY + height + padding));
	}
	
	/**
	 * Reads onward from the current item start tag. Each override start tag becomes an
	 * ItemOverride, set up with this item's size and position before its own attributes are read.
	 * The loop stops at the next start or end tag named item. Parse and read errors are logged and
	 * end the loop, and any overrides read so far are kept.
	 */
	protected final void parseOverrides(XmlResourceParser parser)
	{
		try {
			while (true) {
				parser.next();
				if (parser.getEventType() == XmlResourceParser.START_TAG) {
					if (parser.getName().equals("override")) {
						ItemOverride override = new ItemOverride();
						// These values must be set before override.parse, which keeps the width
						// and height but replaces x and y.
						override.setHeight(height);
						override.setWidth(width);
						override.setPosX(posX);
						override.setPosY(posY);
						override.parse(parser);
						if (overrides == null) overrides = new ArrayList();
						overrides.add(override);
					}
				}
				if (parser.getName().equals("item")) {
					return;
				}
			}
		} catch (XmlPullParserException e) {
			Log.e("Parse - Button", "Failure of .getEventType or .next, probably bad file format");
		} catch (IOException e) {
			Log.e("IO - Button", "Unable to read resource file");
		}
	}
	
	public final void setPressed(boolean pressed)
	{
		this.pressed = pressed;
	}

	/**
	 * ItemType
	 */
	public final ItemType getItemType()
	{
		return itemType;
	}
	
	/**
	 * Width
	 */
	public final int getWidth()
	{
		return width;
	}
	
	/**
	 * Height
	 */
	public final int getHeight()
	{
		return height;
	}
	
	/**
	 * PosX
	 */
	public final int getPosX()
	{
		return posX;
	}
	
	/**
	 * PosY
	 */
	public final int getPosY()
	{
		return posY;
	}
	
	/**
	 * Sound
	 */
	public final String getSound()
	{
		return sound;
	}
	
	/**
	 * Get the action associated with the current item
	 * @return the first override's action while an override is active, otherwise the item's own action
	 */
	public final Action getEffectiveAction() {
		if (overrideActive) {
			// Requires at least one override. While overrides are active, only the first one's
			// action is used.
			return ((ItemOverride)overrides.get(0)).getAction();
		} else {
			return onClick;
		}
	}

	/**
	 * Has Overrides
	 */
	public final boolean hasOverrides()
	{
		return overrides != null;
	}

	/**
	 * Has Shook Override
	 */
	public final boolean hasShookOverride()
	{
		if (overrides == null) return false;
		// Only the first override's type is checked, so a was_shook override later in the list is
		// not reported.
		return ((ItemOverride)overrides.get(0)).getType() == ItemOverride.OverrideType.OVERRIDE_SHOOK;
	}
	
	/**
	 * Pressed
	 */
	public final boolean isPressed()
	{
		return pressed;
	}

	public final ClickType getClickType()
	{
		return clickType;
	}
	
	public final ArrayList getOverrides() {
		return overrides;
	}
}
