package com.meldevo.util.thread;

import java.util.LinkedList;

/***********************************************************
 * A work queue is used to queue up the work needed for
 * a thread.  This allows run loops to have task to do on
 * a sync and a async basis.
 ****/

public class ComponentWorker implements Runnable
{

    /**
     * Read and written by the run loop, add() and stop(); only stop() and the interrupt handler
     * set it, and once set no new work is queued.
     */
    protected boolean theExitFlag  ;

    protected LinkedList theWorkList = new LinkedList() ;

    protected ThreadPool theThreadPool = null ;

    public ComponentWorker(int aPoolSize )
    {
        theExitFlag    = false ;
        theThreadPool  = new ThreadPool(aPoolSize );

    }

    /***********************************************************
     * Adds a Runnable to the work queue to be ran under
     * the ComponentWorker threads.
     ****/
    public void add(Runnable aRunnable)
    {
        // The flag is checked outside the lock, so an add that races with stop() can still enqueue
        // a Runnable that is never run.
        if(!theExitFlag)
        {
            synchronized(this)
            {
                theWorkList.add(aRunnable) ;
                notify() ;
            }
        }
    }

    public void run()
    {

        // The pool is started on the worker's own thread, so nothing is handed to it before run()
        // is called.
        theThreadPool.start() ;

        while(!theExitFlag)
        {
            synchronized(this)
            {
                // Waiting in a loop guards against spurious wakeups and against a notify that
                // arrived with an empty list.
                while(theWorkList.isEmpty() && !theExitFlag)
                {
                    try
                    {
                        wait();
                    }
                    catch(InterruptedException e)
                    {
                        // An interrupt ends the loop for good; queued work left in the list is
                        // dropped.
                        theExitFlag = true ;
                    }
                }

            }

            if(!theExitFlag)
            {
                Runnable theWork = null ;

                // Get the work
                synchronized(this)
                {
                    // The lock was released after the wait, but only this thread removes items, so
                    // the list is still non-empty here.
                    theWork = (Runnable) theWorkList.removeFirst() ;
                }

                theThreadPool.doWork( theWork );

            }
        }
    }

    /***********************************************************
     * Sets the flag to exit the thread loop in the run() method
     * and stops the thread pool.
     ****/
    public synchronized void stop()
    {
        theExitFlag = true ;
        theThreadPool.stop() ;
        notify() ;
    }


}
