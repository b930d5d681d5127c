package com.meldevo.m11.components.PowerSource;

/**
 * Thrown when the device is locked.
 */

public class DeviceLockException extends com.meldevo.components.MicrolinkMaster.upsLinkAdapter.Exceptions.DeviceLockException
{
	/**
	 * Construct an DeviceLockException
	 */
	public DeviceLockException()
	{
	}

	/**
	 * Construct an DeviceLockException 
	 *
	 * @param      message     the detail message.
	 */
	public DeviceLockException( String message )
	{
		// The message is kept as the detail message returned by getMessage().
		super( message );
	}
}
