/*
 * Checked exception; the one-argument constructor stores a description message.
 */
package com.meldevo.m11.components.MicroLinkPowerSource.protocols.usb;

public class DeviceLockException extends Exception
{
    public DeviceLockException() 
	{
        super();
    }

	public DeviceLockException(String aDescription)
	{
		super(aDescription);
	}
}
