/*
 * Input preset to type password, which Input.setType maps to the class password.
 */
package com.meldevo.m11.components.webserver.html.form;

public class Password extends Input
{
	public Password()
	{
		setType("password");
	}
	
	public Password(String aName)
	{
		this();
		setName(aName);
	}
}
