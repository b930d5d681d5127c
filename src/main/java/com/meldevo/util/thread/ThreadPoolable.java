/*
 * Runs handed-over Runnables one at a time on its own thread and gives itself back to its
 * ThreadPool after each one. run() holds this object's monitor for the whole loop and releases it
 * only inside wait(), so setRunnable() and wakeUp() from other threads block until the thread is
 * idle. Work is handed over by setRunnable() followed by wakeUp(), and an interrupt while idle
 * ends the loop.
 */
package com.meldevo.util.thread;

class ThreadPoolable extends Thread
{
    private ThreadPool theThreadPool = null;

    private Runnable theRunnable = null;

    private boolean theExitFlag = false;


    /**
     * Runs the assigned work, returns itself to the pool and waits for more.
     **/
    public synchronized void run()
    {

        while ( !theExitFlag )
        {
            if( theRunnable  != null )
            {
                try
                {
                    theRunnable.run();
                }
                catch (RuntimeException e)
                {
                    // Reported without ending this thread, so it can still go back to the pool.
                    getUncaughtExceptionHandler().uncaughtException(this, e);
                }

                // Cleared before the thread returns to the pool; if it stayed set, the next pass
                // of the loop would run the same work again.
                theRunnable = null;
                if(theThreadPool != null)
                {
                    theThreadPool.putThread( this );
                }
            }
            else
            {
                try
                {
                    wait();
                }
                catch (InterruptedException e)
                {
                    theExitFlag = true;
                }

            }
        }
    }

    public void setThreadPool(ThreadPool aThreadPool)
    {
        theThreadPool = aThreadPool;
    }

    public synchronized void setRunnable(Runnable aRunnable)
    {
        theRunnable = aRunnable;
    }

    public synchronized void wakeUp()
    {
        notify();
    }

}
