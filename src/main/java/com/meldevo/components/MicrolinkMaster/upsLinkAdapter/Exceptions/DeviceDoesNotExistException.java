package com.meldevo.components.MicrolinkMaster.upsLinkAdapter.Exceptions;

/**
 * Checked exception with the same two constructors as the other device exceptions here.
 */
public class DeviceDoesNotExistException extends Exception
{
	public DeviceDoesNotExistException()
	{
		//need to define this constructor for serialization
	}
	public DeviceDoesNotExistException(String s)
	{
		super(s);	
	}
}
