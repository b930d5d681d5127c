/*
 * Models an HTML thead element, setting its tag name once the parent constructor has finished.
 */
package com.meldevo.m11.components.webserver.html.table;

import com.meldevo.m11.components.webserver.html.HTMLTagWithAlignBackgroundColorClassStyle;

public class TableHead
extends HTMLTagWithAlignBackgroundColorClassStyle
{
	private static final String kTag = "thead";

	public TableHead()
	{
		super();
		setTag(kTag);
	}
}
