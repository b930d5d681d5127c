/*
 * Represents an HTML list item element by fixing the inherited tag name to "li" at construction.
 */
package com.meldevo.m11.components.webserver.html.list;

import com.meldevo.m11.components.webserver.html.HTMLTagWithAlignClassStyle;

// <li> [li = ListItem]
public class ListItem
extends HTMLTagWithAlignClassStyle
{
	private static final String kTag = "li";
	public ListItem()
	{
		super();
		setTag(kTag);
	}
}
