/*
 * Renders one second-level menu entry as a single HTML table row. The row holds two indent cells,
 * each with a NonBlankSpace and the Menu_Indent class, followed by a cell spanning two columns.
 * That last cell holds an anchor built from the inherited action, text, target and id fields. The
 * anchor's CSS class depends on whether the item is selected.
 */
package com.meldevo.m11.components.webserver.html.apc;

import com.meldevo.m11.components.webserver.html.NonBlankSpace;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.html.table.TableData;
import com.meldevo.m11.components.webserver.html.table.TableRow;
import com.meldevo.m11.components.webserver.html.util.Anchor;

public class ApcSubMenuItem extends ApcMenuItem {
        /**
         * Defaults to false until setJavaScript is called.
         */
        private boolean theJavaScriptFlag = false;
    public ApcSubMenuItem(String s) {
        super(s);
    }
    public boolean isJavaScript() {
        return theJavaScriptFlag;
    }
    public void setJavaScript(boolean flag) {
        theJavaScriptFlag = flag;
    }
    @Override
    public StringBuilder toHTML(PageContext context) {
        StringBuilder htmlString = new StringBuilder();
        TableRow tableRow = new TableRow();
        TableData indent1 = new TableData();
        TableData indent2 = new TableData();
        TableData tableData = new TableData();
        indent1.add(new NonBlankSpace());
        indent1.setCssClass("Menu_Indent");
        indent2.add(new NonBlankSpace());
        indent2.setCssClass("Menu_Indent");
        // The span of 2 makes the content cell take the two columns after the indent cells.
        tableData.setColumnSpan("2");
        tableRow.add(indent1);
        tableRow.add(indent2);
        Anchor hInstr;
        hInstr = new Anchor();
        // Target and id are applied only when non-null; action and text are always added to the
        // anchor.
        if (theTarget != null)
        hInstr.setTarget(theTarget);
        hInstr.setHypertextReference(theAction);
        hInstr.add(theText);
        // Selection state chooses between the two level-2 CSS classes.
        if (isSelected()) {
            hInstr.setCssClass("APCSelectedMenuLevel2");
        } else {
            hInstr.setCssClass("APCMenuLevel2");
        }
        if (theId != null)
        hInstr.setId(theId);
        tableData.add(hInstr);
        tableRow.add(tableData);
        htmlString.append(tableRow.toHTML(context));
        // Releases spare buffer capacity before the builder is returned.
        htmlString.trimToSize();
        return htmlString;
    }
}
