/*
 * Text holding a fixed conditional comment that makes IE older than version 9 load the html5shiv
 * script from scripts/html5shiv.min.js.
 */
package com.meldevo.m11.components.webserver.html.html5;

import com.meldevo.m11.components.webserver.html.Text;

public class HTML5Shiv
extends Text
{
	private static final String HTML5ShivHeader = "<!--[if lt IE 9]><script type=\"text/javascript\" src=\"scripts/html5shiv.min.js\"></script><![endif]-->";
	
	public HTML5Shiv()
	{
		setText(HTML5ShivHeader);
	}
}
