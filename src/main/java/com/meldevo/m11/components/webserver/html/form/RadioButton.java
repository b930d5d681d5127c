/*
 * Input preset to type radio; Input.setType also sets the class radio.
 */
package com.meldevo.m11.components.webserver.html.form;

public class RadioButton extends Input
{
	public RadioButton()
	{
		setType("radio");
	}
	
	public RadioButton(String aName)
	{
		this();
		setName(aName);
	}
	
}
