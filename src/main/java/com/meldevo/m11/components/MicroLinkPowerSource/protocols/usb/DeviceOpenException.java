/*
 * Checked exception with only a no-argument and a description-taking constructor.
 */
package com.meldevo.m11.components.MicroLinkPowerSource.protocols.usb;

public class DeviceOpenException extends Exception
{
    public DeviceOpenException() 
	{
        super();
    }

	public DeviceOpenException(String aDescription)
	{
		super(aDescription);
	}
}
