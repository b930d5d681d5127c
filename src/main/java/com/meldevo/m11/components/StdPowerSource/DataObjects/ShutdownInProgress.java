package com.meldevo.m11.components.StdPowerSource.DataObjects;

/**
 * 
 * Class that represents shutdown in progress value.
 * 
 * 
 */

public class ShutdownInProgress
{
	/**
	 * The two states the shutdown in progress property can take.
	 */
	public static final int kShutdownNotInProgress = 0;
	public static final int kShutdownInProgress = 1;
}
