/*
 * Renders a header cell: a TableData whose tag is replaced with "th" after the td constructor
 * runs, keeping all cell setters.
 */
package com.meldevo.m11.components.webserver.html.table;

import com.meldevo.m11.components.webserver.html.HTML;

public class TableHeader
	extends TableData
{
	private static final String kTag = "th";

	// No extra options

	public TableHeader()
	{
		super();
		setTag(kTag);
	}

	public TableHeader(HTML html)
	{
		this();
		add(html);
	}
}
