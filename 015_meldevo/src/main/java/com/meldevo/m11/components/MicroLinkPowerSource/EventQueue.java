package com.meldevo.m11.components.MicroLinkPowerSource;

import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IIndependentPowerSource;
import com.meldevo.m11.util.ApcQueue;

/**
* Just a queue that parses through the sent events.
* It is NOT meant to be generically used.
*/

public class EventQueue 
    implements Runnable
{
    private ApcQueue theQueue = new ApcQueue();

    private IIndependentPowerSource theIndependentPowerSource;

    private Thread thisThread;

    private Object theSuspendObject = new Object();

    private boolean theSuspendFlag,
                    theContinueFlag;

    /**
     * EventQueue
     * @param theIndependentPowerSource IIndependentPowerSource
     */
    public EventQueue(IIndependentPowerSource theIndependentPowerSource)
    {
        this.theIndependentPowerSource = theIndependentPowerSource;
    }

    /**
     * append
     * @param theEvent Event
     */
    public void append(
        Event theEvent
    )
    {
        if (null != theQueue)
            theQueue.append(theEvent);
    }

    /**
     * start
     */
    public void start()
    {
        // A second start while the thread exists does nothing. The daemon thread does not keep the
        // JVM alive.
        if (null == thisThread)
        {
            theContinueFlag = true;
            thisThread = new Thread(this,this.getClass().toString());
            thisThread.setDaemon(true);
            thisThread.start();
        }
    }

    /**
     * stop
     */
    public void stop()
    {
        // Clearing the flag first lets run exit on its next loop check even if the interrupt lands
        // outside the blocking get.
        theContinueFlag = false;

        if ( (null != thisThread) )
        {   
            thisThread.interrupt();

            // Pending events are discarded by swapping in a new queue; the old thread may still
            // hold the old queue until it sees the interrupt.
            theQueue = new ApcQueue();

            thisThread = null;
        }
    }

    /**
     * suspend
     */
    public void suspend()
    {
        theSuspendFlag = true;
    }
        
    /**
     * resume
     */
    public void resume()
    {
        // The flag is cleared before notify so the woken thread does not wait again. run checks
        // the flag under the same lock, so a resume sent before run reaches wait is not lost.
        synchronized (theSuspendObject)
        {
            theSuspendFlag = false;
            theSuspendObject.notify();
        }
    }

    /**
    * This run method keeps taking events from the queue and sending them
    * to the power source until it is stopped or interrupted.
    */
    public void run()
    {
        while (theContinueFlag == true)
        {
            // Suspend is checked only between events, so an event already being taken or sent
            // still completes.
            // Wait until we are resumed
            synchronized (theSuspendObject)
            {
                if (theSuspendFlag == true)
                {
                    try
                    {
                        // An interrupt from stop ends this thread; any other exception just ends
                        // the wait.
                        theSuspendObject.wait();
                    }
                    catch (InterruptedException e)
                    {
                        return;
                    }
                    catch (Exception e)
                    {

                    }
                }
            }
            try  
            {
                // get blocks until an event is queued; each event is delivered in queue order on
                // this single thread.
                theIndependentPowerSource.sendEvent((Event)theQueue.get());
            }
            catch (InterruptedException e) 
            // Woken up from an apcqueue, but we are out of here...
            {
                theContinueFlag = false;
            }
        }
    }
}
