/*
 * Models the HEAD element; construction sets the tag name and HTMLTag supplies the rest.
 */
package com.meldevo.m11.components.WebServer.html.document;

import com.meldevo.m11.components.webserver.html.HTMLTag;

public class Head extends HTMLTag
{
	private static final String kTag = "HEAD";
	
	// ########## Constructors
	
	public Head()
	{
		setTag(Head.kTag);
	}
}
