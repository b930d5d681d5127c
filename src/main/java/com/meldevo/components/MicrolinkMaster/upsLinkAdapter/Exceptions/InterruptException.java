package com.meldevo.components.MicrolinkMaster.upsLinkAdapter.Exceptions;

/**
 *	This exception will be thrown when a lock operation being called on a device is interrupted.
 */
public class InterruptException extends Exception
{
	/**
	 * Default Constructor
	 */  
	public InterruptException()
	{
		//need to define this constructor for serialization
	}

	/**
	 * @param message
	 */
	public InterruptException(String message)
	{
		super(message);
	}
}
