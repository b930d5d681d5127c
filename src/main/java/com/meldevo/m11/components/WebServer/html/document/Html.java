/*
 * Models the root HTML element; construction only sets its tag name on HTMLTag.
 */
package com.meldevo.m11.components.WebServer.html.document;

import com.meldevo.m11.components.webserver.html.HTMLTag;

public class Html extends HTMLTag
{
	private static final String kTag = "HTML";
	
	// ########## Constructors
	
	public Html()
	{
		setTag(Html.kTag);
	}
}
