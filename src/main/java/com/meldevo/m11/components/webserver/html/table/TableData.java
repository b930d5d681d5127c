/*
 * Represents a table cell by reusing the row type with its tag swapped to "td", adding span and
 * size setters that each store one attribute through the inherited setOption.
 */
package com.meldevo.m11.components.webserver.html.table;

import com.meldevo.m11.components.webserver.html.HTML;

public class TableData
	extends TableRow
{
	private static final String kTag = "td";

	// Options
	private static final String kColumnSpanOption = "colspan";
	private static final String kHeightOption = "height";
	private static final String kRowSpanOption = "rowspan";
	private static final String kWidthOption = "width";

	public TableData()
	{
		super();
		// Replaces the "tr" tag set by the TableRow constructor, so a cell keeps the row's
		// alignment, nowrap and valign setters but renders as td.
		setTag(kTag);
	}

	public TableData(HTML html)
	{
		this();
		add(html);
	}

	public void setColumnSpan(String value)
	{
		setOption(kColumnSpanOption, value);
	}

	public void setRowSpan(String value)
	{
		setOption(kRowSpanOption, value);
	}

	public void setHeight(String value)
	{
		setOption(kHeightOption, value);
	}

	public void setWidth(String value)
	{
		setOption(kWidthOption, value);
	}
}
