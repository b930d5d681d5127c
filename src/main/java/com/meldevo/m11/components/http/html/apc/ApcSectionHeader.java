/*
 * Renders a section heading as a full-width, borderless table. The table holds a black bar with
 * the bold heading on the left and a help link on the right, then a thin spacer row, then a gray
 * sub-heading bar when a sub-heading is given. toHTML builds these rows with the private create
 * methods and wraps the table output in begin and end HTML debug comments. The help link's target
 * is read from theHelpId while the heading row is built, so setHelpId must be called before
 * toHTML.
 */
package com.meldevo.m11.components.http.html.apc;

import com.meldevo.m11.components.webserver.html.apc.ApcFont;
import com.meldevo.m11.components.webserver.html.HTMLDebug;
import com.meldevo.m11.components.webserver.html.HTML;
import com.meldevo.m11.components.webserver.html.NonBlankSpace;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.http.html.Text;
import com.meldevo.m11.components.webserver.html.font.Font;
import com.meldevo.m11.components.webserver.html.style.Bold;
import com.meldevo.m11.components.webserver.html.table.Table;
import com.meldevo.m11.components.webserver.html.table.TableData;
import com.meldevo.m11.components.webserver.html.table.TableRow;
import com.meldevo.m11.components.webserver.html.util.Anchor;

public class ApcSectionHeader implements HTML {
	/**
	 * A single anchor instance that becomes the "?" help link in the heading row; its href and
	 * text are filled in only when the heading row is built.
	 */
	private Anchor theHelpAnchor;
	/**
	 * The help topic passed to ShowHelp; it stays "Contents" unless setHelpId is called.
	 */
	private String theHelpId;
	private Table theTable;
	private String theHeading;
	private String theSubHeading;
	
	public ApcSectionHeader(String title) {
		// A null sub-heading means toHTML adds no sub-heading row.
		this(title, null);
	}
	
	public ApcSectionHeader(String heading, String subHeading) {
		theHelpAnchor = new Anchor();
		theHelpId = "Contents";
		theTable = new Table();
		theHeading = "";
		theSubHeading = "";
		theHeading = heading;
		theSubHeading = subHeading;
	}
	
	public void setHelpId(String helpId) {
		theHelpId = helpId;
	}
	
	public StringBuilder toHTML(PageContext context) {
		setupTable();
		TableRow headingRow = createHeadingRow(theHeading);
		theTable.add(headingRow);
		TableRow emptyRow = createEmptyRow("1", "4%");
		theTable.add(emptyRow);
		if (theSubHeading != null) {
			TableRow subHeadingRow = createSubHeadingRow(theSubHeading);
			theTable.add(subHeadingRow);
		}
		StringBuilder buffer = new StringBuilder();
		// String concatenation writes a null sub-heading as "null", so the one-argument form gives
		// a label such as "Begin ApcSectionHeader: Events(null)".
		HTMLDebug.htmlComment(buffer, (new StringBuffer()).append("Begin ApcSectionHeader: ").append(theHeading).append("(").append(theSubHeading).append(")").toString());
		buffer.append(theTable.toHTML(context));
		HTMLDebug.htmlComment(buffer, (new StringBuffer()).append("End ApcSectionHeader: ").append(theHeading).append("(").append(theSubHeading).append(")").toString());
		return buffer;
	}
	
	private void setupTable() {
		theTable.setBorder("0");
		theTable.setCellSpacing("0");
		theTable.setCellPadding("0");
		theTable.setWidth("100%");
	}
	
	private TableRow createHeadingRow(String title) {
		TableRow row = new TableRow();
		Table table = new Table();
		TableRow row1 = new TableRow();
		TableData data2 = new TableData();
		TableData data3 = new TableData();
		TableData data4 = new TableData();
		table.setCellPadding("0");
		table.setCellSpacing("0");
		table.setBorder("0");
		table.setWidth("100%");
		// The heading text sits in the left cell after a non-breaking space, in bold white size-2
		// font, against the black row background set further down.
		Font headingFont = new ApcFont("2", "#FFFFFF");
		headingFont.add(new NonBlankSpace());
		headingFont.add(new Bold(new Text(title)));
		data3.setAlignment("left");
		data3.add(headingFont);
		Font helpFont = new ApcFont("2", "#FFFFFF");
		helpFont.add(theHelpAnchor);
		helpFont.setColor("white");
		theHelpAnchor.setStyle("color: white; text-decoration: none;");
		// For help id "Contents" the link becomes javascript:ShowHelp('Contents'), so a click
		// calls a ShowHelp script function instead of following a URL.
		theHelpAnchor.setHypertextReference((new StringBuffer()).append("javascript:ShowHelp('").append(theHelpId).append("')").toString());
		theHelpAnchor.add(new Bold(new Text("&nbsp;?&nbsp;")));
		data4.setAlignment("right");
		data4.add(helpFont);
		row.setBackgroundColor("#000000");
		row1.add(data3);
		row1.add(data4);
		table.add(row1);
		data2 = new TableData(table);
		row.add(data2);
		return row;
	}
	
	private TableRow createSubHeadingRow(String title) {
		TableRow row = new TableRow();
		Table table = new Table();
		TableRow row1 = new TableRow();
		TableData data2 = new TableData();
		TableData data3 = new TableData();
		// A 25-wide blank cell indents the gray sub-heading cell from the left edge.
		data2.setWidth("25");
		data2.add(new NonBlankSpace());
		ApcFont subHeadingFont = new ApcFont("2", "#FFFFFF");
		subHeadingFont.add(new Text(title));
		data3.setBackgroundColor("#666666");
		data3.add(subHeadingFont);
		table.setCellPadding("0");
		table.setCellSpacing("0");
		table.setBorder("0");
		table.setWidth("100%");
		row1.add(data2);
		row1.add(data3);
		table.add(row1);
		data2 = new TableData(table);
		row.add(data2);
		return row;
	}
	
	private TableRow createEmptyRow(String height, String width) {
		TableRow row = new TableRow();
		TableData data1 = new TableData();
		// With the height "1" passed from toHTML, this row leaves a one-unit gap below the heading
		// bar; the single cell spans four columns.
		data1.setColumnSpan("4");
		data1.setHeight(height);
		data1.setWidth(width);
		row.add(data1);
		return row;
	}
}
