package com.meldevo.m11.components.PowerSource;

/**
 * Thrown when the device has been closed.
 */

public class DeviceClosedException extends com.meldevo.components.MicrolinkMaster.upsLinkAdapter.Exceptions.DeviceClosedException
{
	/**
	 * Construct an DeviceClosedException
	 */
	public DeviceClosedException()
	{
	}

	/**
	 * Construct an DeviceClosedException 
	 *
	 * @param      message     the detail message.
	 */
	public DeviceClosedException( String message )
	{
		// The message is kept as the detail message returned by getMessage().
		super( message );
	}
}
