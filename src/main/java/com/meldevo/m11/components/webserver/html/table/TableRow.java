/*
 * Represents a table row with tag "tr" plus nowrap and valign attribute setters; TableData and
 * TableHeader extend it and replace the tag, so changes here also reach cells.
 */
package com.meldevo.m11.components.webserver.html.table;

import com.meldevo.m11.components.webserver.html.HTML;
import com.meldevo.m11.components.webserver.html.HTMLTagWithAlignBackgroundColorClassStyle;

public class TableRow
	extends HTMLTagWithAlignBackgroundColorClassStyle
{
	private static final String kTag = "tr";

	private static final String kNoWrapOption = "nowrap";
	private static final String kVerticalAlignmentOption = "valign";

	public TableRow()
	{
		super();
		setTag(kTag);
	}

	public TableRow(HTML html)
	{
		// Chaining to this() sets the tag before the child is added.
		this();
		add(html);
	}

	public void setNoWrap(String value)
	{
		setOption(kNoWrapOption, value);
	}

	public void setVerticalAlignment(String value)
	{
		setOption(kVerticalAlignmentOption, value);
	}
}
