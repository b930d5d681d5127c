/*
 * Checked exception that adds nothing to Exception beyond its two constructors.
 */
package com.meldevo.m11.components.MicroLinkPowerSource.protocols.usb;

public class NotInitializedException extends Exception
{
    public NotInitializedException() 
	{
        super();
    }

	public NotInitializedException(String aDescription)
	{
		super(aDescription);
	}
}
