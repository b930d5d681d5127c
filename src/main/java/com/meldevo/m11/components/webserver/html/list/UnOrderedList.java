/*
 * Represents an unordered HTML list element; the constructor sets the inherited tag name to "ul"
 * after the superclass constructor runs.
 */
package com.meldevo.m11.components.webserver.html.list;

import com.meldevo.m11.components.webserver.html.HTMLTagWithAlignClassStyle;

// <ul> [ul = UnOrdered List]
public class UnOrderedList
extends HTMLTagWithAlignClassStyle
{
	private static final String kTag = "ul";
	public UnOrderedList()
	{
		super();
		setTag(kTag);
	}
}
