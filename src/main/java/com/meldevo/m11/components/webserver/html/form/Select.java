/*
 * Builds a select element whose name and id start equal, with size, multiple and onchange held as
 * options of the inherited tag.
 */
package com.meldevo.m11.components.webserver.html.form;

import com.meldevo.m11.components.webserver.html.HTMLTagWithClassStyle;
import com.meldevo.m11.components.webserver.html.HTMLwithId;

public class Select
extends HTMLTagWithClassStyle
implements HTMLwithId
{
	private static final String kTag = "select";
	
	private static final String kMultipleOption = "multiple";
	private static final String kNameOption = "name";
	private static final String kSizeOption = "size";
	private static final String kOnChangeOption = "onchange";
	
	
	public Select(String aName)
	{
		setCssClass("dropdown");
		setTag(kTag);
		setName(aName);
		// The id mirrors the name, so Select("country") gets both name and id country.
		setId(aName);
	}
	
	@Override
	public void setName(String aName)
	{
		setOption(kNameOption, aName);
	}
	
	public void setMultiple(boolean aMultiple)
	{
		// Only true has an effect: false leaves any earlier multiple option in place rather than
		// clearing it.
		if(aMultiple)
		{
			setOption(kMultipleOption,"yes");
		}
	}
	
	public void setSize(String aSize)
	{
		setOption(kSizeOption, aSize);
	}
	
	public void setOnChange(String aScript)
	{
		setOption(kOnChangeOption, aScript);
	}
}
