/*
 * Renders one OPTION element from fields set by its setters, writing the opening tag with any
 * class, style, value and selected attributes and then the display text.
 */
package com.meldevo.m11.components.WebServer.html.form;

import com.meldevo.m11.components.webserver.html.HTML;
import com.meldevo.m11.components.webserver.html.PageContext;

public class Option implements HTML
{
	private static final String kTag = "OPTION";
	private String theClass = null;
	private String theStyle = null;
	private String theValue = null;
	/**
	 * Only true emits the bare selected attribute; the default false leaves it out.
	 */
	private boolean theSelectedFlag = false;
	private String theDisplayText = null;
	
	// ********** Setter Methods >>>>>>>>>>
	
	public void setClass(String theClass) {
	
		this.theClass = theClass;
	}
	
	public void setStyle(String theStyle) {
	
		this.theStyle = theStyle;
	}
	
	public void setValue(String theValue) {
	
		this.theValue = theValue;
	}
	
	public void setSelected(boolean theSelectedFlag) {
	
		this.theSelectedFlag = theSelectedFlag;
	}
	
	public void setDisplayText(String theDisplayText) {
	
		this.theDisplayText = theDisplayText;
	}
	
	// ********** Association of HTML Methods >>>>>>>>>>
	
	public StringBuilder toHTML(PageContext context)
	{
		StringBuilder buffer = new StringBuilder();
		
		buffer.append("<" + Option.kTag);
		
		// Like Input and Link, these values are written in quotes.
		if (theClass != null)
			buffer.append(" class=\"" + theClass + "\"");
		
		if (theStyle != null)
			buffer.append(" style=\"" + theStyle + "\"");
		
		if (theValue != null)
			buffer.append(" value=\"" + theValue + "\"");
		
		if (theSelectedFlag)
			buffer.append(" selected");
		
		// The display text follows the closing bracket of the start tag; e.g. value "2", selected
		// and text "Two" give <OPTION value="2" selected>Two, and a null text leaves just the tag.
		buffer.append(">");
		
		if (theDisplayText != null)
			buffer.append(theDisplayText);
		
		return buffer;
	}
}
