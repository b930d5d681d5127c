/*
 * Holds the attributes of one HTML input element in fields and renders them as a single void input
 * tag. Setters only store values; toHTML writes each attribute that is set, in a fixed order, and
 * omits those left null. Subclasses fix the type in their constructors, and setType derives the
 * CSS class from that type, so the final class depends on whether setType runs before or after
 * setClassName and addClass.
 */
package com.meldevo.m11.components.webserver.html.form;

import com.meldevo.m11.components.webserver.html.HTMLwithId;
import com.meldevo.m11.components.webserver.html.PageContext;

import org.apache.commons.text.StringEscapeUtils;

public class Input
implements HTMLwithId
{
	private String theAlignment = null;
	private boolean theCheck = false;
	private String theMaxLength = null;
	private String theName = null;
	private String theSize = null;
	private String theType = null;
	private String theClass = null;
	private String theValue = null;
	private String theId = null;
	private String theOnClick = null;
	private String theOnKeyPress = null;
	private String theOnKeyUp = null;
	/**
	 * Boxed so null can mean not set; for autocomplete null omits the attribute while false writes
	 * off.
	 */
	private Boolean theDisable = null;
	private Boolean theAutoComplete = null;
	private String theTitle = null;
	private String theFileType = null;

	public void setClassName(String aClassName)
	{
		theClass = aClassName;
	}
	
	/**
	 * Appends with a space separator, so class a plus b gives "a b"; a null or blank current class
	 * is replaced instead of being prefixed with a space.
	 */
	public void addClass(String aClassName)
	{
		if(theClass != null && !theClass.trim().isEmpty())
		{
			theClass += (" " + aClassName);
		}
		else
		{
			theClass = aClassName;
		}
	}
	   
	public void setAlignment(String aAlignment)
	{
		theAlignment = aAlignment;
	}
   
	public void setCheck(boolean aOnFlag)
	{
		theCheck = aOnFlag;
	}

	public void setDisable(boolean aDisable)
	{
		theDisable = aDisable;
	}

	public void setAutoComplete(boolean aOnFlag)
	{
		theAutoComplete = aOnFlag;
	}

	public void setTitle(String aTitle)
	{
		theTitle = aTitle;
	}

	public void setMaxLength(String aMaxLength)
	{
		theMaxLength = aMaxLength;
	}
   
	@Override
	public void setName(String aName)
	{
		theName = aName;
	}

	public void setSize(String aSize)
	{
		theSize = aSize;
	}

	/**
	 * Overwrites any class set earlier: submit, reset and button map to newbutton, password to
	 * password, and any other type to the type name, so text gives class text. aType must be
	 * non-null because equalsIgnoreCase is called on it.
	 */
	public void setType(String aType)
	{
		theType = aType;

		if (aType.equalsIgnoreCase("submit") || aType.equalsIgnoreCase("reset") || aType.equalsIgnoreCase("button"))
		{
			theClass = "newbutton";
		}
	  	else if (aType.equalsIgnoreCase("PASSWORD"))
		{
		  	theClass = "password";
		}
		else
		{
		  	theClass = theType;
		}
	}

	public void setValue(String aValue)
	{
		theValue = aValue;
	}
   
	public String getId()
	{
		return this.theId;
	}
      
	@Override
	public void setId(String aId)
	{
		theId = aId;
	}

	public void setOnClick(String aOnClick)
	{
		theOnClick = aOnClick;
	}

	public void setOnKeyPress(String aKeyPress)
	{
		theOnKeyPress = aKeyPress;
	}

	public void setOnKeyUp(String aKeyUp)
	{
		theOnKeyUp = aKeyUp;
	}

	public void setAcceptFileType(String aFileType)
	{
		theFileType = aFileType;
	}
	
    @Override
    public StringBuilder toHTML(PageContext aPageContext)
    {
    	StringBuilder lContent = new StringBuilder();
		lContent.append("<input ");
		
        if(theId != null)
			lContent.append(" id=\"" + theId +"\"");
        
		if(theAlignment != null)
			lContent.append(" align=\"" + theAlignment +"\"" );
        
		if (theCheck)
			lContent.append(" checked=\"checked\"");
        
		if (theDisable != null && theDisable)
			lContent.append(" disabled=\"disabled\"");
        
		if (theMaxLength != null)
			lContent.append(" maxlength=\"" + theMaxLength +"\"");
        
		if(theName != null)
			lContent.append(" name=\"" + theName +"\"");
		
		if (theSize != null)
			lContent.append(" size=\"" + theSize +"\"");
        
		if (theType != null)
			lContent.append(" type=\"" + theType +"\"");
        
		// A blank class, such as one made only of spaces, is left out.
		if (theClass != null && !(theClass.trim().isEmpty()))
			lContent.append(" class=\"" + theClass +"\"");
        
		// Three-way: null writes nothing, true writes on, false writes off.
		if (theAutoComplete != null)
			if (theAutoComplete)
				lContent.append(" autocomplete=\"on\"");
			else
				lContent.append(" autocomplete=\"off\"");
        
		// The value is passed through escapeHtml4, so a value of a"b is written as a&quot;b.
		if(theValue != null)
			lContent.append(" value=\"" + StringEscapeUtils.escapeHtml4(theValue) +"\"");
		
		if (theTitle != null)
			lContent.append(" title=\"" + theTitle + "\"");
		
		if (theOnClick != null)
			lContent.append(" onclick=\"" + theOnClick + "\"");
		
		if (theOnKeyPress != null)
			lContent.append(" onkeypress=\"" + theOnKeyPress + "\"");
		
		if (theOnKeyUp != null)
			lContent.append(" onkeyup=\"" + theOnKeyUp + "\"");
		
		if (theFileType != null)
			lContent.append(" accept=\"" + theFileType + "\"");
		
		// Void element: only the opening tag is produced, and trimToSize shrinks the buffer's
		// capacity to its content length.
		lContent.append(">");
		lContent.trimToSize();
		return lContent;
    }

	@Override
	public void setDataJstree(String aText) {
	}
	
	/**
	 * Returns the stored value as set, before any escaping; TextInput.toString relies on it.
	 */
	protected String getValue() {
		return theValue;
	}
	
}
