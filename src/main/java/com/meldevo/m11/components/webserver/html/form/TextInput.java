/*
 * Input preset to type text; toString returns its stored value, which may be null.
 */
package com.meldevo.m11.components.webserver.html.form;

public class TextInput extends Input
{
	public TextInput()
	{
		setType("text");
	}
	
	public TextInput(String aName)
	{
		this();
		setName(aName);
	}

	@Override
	public String toString()  {
		return getValue();
	}
}
