/*
 * Holds one owning thread at a time in theOwner, guarded by the object's monitor; a repeat lock by
 * the owner returns at once, uncounted.
 */
package com.meldevo.util.thread;

public class Mutex
{
	private Thread theOwner = null;

	public Mutex()
	{
	}

	public synchronized void lock()
	{
		boolean interrupted = false;

		if (theOwner != Thread.currentThread())
		{
			if (theOwner != null)
			{
				while (theOwner != Thread.currentThread())
				{
					try
					{
						if (theOwner == null)
						{
							theOwner = Thread.currentThread();
						}
						else
						{
							wait();
						}
					}
					catch (InterruptedException e)
					{
						// An interrupt does not end the wait; it is remembered and set again once
						// the lock is taken.
						interrupted = true;
					}
				}
			}
			else
			{
				theOwner = Thread.currentThread();
			}
		}

		if (interrupted == true)
		{
			Thread.currentThread().interrupt();
		}
	}

	public synchronized void unlock()
	{
		theOwner = null;

		notify();
	}
}
