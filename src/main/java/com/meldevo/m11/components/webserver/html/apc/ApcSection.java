package com.meldevo.m11.components.webserver.html.apc;

import com.meldevo.m11.components.webserver.html.HTML;
import com.meldevo.m11.components.webserver.html.HTMLTagWithClassStyle;
import com.meldevo.m11.components.webserver.html.NonBlankSpace;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.html.form.ApplyButton;
import com.meldevo.m11.components.webserver.html.form.ResetButton;
import com.meldevo.m11.components.webserver.html.table.Table;
import com.meldevo.m11.components.webserver.html.table.TableData;
import com.meldevo.m11.components.webserver.html.table.TableRow;

/**
 * The APC section. This uses a table structure which contains a single Table
 */
public class ApcSection implements HTML {
	/**
	 * Four columns: a leading indent, the left and right content columns, then a trailing filler.
	 */
	Table theTable = new Table();

	/**
	 * Constructor for the Section
	 */
	public ApcSection() {
		theTable.setCssClass("Section");

		HTMLTagWithClassStyle col = new HTMLTagWithClassStyle();
		col.setTag("col");
		theTable.add(col);

		col = new HTMLTagWithClassStyle();
		col.setCssClass("SectionLeft");
		col.setTag("col");
		theTable.add(col);

		col = new HTMLTagWithClassStyle();
		col.setCssClass("SectionRight");
		col.setTag("col");
		theTable.add(col);

		col = new HTMLTagWithClassStyle();
		col.setTag("col");
		theTable.add(col);
	}

	/**
	 * Adds the html as a row in the section
	 *
	 * @param left  the left content
	 * @param right the right content
	 */
	public void add(HTML left, HTML right) {
		theTable.add(createRow(left, right));
	}

	/**
	 * Adds the apply button
	 */
	public void addButtons() {
		theTable.add(createButtons("Apply"));
	}

	/**
	 * Adds the named button
	 *
	 * @param name the button name
	 */
	public void addButtons(String name) {
		theTable.add(createButtons(name));
	}

	/**
	 * Adds a button with a custom label
	 *
	 * @param name  the button name
	 * @param label the button label
	 */
	public void addButtons(String name, String label) {
		theTable.add(createButtons(name, label));
	}

	/**
	 * Adds the apply button and a reset button with the given id
	 *
	 * @param name the button name
	 * @param id   the id of the reset button
	 */
	public void addCustomButtons(String name, String id) {
		theTable.add(createCustomButtons(name, id));
	}

	/**
	 * Adds a section spacer
	 */
	public void addSpacer() {
		theTable.add(createFiller());
	}

	/**
	 * Creates the HTML for the section
	 */
	@Override
	public StringBuilder toHTML(PageContext context) {
		StringBuilder sb = new StringBuilder();
		sb.append(theTable.toHTML(context));
		sb.trimToSize();
		return sb;
	}

	/**
	 * Creates the indent cell for the row(s)
	 *
	 * @return the TableData
	 */
	private TableData createIndent() {
		TableData indent = new TableData();
		indent.setCssClass("SectionIndent");
		indent.add(new NonBlankSpace());
		return indent;
	}

	/**
	 * Creates one row in the section table. The indent is added plus filler row elements.
	 *
	 * @param left  the left side
	 * @param right the right side
	 * @return the TableRow
	 */
	private TableRow createRow(HTML left, HTML right) {
		TableRow row = new TableRow();
		TableData tdLeft = new TableData(left);
		tdLeft.setCssClass("SectionLeft");

		row.add(createIndent());
		row.add(tdLeft);

		if (right != null) {
			TableData tdRight = new TableData(right);
			tdRight.setCssClass("SectionRight");
			row.add(tdRight);
		} else {
			// With no right cell the left cell spans both content columns so the row still lines
			// up.
			tdLeft.setColumnSpan("2");
		}

		// Every content row ends with a filler cell for the fourth column.
		row.add(createFiller());
		return row;
	}

	/**
	 * Creates the buttons for the section
	 *
	 * @param name the button name
	 * @return the row and button
	 */
	private TableRow createButtons(String name) {
		return createButtons(name, "Apply");
	}

	/**
	 * Creates the buttons for the section with a custom label
	 *
	 * @param name  the name of the form
	 * @param label the text for the apply button
	 * @return the row and button
	 */
	private TableRow createButtons(String name, String label) {
		TableRow row = new TableRow();
		TableData left = new TableData();
		TableData right = new TableData();
		left.setCssClass("SectionLeft");
		right.setCssClass("SectionRight");
		left.setHeight("6");
		left.add(new NonBlankSpace());
		right.setHeight("6");
		right.add(new ApplyButton(name, label));
		right.add(new NonBlankSpace());
		right.add(new ResetButton());
		// Button rows have no trailing filler cell, unlike content rows.
		row.add(createIndent());
		row.add(left);
		row.add(right);
		return row;
	}

	private TableRow createCustomButtons(String name, String id) {
		TableRow row = new TableRow();
		TableData left = new TableData();
		TableData right = new TableData();
		left.setCssClass("SectionLeft");
		right.setCssClass("SectionRight");
		left.setHeight("6");
		left.add(new NonBlankSpace());
		right.setHeight("6");
		right.add(new ApplyButton(name, "Apply"));
		right.add(new NonBlankSpace());
		ResetButton reset = new ResetButton();
		// The reset button carries the given id; the apply button always gets the "Apply" label.
		reset.setId(id);
		right.add(reset);
		row.add(createIndent());
		row.add(left);
		row.add(right);
		return row;
	}

	/**
	 * Creates a filler cell for the section
	 *
	 * @return the TableData
	 */
	private TableData createFiller() {
		TableData data = new TableData();
		data.setHeight("6");
		data.add(new NonBlankSpace());
		return data;
	}
}
