package com.meldevo.m11.components.WebServer.html.document;

import com.meldevo.m11.components.webserver.html.HTMLTagWithAlignClassStyle;

/**
 * Adds a heading to an HTML page. Level is (1-6).
 */

public class Heading extends HTMLTagWithAlignClassStyle
{
	/**
	 * Static, so every Heading built overwrites it; each instance still gets its own tag through
	 * setTag.
	 */
	private static String fgTag = null;
	
	// ########## Constructors
	
	public Heading(int level)
	{
		super();
		
		// Level is not checked: Heading(7) gives "H7" and Heading(0) gives "H0".
		fgTag = ("H" + level);
		setTag(fgTag);
	}
}
