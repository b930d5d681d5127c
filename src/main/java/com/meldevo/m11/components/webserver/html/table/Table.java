package com.meldevo.m11.components.webserver.html.table;

import com.meldevo.m11.components.webserver.html.HTML;
import com.meldevo.m11.components.webserver.html.HTMLDebug;
import com.meldevo.m11.components.webserver.html.HTMLTagWithAlignBackgroundColorClassStyle;

public class Table
	extends HTMLTagWithAlignBackgroundColorClassStyle
{
	private static final String kTag = "table";

	private static final String kBorderOption = "border";
	private static final String kCellPaddingOption = "cellpadding";
	private static final String kCellSpacingOption = "cellspacing";
	private static final String kColumnsOption = "cols";
	private static final String kFrameOption = "frame";
	private static final String kHorizontalSpaceOption = "hspace";
	private static final String kVerticalSpaceOption = "vspace";
	private static final String kWidthOption = "width";
	private static final String kHeightOption = "height";

	private TableHead head = null;
	private TableBody body = null;

	public Table()
	{
		super();
		setTag(kTag);

		// In loud-table debug mode every table gets a border; setBorder then substitutes "1" for
		// the empty value.
		if (HTMLDebug.isLoudTablesEnabled())
		{
			setBorder("");
		}
	}

	/**
	 * Head and body are added in that order, so thead renders before tbody.
	 */
	public Table(boolean withHeadAndBody)
	{
		this();
		if (withHeadAndBody)
		{
			head = new TableHead();
			add(head);

			body = new TableBody();
			add(body);
		}
	}

	/**
	 * Sets the table border size
	 * @param value - for None should pass 0
	 */
	public void setBorder(String value)
	{
		// While loud tables are on, the caller's value is ignored and the border is forced to "1".
		if (HTMLDebug.isLoudTablesEnabled())
		{
			setOption(kBorderOption, "1");
		}
		else
		{
			setOption(kBorderOption, value);
		}
	}

	/**
	 * Adds an existing HTML object to the end of the Table
	 *
	 * This method is intended to be used with the [ TableRow, TableData, TableHeader ] HTML elements
	 *
	 * @param html - pass TableRow, TableData, TableHeader
	 */
	public void addRow(HTML html)
	{
		// When a body exists, the argument is added to it as is, so callers pass a complete row
		// here.
		if (body!=null)
		{
			body.add(html);
		}
		else
		{
			// Without a body, a TableRow is added directly under the table; any other argument is
			// first wrapped in a new TableRow.
			if (html instanceof TableRow)
			{
				add(html);
			}
			else
			{
				add(new TableRow(html));
			}
		}
	}

	/**
	 * Adds an existing HTML object to the end of the Table's header
	 *
	 * This method is intended to be used with the [ TableRow, TableHeader, TableData ] HTML elements
	 *
	 * @param html - pass TableRow, TableHeader, TableData
	 */
	public void addHeaderRow(HTML html)
	{
		// Tables built without a head and body silently drop header rows.
		if (head!=null)
		{
			head.add(html);
		}
	}

	/**
	 * All of these setters store the string as given, with no unit or range check.
	 */
	public void setCellPadding(String value)
	{
		setOption(kCellPaddingOption, value);
	}

	public void setCellSpacing(String value)
	{
		setOption(kCellSpacingOption, value);
	}

	public void setColumns(String value)
	{
		setOption(kColumnsOption, value);
	}

	public void setFrame(String value)
	{
		setOption(kFrameOption, value);
	}

	public void setHorizontalSpace(String value)
	{
		setOption(kHorizontalSpaceOption, value);
	}

	public void setVerticalSpace(String value)
	{
		setOption(kVerticalSpaceOption, value);
	}

	public void setWidth(String value)
	{
		setOption(kWidthOption, value);
	}

	public void setHeight(String value)
	{
		setOption(kHeightOption, value);
	}
}
