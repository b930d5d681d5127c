/*
 * Checked exception, built with or without a description passed to Exception.
 */
package com.meldevo.m11.components.MicroLinkPowerSource.protocols.usb;

public class DeviceDoesNotExistException extends Exception
{
    public DeviceDoesNotExistException() 
	{
        super();
    }

	public DeviceDoesNotExistException(String aDescription)
	{
		super(aDescription);
	}
}
