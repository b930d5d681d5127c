/*
 * Reset Input labelled Reset with id Reset; only the name varies, defaulting to ResetButton.
 */
package com.meldevo.m11.components.webserver.html.form;

public class ResetButton
extends Input
{
	public ResetButton()
	{
		this("ResetButton");
	}
	
	public ResetButton(String aValue)
	{
		setType("reset");
		setValue("Reset");
		setId("Reset");
		setName(aValue);
	}
}
