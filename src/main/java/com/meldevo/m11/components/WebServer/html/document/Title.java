/*
 * Models the TITLE element; its constructor only sets the tag name on the HTMLTag base.
 */
package com.meldevo.m11.components.WebServer.html.document;

import com.meldevo.m11.components.webserver.html.HTMLTag;

public class Title extends HTMLTag
{
	private static final String kTag = "TITLE";
	
	// ########## Constructors
	
	public Title()
	{
		setTag(Title.kTag);
	}
}
