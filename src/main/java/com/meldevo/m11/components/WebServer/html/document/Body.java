/*
 * Models the BODY element: the constructor sets the tag name, and each setter stores one link or
 * text colour as a named option on the inherited HTMLTagWithBackgroundColorClassStyle base.
 */
package com.meldevo.m11.components.WebServer.html.document;

import com.meldevo.m11.components.webserver.html.HTMLTagWithBackgroundColorClassStyle;

public class Body extends HTMLTagWithBackgroundColorClassStyle
{
	private static final String kTag = "BODY";
	private static final String kActiveLinkColorOption = "alink";
	private static final String kUnvisitedLinkColorOption = "link";
	private static final String kTextColorOption = "text";
	private static final String kVisitedLinkColorOption = "vlink";
	
	// ########## Constructors
	
	public Body()
	{
		setTag(Body.kTag);
	}
	
	// ********** Public Methods >>>>>>>>>>
	
	public void setActiveLinkColor(String color)
	{
		// The color string goes under the key alink; link, vlink and text follow the same
		// one-key-per-setter pattern below.
		setOption(Body.kActiveLinkColorOption, color);
	}
	
	public void setUnvisitedLinkColor(String color)
	{
		setOption(Body.kUnvisitedLinkColorOption, color);
	}
	
	public void setVisitedLinkColor(String color)
	{
		setOption(Body.kVisitedLinkColorOption, color);
	}
	
	public void setTextColor(String color)
	{
		setOption(Body.kTextColorOption, color);
	}
}
