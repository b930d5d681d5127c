package com.meldevo.m11.util;

//=============================================================================
/**
 * Holds the calling thread in goToSleep() until another thread calls wakeUp(), or, when made
 * with a number of seconds, until that time has passed.
 * The application's main thread sleeps here while the components run.
 */
public class Sleep
{
    private boolean theAwakeFlag = false;
    private long theSeconds = 0;

    public Sleep()
    {
    }

    public Sleep(int aSeconds)
    {
        theSeconds = aSeconds;
    }

    //-----------------------------------------------------------------------
    /**
     * Blocks until wakeUp() has been called, or until the seconds given have passed.
     */
    public synchronized void goToSleep()
    {
        // The deadline is fixed once, so a spurious wake-up that loops again does not extend it.
        // Zero seconds means no time limit.
        long theEnd = System.currentTimeMillis() + theSeconds * 1000;
        // The flag is never reset. After one wakeUp() this call and every later one return at
        // once, even when wakeUp() came first.
        while (!theAwakeFlag)
        {
            try
            {
                if (theSeconds == 0)
                {
                    wait();
                }
                else
                {
                    long theLeft = theEnd - System.currentTimeMillis();
                    if (theLeft <= 0)
                    {
                        return;
                    }
                    wait(theLeft);
                }
            }
            catch (InterruptedException e)
            {
                return;
            }
        }
    }

    //-----------------------------------------------------------------------
    /**
     * Releases the thread held in goToSleep().
     */
    public synchronized void wakeUp()
    {
        theAwakeFlag = true;
        notifyAll();
    }
}
