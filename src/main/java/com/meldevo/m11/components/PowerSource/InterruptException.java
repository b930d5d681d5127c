/*
 * Gives this package its own InterruptException type, and both constructors only forward to the
 * matching parent constructor.
 */
package com.meldevo.m11.components.PowerSource;

/**
 * Checked exception thrown by lockDevice.
 */
public class InterruptException extends com.meldevo.components.MicrolinkMaster.upsLinkAdapter.Exceptions.InterruptException
{
	public InterruptException() 
	{
		super();
	}
	
	public InterruptException(String msg) 
	{
		super(msg);
	}
}
