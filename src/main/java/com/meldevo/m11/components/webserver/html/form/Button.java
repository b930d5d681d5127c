/*
 * Input preset to type button, which Input.setType also gives the class newbutton.
 */
package com.meldevo.m11.components.webserver.html.form;

public class Button extends Input
{
	public Button()
	{
		setType("button");
	}
	
	public Button(String aName)
	{
		this();
		setName(aName);
	}
}
