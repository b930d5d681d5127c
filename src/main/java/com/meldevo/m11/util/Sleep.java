package com.meldevo.m11.util;

//=============================================================================
/**
 * Holds the calling thread in goToSleep() until another thread calls wakeUp().
 * The application's main thread sleeps here while the components run.
 */
public class Sleep
{
    private boolean theAwakeFlag = false;

    //-----------------------------------------------------------------------
    /**
     * Blocks until wakeUp() has been called.
     */
    public synchronized void goToSleep()
    {
        while (!theAwakeFlag)
        {
            try
            {
                wait();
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
