package com.meldevo.m11.components.http.html.apc;

import com.meldevo.m11.components.webserver.html.HTMLDebug;
import com.meldevo.m11.components.webserver.html.HTML;
import com.meldevo.m11.components.webserver.html.NonBlankSpace;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.html.table.TableData;
import com.meldevo.m11.components.webserver.html.table.TableRow;

/**
 * This class implements the menu item separator between each
 * menu item.
 */
public class ApcMenuItemSeparator implements HTML {
  private TableRow theItem = new TableRow();
/**
 * Creates a new menu item separator.
 */
public ApcMenuItemSeparator() {
  super();

  // The non-breaking spaces stop the browser from collapsing the empty cells, which keeps the gap
  // visible.
  final TableData lBulletTD = new TableData(new NonBlankSpace());
  final TableData lTextTD = new TableData(new NonBlankSpace());

	// Set up the bullet table data cell (TD).
	lBulletTD.setWidth("23");
	// 23 + 142 keeps the text column aligned with the menu items.
	lTextTD.setWidth("142");

	// Add the bullet and text TD's to the row.
  theItem.add(lBulletTD);
  // The same cell object is added three times, making the three bullet columns that the menu's
  // four-column span expects.
  theItem.add(lBulletTD);
  theItem.add(lBulletTD);
  theItem.add(lTextTD);
}
/**
 * Creates HTML output fromt the menu item separator.
 *<p>
 * @return StringBuffer - HTML output.
 * @param aPageContext PageContext - Information about the HTML page
 * including any state to maintain between the client and the server.
 */
public StringBuilder toHTML(PageContext aPageContext) {
  final StringBuilder lHTML = new StringBuilder();
  HTMLDebug.htmlComment(lHTML, "Begin ApcMenuItemSeparator");
  lHTML.append(theItem.toHTML(aPageContext));
  HTMLDebug.htmlComment(lHTML, "End ApcMenuItemSeparator");
  return lHTML;
}
}
