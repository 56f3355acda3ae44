/*
 * Reads a button item from a level XML element: the shared attributes first, then its image source
 * resolved to a drawable id, then any nested override elements up to the item tag.
 */
package com.game.level.parser;

import android.content.res.XmlResourceParser;
import android.util.Log;

import com.alrizo.tmt.application.AppUtils;

public final class ButtonItem extends LevelItem
{
	private boolean returnToCheckpoint;
	private int imageId;
	private String imageSrc;

	/**
	 * Image ID
	 */
	public final int getImageId()
	{
		return imageId;
	}
	
	@Override
	public final void parse(XmlResourceParser parser)
	{
		super.parse(parser);
		
		imageSrc = parser.getAttributeValue(null, "src");
		
		String imageName = AppUtils.normalizeResourceName(imageSrc);
		
		// A normalized image name of returntocheckpoint marks the button that Screen.pressButton
		// and releaseButton look for.
		if (imageName.equals("returntocheckpoint")) {
			returnToCheckpoint = true;
		} else {
			returnToCheckpoint = false;
		}
		
		imageId = AppUtils.getDrawableId(imageName);
		if (imageId == 0) {
			Log.e("Image missing", imageName);
		}
		
		super.parseOverrides(parser);
	}

	/**
	 * Image Source
	 */
	public final String getImageSrc()
	{
		return imageSrc;
	}
	
	/**
	 * Return To Checkpoint
	 */
	public final boolean isReturnToCheckpoint()
	{
		return returnToCheckpoint;
	}
}
