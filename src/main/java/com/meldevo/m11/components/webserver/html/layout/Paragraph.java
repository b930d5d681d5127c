/*
 * Builds a p element; the second constructor sets the tag first, then adds the given child through
 * the inherited add.
 */
package com.meldevo.m11.components.webserver.html.layout;

import com.meldevo.m11.components.webserver.html.HTML;
import com.meldevo.m11.components.webserver.html.HTMLTagWithClassStyle;

public class Paragraph
extends HTMLTagWithClassStyle
{
	private static final String kTag = "p";
	
	public Paragraph()
	{
		setTag(kTag);
	}

	public Paragraph(HTML aHTML)
	{
		this();
		add(aHTML);
	}
}
