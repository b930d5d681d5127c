/*
 * Builds a fixed row of filler cells once, in the constructor. Each toHTML call reuses that row
 * and wraps its markup in begin and end debug comments.
 */
package com.meldevo.m11.components.webserver.html.apc;

import com.meldevo.m11.components.webserver.html.HTML;
import com.meldevo.m11.components.webserver.html.HTMLDebug;
import com.meldevo.m11.components.webserver.html.NonBlankSpace;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.html.table.TableData;
import com.meldevo.m11.components.webserver.html.table.TableRow;

public class ApcMenuItemSeparator implements HTML {

	private TableRow theItem;

	public ApcMenuItemSeparator() {

		theItem = new TableRow();

		TableData cell0 = new TableData(new NonBlankSpace());
		TableData cell1 = new TableData(new NonBlankSpace());

		cell0.setWidth("23");
		cell1.setWidth("142");

		// The row gets four cells: cell0 three times, then cell1. This matches the four columns of
		// an ApcMenuItem row, which is a 23-wide cell plus a cell spanning three.
		theItem.add(cell0);
		theItem.add(cell0);
		theItem.add(cell0);
		theItem.add(cell1);

	}

	
	public StringBuilder toHTML( PageContext cxt ) {
		
		StringBuilder rc = new StringBuilder();

		HTMLDebug.htmlComment( rc, "Begin ApcMenuItemSeparator" );
		rc.append(theItem.toHTML(cxt));
		HTMLDebug.htmlComment( rc, "End ApcMenuItemSeparator" );

		rc.trimToSize();
		return rc;
	}
	
}
