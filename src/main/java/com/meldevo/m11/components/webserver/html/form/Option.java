/*
 * Renders one option element of a select list: value, CSS class, style and the selected flag
 * become attributes, and the display text follows the opening tag. Attributes left null are
 * omitted from the output.
 */
package com.meldevo.m11.components.webserver.html.form;

import com.meldevo.m11.components.webserver.html.HTML;
import com.meldevo.m11.components.webserver.html.PageContext;

public class Option
implements HTML
{	
	private static final String kTag = "option";
	private String theClass = null;
	private String theStyle = null;
	private String theValue = null;
	private boolean theSelectedFlag = false;
	private String theDisplayText = null;
	
	public Option()
	{
		// Do nothing
	}
	
	/**
	 * Uses the value as display text too, so new Option("red") renders value red and shows red.
	 */
	public Option(String aValue)
	{
		this(aValue, aValue);
	}
	
	public Option(String aValue,String aDisplayText)
	{
		this();
		setValue(aValue);
		setDisplayText(aDisplayText);
	}

	public void setClass(String aClass)
	{
		theClass = aClass;
	}
	
	public void setStyle(String aStyle)
	{
		theStyle = aStyle;
	}
	
	public void setValue(String aValue)
	{
		theValue = aValue;
	}
	
	public String getValue()
	{
		return theValue;
	}
	
	public void setSelected(boolean aSelected)
	{
		theSelectedFlag = aSelected;
	}
	
	public boolean getSelected()
	{
		return theSelectedFlag;
	}
	public void setDisplayText(String aValue)
	{
		theDisplayText = aValue;
	}

	/*
     * @see HTML#toHTML(PageContext)
	 */
	@Override
	public StringBuilder toHTML(PageContext aPageContext)
	{
		StringBuilder lBuffer = new StringBuilder();
		lBuffer.append("<" + kTag);
		 
		if (theClass != null)
			lBuffer.append(" class=\"" + theClass + "\"");
		
		if (theStyle != null)
			lBuffer.append(" style=\"" + theStyle + "\"");
		
		if (theValue != null)
			lBuffer.append(" value=\"" + theValue + "\"");
		
		if (theSelectedFlag)
			lBuffer.append(" selected=\"selected\"");
		
		lBuffer.append(">");
		
		// Output ends after the display text with no closing tag; a null display text leaves just
		// the opening tag.
		if (theDisplayText != null)
			lBuffer.append(theDisplayText);
		
		lBuffer.trimToSize();
		return lBuffer;
	}

}
