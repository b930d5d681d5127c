/*
 * Renders a single INPUT form element from optional settings; unset fields add nothing, and
 * subclasses can read the value through getValue.
 */
package com.meldevo.m11.components.http.html.form;

import com.meldevo.m11.components.webserver.html.HTML;
import com.meldevo.m11.components.webserver.html.PageContext;

public class Input implements HTML {
	private String theAlignment = null;
	private String theValue = null;
	private String theSize = null;
	private String theMaxLength = null;
	private String theName = null;
	private String theType = null;
	/**
	 * When true, this is written as the bare word checked, with no value.
	 */
	private boolean theCheck = false;
	
	public Input() {
	}
	
	public void setAlignment(String alignment) {
		theAlignment = alignment;
	}
	
	public void setCheck(boolean check) {
		theCheck = check;
	}

	public void setMaxLength(String maxLength) {
		theMaxLength = maxLength;
	}

	public void setName(String name) {
		theName = name;
	}

	public void setSize(String size) {
		theSize = size;
	}

	public void setType(String type) {
		theType = type;
	}
	
	public void setValue(String value) {
		theValue = value;
	}

	/**
	 * Attributes are written in a fixed order: align, checked, maxlength, name, size, type, value.
	 * Size and max length are strings, so they appear exactly as passed. For example, type "text",
	 * name "user" and size "20" give <INPUT name="user" size="20" type="text">.
	 */
	public StringBuilder toHTML(PageContext context) {
		StringBuilder buffer = new StringBuilder();
		buffer.append("<INPUT");
		if (theAlignment != null)
			buffer.append((new StringBuffer()).append(" align=\"").append(theAlignment).append("\"").toString());
		if (theCheck)
			buffer.append(" checked");
		if (theMaxLength != null)
			buffer.append((new StringBuffer()).append(" maxlength=\"").append(theMaxLength).append("\"").toString());
		if (theName != null)
			buffer.append((new StringBuffer()).append(" name=\"").append(theName).append("\"").toString());
		if (theSize != null)
			buffer.append((new StringBuffer()).append(" size=\"").append(theSize).append("\"").toString());
		if (theType != null)
			buffer.append((new StringBuffer()).append(" type=\"").append(theType).append("\"").toString());
		if (theValue != null)
			buffer.append((new StringBuffer()).append(" value=\"").append(theValue).append("\"").toString());
		buffer.append(">");
		return buffer;
	}

	/**
	 * Returns the value as set, or null if setValue was never called.
	 */
	protected String getValue() {
		return theValue;
	}
}
