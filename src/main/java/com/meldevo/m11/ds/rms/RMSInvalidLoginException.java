/*
 * Checked exception that only passes its message to Exception's constructor.
 */
package com.meldevo.m11.ds.rms;

public class RMSInvalidLoginException extends Exception
{
	public RMSInvalidLoginException(String inMessage)
	{
		super(inMessage);
	}
}
