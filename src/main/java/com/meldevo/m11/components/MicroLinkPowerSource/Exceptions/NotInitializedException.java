package com.meldevo.m11.components.MicroLinkPowerSource.Exceptions;

/**
 * NotInitializedException - Signals that a data object has not been initialized.
 */
public class NotInitializedException extends Exception {

	/**
	 * Plain Exception subclass carrying only an optional message.
	 */
	public NotInitializedException()
	{
		super();
	}
	public NotInitializedException( String message )
	{
		super(message);
	}

}
