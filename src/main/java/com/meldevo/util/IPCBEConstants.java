package com.meldevo.util;

/**
 * IPCBE related constants.
 */
public interface IPCBEConstants 
{
	// conversion from minutes to seconds
	public static final int CONVERT_MINUTES_TO_SECONDS = 60;
}
