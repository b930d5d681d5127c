/*
 * Models a FORM element: construction sets the tag name, and setAction and setMethod store the
 * target URL and submission method as options on HTMLTagWithClassStyle.
 */
package com.meldevo.m11.components.WebServer.html.form;

import com.meldevo.m11.components.webserver.html.HTMLTagWithClassStyle;

public class Form extends HTMLTagWithClassStyle
{
	private static final String kTag = "FORM";
	
	private static final String kActionOption = "action";
	private static final String kMethodOption = "method";
	
	// ########## Constructors
	
	public Form()
	{
		setTag(Form.kTag);
	}
	
	// ********** Public Methods >>>>>>>>>>
	
	public void setAction(String action)
	{
		setOption(Form.kActionOption, action);
	}
	
	public void setMethod(String method)
	{
		setOption(Form.kMethodOption, method);
	}
}
