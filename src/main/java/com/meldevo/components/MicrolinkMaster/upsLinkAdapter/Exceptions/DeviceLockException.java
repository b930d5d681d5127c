package com.meldevo.components.MicrolinkMaster.upsLinkAdapter.Exceptions;

/**
 *	This exception will be thrown when a lock is attempted on a locked device.
 *	Necessary for multi-thread support
 */
public class DeviceLockException extends Exception
{
	/**
	 * Default Constructor
	 */  
	public DeviceLockException()
	{
		//need to define this constructor for serialization
	}

	/**
	 * @param message
	 */
	public DeviceLockException(String message)
	{
		super(message);
	}

}
