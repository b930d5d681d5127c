/*
 * Models an HTML tbody element, setting its tag name once the parent constructor has finished.
 */
package com.meldevo.m11.components.webserver.html.table;

import com.meldevo.m11.components.webserver.html.HTMLTagWithAlignBackgroundColorClassStyle;

public class TableBody
extends HTMLTagWithAlignBackgroundColorClassStyle
{
	private static final String kTag = "tbody";

	public TableBody()
	{
		super();
		setTag(kTag);
	}
}
