/*
 * Reentrant lock owned by one thread at a time: a repeat lock by the owner bumps a count, other
 * threads wait on the monitor, and unlock by the owner either decrements the count or clears the
 * owner and wakes the waiters.
 */
package com.meldevo.m11.components.PowerSource;

public class Mutex 
{
	private Thread	theOwner = null;
	private int		theCount = 0;
	
	public synchronized void lock()
	{
		boolean		wasInterrupted = false;

		if (theOwner == null)
		{
			theOwner = Thread.currentThread();
		}
		else
		{
			if (theOwner.equals(Thread.currentThread()))
			{
				// The count holds extra acquisitions only, so three locks need three unlocks.
				theCount++;
			}
			else
			{
				while (!wasInterrupted && theOwner != null)
				{
					try 
					{
						wait();
					}
					catch (InterruptedException e)
					{
						wasInterrupted = true;
					}
				}
			}
		}
		if (theOwner == null) 
		{
			theOwner = Thread.currentThread();
		}
		
		if(wasInterrupted)
		{
			// Restores the interrupt status swallowed while waiting.
			Thread.currentThread().interrupt();
		}
	}

	public synchronized void unlock()
	{
		if (Thread.currentThread() == theOwner)
		{
			if (theCount > 0)
			{
				theCount--;
			}
			else
			{
				theOwner = null;
				notifyAll();
			}
		}
	}
	
    public boolean checkCurrentOwner(Thread currentThread) 
    {
        boolean foundOwner = false;
        if(theOwner != null && theOwner.equals(currentThread) && currentThread != null) 
        {
            foundOwner = true;
        }
        return foundOwner;
    }
}
