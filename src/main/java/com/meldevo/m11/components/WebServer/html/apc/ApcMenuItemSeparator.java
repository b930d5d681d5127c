/*
 * Builds one spacer row for the menu table in the constructor and renders it, between debug
 * comments, on each call; ApcMenu adds one between its graphic and its items.
 */
package com.meldevo.m11.components.WebServer.html.apc;

import com.meldevo.m11.components.webserver.html.HTML;
import com.meldevo.m11.components.webserver.html.HTMLDebug;
import com.meldevo.m11.components.webserver.html.NonBlankSpace;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.WebServer.html.table.TableData;
import com.meldevo.m11.components.WebServer.html.table.TableRow;

public class ApcMenuItemSeparator implements HTML {
  private TableRow theItem = new TableRow();


  public ApcMenuItemSeparator() {
    TableData filler = new TableData(new NonBlankSpace());
    TableData filler2 = new TableData(new NonBlankSpace());
    filler.setWidth("23");
    filler2.setWidth("142");
    // Three 23-wide cells and one 142-wide cell make four columns, matching the four-column span
    // of ApcMenu's graphic row and ApcMenuItem's 23-wide bullet cell followed by a three-column
    // text cell.
    theItem.add(filler);
    theItem.add(filler);
    theItem.add(filler);
    theItem.add(filler2);
  }


  public StringBuilder toHTML(PageContext pc) {
    StringBuilder html = new StringBuilder();
    HTMLDebug.htmlComment(html, "Begin ApcMenuItemSeparator");
    html.append(theItem.toHTML(pc));
    HTMLDebug.htmlComment(html, "End ApcMenuItemSeparator");

    return html;
  }
}
