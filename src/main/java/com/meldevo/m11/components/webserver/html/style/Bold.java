/*
 * Builds a "b" element; the content constructor chains to the default one to set the tag, then
 * adds the given HTML.
 */
package com.meldevo.m11.components.webserver.html.style;

import com.meldevo.m11.components.webserver.html.HTML;
import com.meldevo.m11.components.webserver.html.HTMLTagWithClassStyle;

public class Bold
	extends HTMLTagWithClassStyle
{
	private static final String kTag = "b";
	public Bold()
	{
		super();
		setTag(kTag);
	}

	public Bold(HTML html)
	{
		this();
		add(html);
	}
}
