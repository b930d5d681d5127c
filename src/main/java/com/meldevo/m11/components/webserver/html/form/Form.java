/*
 * Builds a form element, storing action, method and event handler text as options of the inherited
 * tag.
 */
package com.meldevo.m11.components.webserver.html.form;

import com.meldevo.m11.components.webserver.html.HTMLTagWithClassStyle;

public class Form
extends HTMLTagWithClassStyle
{
	private static final String kTag = "form";
	
	private static final String kActionOption = "action";
	private static final String kMethodOption = "method";
	
	public Form()
	{
		setTag(kTag);
	}
	
	
	public void setAction(String aAction)
	{
		setOption(kActionOption, aAction);
	}
	
	public void setMethod(String aMethod)
	{
		setOption(kMethodOption, aMethod);
	}
	
	/**
	 * The event name itself is the option key, so setEvent("onsubmit", script) stores an onsubmit
	 * option.
	 */
	public void setEvent(String aEvent, String aString)
	{
		setOption(aEvent, aString);
	}
}
