/*
 * Checked exception built with or without a message.
 */
package com.meldevo.m11.components.PowerSource;

public class NotInitializedException extends Exception 
{
	public NotInitializedException() 
	{
		super();
	}
	
	public NotInitializedException(String msg) 
	{
		super(msg);
	}
}
