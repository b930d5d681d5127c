/*
 * Checked exception that only passes its message to Exception's constructor.
 */
package com.meldevo.m11.ds.rms;

public class RMSTaskException extends Exception
{
	public RMSTaskException(String inMessage)
	{
		super(inMessage);
	}
}
