/*
 * Models a FONT element: construction sets the tag name, and the color, face and size setters each
 * store their string under the matching option key on HTMLTagWithOptions.
 */
package com.meldevo.m11.components.WebServer.html.font;

import com.meldevo.m11.components.webserver.html.HTMLTagWithOptions;

public class Font extends HTMLTagWithOptions
{
	private static final String kTag = "FONT";

	private static final String kColorOption = "color";
	private static final String kFaceOption = "face";
	private static final String kSizeOption = "size";
	
	// ########## Constructors
	
	public Font()
	{
		setTag(Font.kTag);
	}
	
	// ********** Public Methods >>>>>>>>>>
	
	public void setColor(String color)
	{
		setOption(Font.kColorOption, color);
	}
	
	public void setFace(String face)
	{
		setOption(Font.kFaceOption, face);
	}
	
	/**
	 * Size is a string and is passed on unchecked.
	 */
	public void setSize(String size)
	{
		setOption(Font.kSizeOption, size);
	}
}
