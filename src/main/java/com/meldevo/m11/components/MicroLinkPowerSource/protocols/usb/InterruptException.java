/*
 * Checked exception, distinct from InterruptedException, carrying only an optional message.
 */
package com.meldevo.m11.components.MicroLinkPowerSource.protocols.usb;

public class InterruptException extends Exception
{
    public InterruptException() 
	{
        super();
    }

	public InterruptException(String aDescription)
	{
		super(aDescription);
	}
}
