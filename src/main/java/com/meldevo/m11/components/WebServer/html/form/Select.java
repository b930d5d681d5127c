/*
 * Models a SELECT element; after the constructor sets the tag, the name, size, multiple and
 * onChange settings are stored as options on HTMLTagWithClassStyle.
 */
package com.meldevo.m11.components.WebServer.html.form;

import com.meldevo.m11.components.webserver.html.HTMLTagWithClassStyle;

public class Select extends HTMLTagWithClassStyle
{
	private static final String kTag = "SELECT";
	
	private static final String kMultipleOption = "multiple";
	private static final String kNameOption = "name";
	private static final String kSizeOption = "size";
	private static final String kOnChangeOption = "onChange";
	
	// ########## Constructors
	
	public Select()
	{
		setTag(Select.kTag);
	}
	
	public Select(String name)
	{
		// Sets the tag first.
		this();
		setName(name);
	}
	
	// ********** Public Methods >>>>>>>>>>
	
	public void setName(String name)
	{
		setOption(Select.kNameOption, name);
	}
	
	public void setMultiple(boolean multiple)
	{
		// Only true stores multiple with the value yes; false sets nothing, so an earlier true is
		// kept.
		if (multiple)
			setOption(Select.kMultipleOption, "yes");
	}
	
	public void setSize(String size)
	{
		setOption(Select.kSizeOption, size);
	}
	
	public void setOnChange(String onChange) {
		
		setOption(Select.kOnChangeOption, onChange);
	}
}
