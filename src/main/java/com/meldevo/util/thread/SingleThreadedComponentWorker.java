package com.meldevo.util.thread;

import java.util.LinkedList;

/***********************************************************
 * A work queue is used to queue up the work needed for
 * a thread.  This allows run loops to have task to do on
 * a sync and a async basis.
 ****/

public class SingleThreadedComponentWorker implements Runnable
{

    /**
     * Set only by stop() or an interrupt; after that add() ignores new work.
     */
    protected boolean theExitFlag;

    protected LinkedList theWorkList = new LinkedList();

    public SingleThreadedComponentWorker()
    {
        theExitFlag = false;
    }

    /***********************************************************
     * Adds a Runnable to the work queue to be run on
     * this worker's thread.
     ****/
    public void add(Runnable aRunnable)
    {
        // Checked without the lock, so an add racing with stop() may queue work that never runs.
        if(!theExitFlag)
        {
            synchronized(this)
            {
                theWorkList.add(aRunnable);
                notify();
            }
        }
    }

    public void run()
    {

        while(!theExitFlag)
        {
            synchronized(this)
            {
                // Loop, not a single wait, so spurious wakeups and stop() notifications are
                // handled.
                while(theWorkList.isEmpty() && !theExitFlag)
                {
                    try
                    {
                        wait();
                    }
                    catch(InterruptedException e)
                    {
                        theExitFlag = true;
                    }
                }

            }

            if(!theExitFlag)
            {
                Runnable theWork = null;

                // Get the work
                synchronized(this)
                {
                    // Only this thread removes items, so the list cannot have emptied since the
                    // wait ended.
                    theWork = (Runnable) theWorkList.removeFirst();
                }

                // Runs outside the lock so add() and stop() are not blocked. An exception thrown
                // here ends the loop and the thread.
                theWork.run();

            }
        }
    }

    /***********************************************************
     * Sets the flag to exit the thread loop in the run() method.
     ****/
    public synchronized void stop()
    {
        theExitFlag = true;
        notify();
    }


}
