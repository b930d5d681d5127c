package com.meldevo.components.MicrolinkMaster.upsLinkAdapter.Exceptions;

/**
 *	This exception will be thrown when method from the interface is called before
 *  device is open.  Thsi must be done via fodl.openDevice();
 */
public class DeviceOpenException extends Exception
{
	/**
	 * Default Constructor
	 */  
	public DeviceOpenException()
	{
		//need to define this constructor for serialization
	}

	/**
	 * @param message
	 */
	public DeviceOpenException(String message)
	{
		super(message);
	}

}
