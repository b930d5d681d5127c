/*
 * Input preset to type checkbox; Input.setType also copies that type into the class.
 */
package com.meldevo.m11.components.webserver.html.form;

public class Checkbox extends Input
{
	public Checkbox()
	{
		setType("checkbox");
	}
	
	public Checkbox(String aName)
	{
		this();
		setName(aName);
	}
}
