/*
 * Renders an INPUT element from fields filled by setters: toHTML appends each set attribute to one
 * opening tag. Subclasses such as the button and text-field classes preset the type and name
 * through the same setters.
 */
package com.meldevo.m11.components.WebServer.html.form;

import com.meldevo.m11.components.webserver.html.HTML;
import com.meldevo.m11.components.webserver.html.PageContext;

public class Input implements HTML
{
	private String theAlignment = null;
	/**
	 * theCheck defaults to false, and only true adds the bare checked attribute; the string fields
	 * are skipped when null.
	 */
	private boolean theCheck = false;
	private String theMaxLength = null;
	private String theName = null;
	private String theSize = null;
	private String theType = null;
	private String theValue = null;
	
	// ********** Setter Methods >>>>>>>>>>
	
	public void setAlignment(String theAlignment) {
	
		this.theAlignment = theAlignment;
	}
	
	public void setCheck(boolean theCheck) {
	
		this.theCheck = theCheck;
	}
	
	public void setMaxLength(String theMaxLength) {
	
		this.theMaxLength = theMaxLength;
	}
	
	public void setName(String theName) {
	
		this.theName = theName;
	}
	
	public void setSize(String theSize) {
	
		this.theSize = theSize;
	}
	
	public void setType(String theType) {
	
		this.theType = theType;
	}
	
	public void setValue(String theValue) {
	
		this.theValue = theValue;
	}
	
	// ********** HTML Interface Methods >>>>>>>>>>
	
	public StringBuilder toHTML(PageContext context)
	{
		StringBuilder buffer = new StringBuilder();
		// The order is fixed: align, checked, maxlength, name, size, type, value; e.g.
		// TextInput("user") with value "bob" gives <INPUT name="user" type="text" value="bob">.
		buffer.append("<INPUT");
		
		if (theAlignment != null)
			buffer.append(" align=\"" + theAlignment + "\"");
		
		if (theCheck)
			buffer.append(" checked");
		
		if (theMaxLength != null)
			buffer.append(" maxlength=\"" + theMaxLength + "\"");
		
		if (theName != null)
			buffer.append(" name=\"" + theName + "\"");
		
		if (theSize != null)
			buffer.append(" size=\"" + theSize + "\"");
		
		if (theType != null)
			buffer.append(" type=\"" + theType + "\"");
		
		if (theValue != null)
			buffer.append(" value=\"" + theValue + "\"");
		
		buffer.append(">");
		
		return buffer;
	}
	
	// ********** Getter Methods >>>>>>>>>>
	
	protected String getValue() {
	
		return theValue;
	}
}
