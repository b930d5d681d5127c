/*
 * Checked exception that only passes its message to Exception's constructor.
 */
package com.meldevo.m11.ds.rms;

public class RMSInvalidUpdateException extends Exception
{
	public RMSInvalidUpdateException(String inMessage)
	{
		super(inMessage);
	}
}
