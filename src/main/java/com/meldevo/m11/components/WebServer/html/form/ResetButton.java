/*
 * Builds a reset Input labelled Reset; a null name leaves the name attribute out when rendered.
 */
package com.meldevo.m11.components.WebServer.html.form;

public class ResetButton extends Input
{
	// ########## Constructors
	
	public ResetButton()
	{
		this("ResetButton");
	}
	
	public ResetButton(String name)
	{
		setType("reset");
		setValue("Reset");
		setName(name);
	}
}
