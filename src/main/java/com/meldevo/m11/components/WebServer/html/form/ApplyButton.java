/*
 * Builds a submit Input; a null name or value falls back to ApplyButton or Apply, so
 * ApplyButton(null, null) renders name="ApplyButton" and value="Apply".
 */
package com.meldevo.m11.components.WebServer.html.form;

public class ApplyButton extends Input
{
	// ########## Constructors
	
	public ApplyButton()
	{
		this("ApplyButton");
	}
	
	public ApplyButton(String name)
	{
		this(name, "Apply");
	}
	
	public ApplyButton(String name, String value)
	{
		setType("submit");
		
		if (name == null)
			setName("ApplyButton");
		else
			setName(name);
		
		if (value == null)
			setValue("Apply");
		else
			setValue(value);
	}
}
