package com.meldevo.components.MicrolinkMaster.upsLinkAdapter.Exceptions;

/**
 * Checked exception; queryDevice declares it for commands the device does not support.
 */
public class UnsupportedUsageException extends Exception
{
	/**
	 * Default Constructor
	 */  
	public UnsupportedUsageException()
	{
		//need to define this constructor for serialization
	}

	/**
	 * @param message
	 */
	public UnsupportedUsageException(String message)
	{
		super(message);
	}
}
