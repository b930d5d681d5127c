/*
 * Renders the opening OPTION tag of a select list followed by its display text; no closing tag is
 * written, so the text runs up to whatever the caller appends next.
 */
package com.meldevo.m11.components.http.html.form;

import com.meldevo.m11.components.webserver.html.HTML;
import com.meldevo.m11.components.webserver.html.PageContext;

public class Option implements HTML {
	private static final String kTag = "OPTION";
	private String theClass = null;
	private String theStyle = null;
	private String theValue = null;
	private boolean theSelectedFlag = false;
	private String theDisplayText = null;
	
	public Option() {
	}
	
	public void setClass(String classStyle) {
		theClass = classStyle;
	}
	
	public void setStyle(String style) {
		theStyle = style;
	}
	
	public void setValue(String value) {
		theValue = value;
	}
	
	public void setSelected(boolean selected) {
		theSelectedFlag = selected;
	}
	
	public void setDisplayText(String displayText) {
		theDisplayText = displayText;
	}
	
	/**
	 * Attributes come in the order class, style, value, then the bare word selected. For example,
	 * value "2", selected and text "Two" give <OPTION value="2" selected>Two.
	 */
	public StringBuilder toHTML(PageContext context) {
		StringBuilder buffer = new StringBuilder();
		buffer.append((new StringBuffer()).append("<").append("OPTION").toString());
		if(theClass != null)
			buffer.append((new StringBuffer()).append(" class").append("=\"").append(theClass).append("\"").toString());
		if(theStyle != null)
			buffer.append((new StringBuffer()).append(" style").append("=\"").append(theStyle).append("\"").toString());
		if(theValue != null)
			buffer.append((new StringBuffer()).append(" value").append("=\"").append(theValue).append("\"").toString());
		if(theSelectedFlag)
			buffer.append(" selected");
		buffer.append((new StringBuffer()).append(">").toString());
		// A null display text leaves only the tag.
		if(theDisplayText != null)
			buffer.append(theDisplayText);
		return buffer;
	}
}
