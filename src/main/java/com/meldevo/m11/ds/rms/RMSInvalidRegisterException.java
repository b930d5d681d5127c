/*
 * Checked exception that only passes its message to Exception's constructor.
 */
package com.meldevo.m11.ds.rms;

public class RMSInvalidRegisterException extends Exception
{
	public RMSInvalidRegisterException(String inMessage)
	{
		super(inMessage);
	}
}
