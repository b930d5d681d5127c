/*
 * Checked exception that only passes its message to Exception's constructor.
 */
package com.meldevo.m11.ds.rms;

public class RMSFileException extends Exception
{
	public RMSFileException(String inMessage)
	{
		super(inMessage);
	}
}
