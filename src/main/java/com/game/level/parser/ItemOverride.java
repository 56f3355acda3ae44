/*
 * Holds another look and behaviour for a level item, read from a nested override element.
 * LevelItem sets width, height and position from the owning item before it calls parse. parse
 * never reads width or height, so those keep the item's values. The type says which game condition
 * the override belongs to. While the item's override is active, its action takes the place of the
 * item's own.
 */
package com.game.level.parser;

import android.content.res.XmlResourceParser;
import android.util.Log;

import com.alrizo.tmt.application.AppUtils;
import com.game.level.parser.LevelItem.Action;

public final class ItemOverride
{
	public enum OverrideType
	{
		OVERRIDE_NONE,
		OVERRIDE_SHOOK,
		OVERRIDE_ORIENTATION,
		OVERRIDE_NEW_BEST_SCORE
	}
	
	private LevelItem.Action action;
	private OverrideType type;
	private String text;
	private int imageId;
	private int value;
	private int width;
	private int height;
	private int posX;
	private int posY;
	private String sound;

	/**
	 * Override
	 */
	public ItemOverride() {}
	
	/**
	 * Sound
	 */
	public final String getSound()
	{
		return sound;
	}
	
	/**
	 * Width
	 * @param width Set Width Property
	 */
	public final void setWidth(int width)
	{
		this.width = width;
	}
	
	/**
	 * Parse
	 * @param parser XmlResourceParser
	 */
	public final void parse(XmlResourceParser parser)
	{
		String imageSrc;
		
		imageSrc = parser.getAttributeValue(null, "src");
		
		// With no src attribute, imageId stays 0, which is the value the code treats as a missing
		// image.
		if (imageSrc != null) {
			String imageName = AppUtils.normalizeResourceName(imageSrc);
			
			imageId = AppUtils.getDrawableId(imageName);
			if (imageId == 0) {
				Log.e("Image missing", imageName);
			}
		}
		
		text = parser.getAttributeValue(null, "text");

		String actionType;
		
	    actionType = parser.getAttributeValue(null, "onclick");
	    // Only continue is recognized here; every other onclick value, even those LevelItem maps
	    // such as fail, becomes ACTION_NONE.
	    action = (actionType != null && actionType.equals("continue")) ? Action.ACTION_CONTINUE : Action.ACTION_NONE;
	    
	    String overrideType;
	    
	    overrideType = parser.getAttributeValue(null, "type");
	    
    	// An unknown or absent type becomes OVERRIDE_NONE; was_shook is the only type that
    	// LevelItem.hasShookOverride looks for.
    	if (overrideType != null) {
    		if (overrideType.equals("orientation")) {
    			type = OverrideType.OVERRIDE_ORIENTATION;
    		} else if (overrideType.equals("was_shook")) {
    			type = OverrideType.OVERRIDE_SHOOK;
    		} else if (overrideType.equals("new_best_score")) {
    			type = OverrideType.OVERRIDE_NEW_BEST_SCORE;
    		} else {
    			type = OverrideType.OVERRIDE_NONE;
    		}
    	} else {
    		type = OverrideType.OVERRIDE_NONE;
    	}
	    
	    value = parser.getAttributeIntValue(null, "value", 0);
	    
	    // These replace the position set by LevelItem, so an override with no x or y sits at 0 on
	    // that axis, not at the item's position.
	    posX = parser.getAttributeIntValue(null, "x", 0);
	    posY = parser.getAttributeIntValue(null, "y", 0);
	    
	    sound = parser.getAttributeValue(null, "sound");
	}
	
	public final String getText()
    {
    	return text;
    }
	
	/**
	 * Height
	 * @param height Set Height Property
	 */
	public final void setHeight(int height)
	{
		this.height = height;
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
	 * @param posX Set PosX Property
	 */
	public final void setPosX(int posX)
	{
		this.posX = posX;
	}
	
	/**
	 * PosY
	 * @param posY Set PosY Property
	 */
	public final void setPosY(int posY)
	{
		this.posY = posY;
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
	 * Type
	 */
	public final OverrideType getType() {
		return type;
	}

	/**
	 * Value
	 */
	public final int getValue() {
		return value;
	}

	/**
	 * Image ID
	 */
	public final int getImageId() {
		return imageId;
	}

	/**
	 * Action
	 */
	public final Action getAction() {
		return action;
	}
}
