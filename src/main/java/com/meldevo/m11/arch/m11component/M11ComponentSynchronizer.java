/*
 * Holds one integer state for a component, which starts as kUnknown unless a value is given.
 * setState stores any int, not only the four constants.
 */
package com.meldevo.m11.arch.m11component;

public class M11ComponentSynchronizer
{
	public static final int kUnknown = 0;
	public static final int kStoppedState = 1;
	public static final int kRunningState = 2;
	public static final int kSuspendedState = 3;
	
	private int theState;
	
	public M11ComponentSynchronizer()
	{
		theState = kUnknown;
	}
	public M11ComponentSynchronizer(int aState)
	{
		this.setState(aState);
	}
	
	public int getState()
	{
		return theState;
	}

	public void setState(int aState)
	{
		theState = aState;
	}
}
