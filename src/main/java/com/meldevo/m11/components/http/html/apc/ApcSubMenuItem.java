/*
 * Renders one second-level menu entry as a table row. Two 23-wide blank cells indent it, and a
 * cell spanning two columns holds a link built from the inherited target, action and text fields.
 */
package com.meldevo.m11.components.http.html.apc;

import com.meldevo.m11.components.webserver.html.NonBlankSpace;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.html.table.TableData;
import com.meldevo.m11.components.webserver.html.table.TableRow;
import com.meldevo.m11.components.webserver.html.util.Anchor;

public class ApcSubMenuItem extends ApcMenuItem {
	private boolean theJavaScriptFlag;
	
	public ApcSubMenuItem() {
		theJavaScriptFlag = false;
	}
	
	public boolean isJavaScript() {
		return theJavaScriptFlag;
	}
	
	public void setJavaScript(boolean flag) {
		theJavaScriptFlag = flag;
	}

	public StringBuilder toHTML(PageContext context) {
		StringBuilder buffer = new StringBuilder();
		TableRow row = new TableRow();
		TableData data1 = new TableData();
		TableData data2 = new TableData();
		TableData data3 = new TableData();
		data1.setWidth("23");
		data2.setWidth("23");
		data1.setHeight("24");
		data1.add(new NonBlankSpace());
		data2.add(new NonBlankSpace());
		data3.setColumnSpan("2");
		row.add(data1);
		row.add(data2);
		Anchor anchor = new Anchor();
		// The target attribute is set only when a target exists, so a null target leaves the
		// anchor without one.
		if (theTarget != null)
			anchor.setTarget(theTarget);
		anchor.setHypertextReference(theAction);
		anchor.add(theText);
		// Selection changes only the CSS class, APCSelectedMenuLevel2 versus APCMenuLevel2.
		if (isSelected())
			anchor.setCssClass("APCSelectedMenuLevel2");
		else anchor.setCssClass("APCMenuLevel2");
		data3.add(anchor);
		row.add(data3);
		buffer.append(row.toHTML(context));
		return buffer;
	}

}
