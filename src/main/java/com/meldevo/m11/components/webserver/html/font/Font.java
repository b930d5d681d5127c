/*
 * Builds a font element: the constructor sets the tag name, and each setter stores its argument
 * under the matching color, face or size option of the inherited tag.
 */
package com.meldevo.m11.components.webserver.html.font;

import com.meldevo.m11.components.webserver.html.HTMLTagWithOptions;

public class Font
extends HTMLTagWithOptions
{
	private static final String kTag = "font";
	
	private static final String kColorOption = "color";
	private static final String kFaceOption = "face";
	private static final String kSizeOption = "size";
	
	public Font()
	{
		setTag(kTag);
	}
	
	public void setColor(String aColor)
	{
		setOption(kColorOption, aColor);
	}
	
	public void setFace(String aFace)
	{
		setOption(kFaceOption, aFace);
	}
	
	public void setSize(String aSize)
	{
		setOption(kSizeOption, aSize);
	}
}
