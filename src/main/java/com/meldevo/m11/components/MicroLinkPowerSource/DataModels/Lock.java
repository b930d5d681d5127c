/*
 * Keeps one shared static flag that lock() sets, unlock() clears and isLocked() reads, with no
 * instance state.
 */
package com.meldevo.m11.components.MicroLinkPowerSource.DataModels;

public class Lock
{
	/**
	 * Starts cleared, so isLocked() reports false until lock() is called.
	 */
	private static boolean isLocked = false;

	public static synchronized void lock()
	{
		isLocked=true;
	}

	public static synchronized void unlock()
	{
		isLocked=false;
	}

	public static boolean isLocked()
	{
		return isLocked;
	}
}
