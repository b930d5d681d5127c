package com.meldevo.m11.components.PowerSource;

/**
 * Signals a problem with opening the device.
 */

public class DeviceOpenException extends com.meldevo.components.MicrolinkMaster.upsLinkAdapter.Exceptions.DeviceOpenException
{
	/**
	 * Construct an DeviceOpenException
	 */
	public DeviceOpenException()
	{
	}

	/**
	 * Construct an DeviceOpenException 
	 *
	 * @param      message     the detail message.
	 */
	public DeviceOpenException( String message )
	{
		// The message is kept as the detail message returned by getMessage().
		super( message );
	}
}
