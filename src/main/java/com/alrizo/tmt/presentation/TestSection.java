/*
 * Serializable value holding a section number, passed between screens in intent extras, from which
 * the section's icon name and localized title are built.
 */
package com.alrizo.tmt.presentation;

import com.alrizo.tmt.application.AppUtils;

import java.io.Serializable;

public final class TestSection implements Serializable
{
	private int sectionNumber;
	
	public TestSection(int sectionNumber)
	{
		this.sectionNumber = sectionNumber;
	}
	
	public final int getSectionNumber()
	{
		return sectionNumber;
	}
	
	public final String getIconName()
	{
		return "testicon_section" + sectionNumber;
	}
	
	public final String getTitle()
	{
		String title;
		try
		{
			// Example: section 3 reads "test3_title", and if the lookup throws
			// NullPointerException the title is "Section 3".
			title = AppUtils.getStringResource("test" + sectionNumber + "_title");
		}
		catch (NullPointerException e)
		{
			title = "Section " + sectionNumber;
		}
		return title;
	}
}
