/*
 * Reads a text label item: its alignment, text, font size and colour, plus the shared attributes
 * and nested overrides that LevelItem handles.
 */
package com.game.level.parser;

import android.content.res.XmlResourceParser;
import android.graphics.Paint;
import android.view.Gravity;

public final class LabelItem extends LevelItem
{
	private Paint.Align align;
	private float fontSize;
	private String fontColor;
	private String text;

	/**
	 * Text
	 */	
	public final String getText()
    {
	    return text;
    }

	@Override
	public final void parse(XmlResourceParser parser)
	{
		String alignType;
		
	    alignType = parser.getAttributeValue(null, "align");
	    
	    // Alignment is read before super.parse. Anything other than center or right, or no align
	    // attribute at all, gives LEFT.
	    if (alignType != null) {
	    	if (alignType.equals("center")) {
	    		align = Paint.Align.CENTER;
	    	} else if (alignType.equals("right")) {
	    		align = Paint.Align.RIGHT;
	    	} else {
	    		align = Paint.Align.LEFT;
	    	}
	    } else {
	    	align = Paint.Align.LEFT;
	    }
	    
	    super.parse(parser);
	    
	    text = parser.getAttributeValue(null, "text");
	    // The font size is read as an integer with a default of 0 and then widened to float.
	    fontSize = parser.getAttributeIntValue(null, "fontsize", 0);
	    fontColor = parser.getAttributeValue(null, "fontcolor");
	    
	    super.parseOverrides(parser);
    }

	/**
	 * Font Size
	 */
	public final float getFontSize()
	{
		return fontSize;
	}
	
	/**
	 * Font Color
	 */
	public final String getFontColor()
	{
		// When no fontcolor was given, this returns opaque black as an ARGB hex string.
		if (fontColor != null) return fontColor;
		else return "#FF000000";
	}
	
	public final int getGravity()
	{
		switch (align) {
			case CENTER:
				return Gravity.CENTER;
			case RIGHT:
				return Gravity.RIGHT;
			default:
				return Gravity.LEFT;
		}
	}
}
