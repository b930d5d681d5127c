/*
 * Creates an HTML heading tag from a level number; for example, Heading(2) renders with tag H2.
 */
package com.meldevo.m11.components.http.html.document;

import com.meldevo.m11.components.webserver.html.HTMLTagWithAlignClassStyle;

public class Heading extends HTMLTagWithAlignClassStyle {
	private static String fgTag = null;
	
	public Heading(int level) {
		fgTag = (new StringBuffer()).append("H").append(level).toString();
		setTag(fgTag);
	}
}
