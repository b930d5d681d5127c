/*
 * Models a DIV element whose tag name is set on construction.
 */
package com.meldevo.m11.components.WebServer.html.document;

import com.meldevo.m11.components.webserver.html.HTML;
import com.meldevo.m11.components.webserver.html.HTMLTagWithAlignClassStyle;

public class Division extends HTMLTagWithAlignClassStyle
{
	private static final String kTag = "DIV";
	
	// ########## Constructors
	
	public Division()
	{
		setTag(Division.kTag);
	}
	
	public Division(HTML html)
	{
		// Sets the DIV tag before the given HTML is added as content.
		this();
		add(html);
	}
}
