/*
 * Submit Input whose name and id share one value, labelled by the button text.
 */
package com.meldevo.m11.components.webserver.html.form;

public class ApplyButton
extends Input
{
	public ApplyButton()
	{
		this("ApplyButton");
	}
	
	public ApplyButton(final String aValue)
	{
		this(aValue, "Apply");
	}
	
	public ApplyButton(final String aValue, final String aText)
	{
		setType("submit");
		// Null arguments fall back to the defaults: name and id ApplyButton, label Apply.
		if (aValue == null)
		{
			setName("ApplyButton");
			setId("ApplyButton");
		}
		else
		{
			setName(aValue);
			setId(aValue);
		}
		if (aText == null)
		{
			setValue("Apply");
		}
		else
		{
			setValue(aText);
		}
	}
}
