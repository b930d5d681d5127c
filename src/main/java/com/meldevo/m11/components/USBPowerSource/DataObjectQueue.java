/*
 * Polls the power device on one daemon worker thread by updating queued data objects in turn and
 * forwarding each reported change to the independent power source. Dynamic objects go back on the
 * queue each time they are taken, so they are polled every cycle, while the others are polled once
 * and dropped. A cycle is as many updates as theQueueSize counts, and after each cycle the worker
 * sleeps out the rest of three seconds. Repeated failed responses stop the queue and report the
 * device as not responding.
 */
package com.meldevo.m11.components.USBPowerSource;

import com.meldevo.m11.components.MicroLinkPowerSource.DataChange;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IIndependentPowerSource;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IUpdatableDataObject;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.util.ApcQueue;

import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

/**
 * This handles the periodic querying of the power device and the update of
 * the queued data objects. It also notifies the independent power source of
 * the resulting data changes.
 */
public class DataObjectQueue implements Runnable
{
    private ApcQueue theQueue = new ApcQueue();

    // Number of objects polled in one cycle
    private int theQueueSize = 0;

    private boolean theContinueFlag = true;

    private IIndependentPowerSource theIndependentPowerSource = null;

    private IDeviceTranslator theDeviceTranslator = null;

    private Thread thisThread = null;

    /**
     * Counts consecutive failed updates; any successful update resets it to zero, and reaching
     * kMaxErrCount stops polling.
     */
    private int theInvalidResponseCount = 0;

    private static final int kMaxErrCount = 5;

    private Object theSuspendObject = new Object();

    private boolean theSuspendFlag = false;

    public DataObjectQueue(IIndependentPowerSource inIndependentPowerSource,
            IDeviceTranslator inDeviceTranslator)
    {
        theIndependentPowerSource = inIndependentPowerSource;
        theDeviceTranslator = inDeviceTranslator;

        if (M11Debug.Invocations)
        {
            M11Debug.exit(this);
        }
    }

    /**
     * Null objects are ignored; each accepted object also raises theQueueSize, which sets how many
     * updates make up one poll cycle.
     */
    public void append(IUpdatableDataObject inDataObject)
    {
        if (theQueue != null && inDataObject != null)
        {
            if (M11Debug.Verbose)
                M11Debug.log("USBPowerSource data object q adding object");

            theQueue.append(inDataObject);

            // Update this also
            theQueueSize++;
        }

        if (M11Debug.Invocations)
        {
            M11Debug.exit(this);
        }
    }

    public void start()
    {
        if (M11Debug.Invocations)
        {
            M11Debug.enter(this);
        }

        if (M11Debug.Verbose)
            M11Debug.log("USBPowerSource data object q started");

        if (thisThread == null)
        {
            theContinueFlag = true;

            thisThread = new Thread(this, getClass().toString());
            thisThread.setDaemon(true);
            thisThread.start();
        }

        if (M11Debug.Invocations)
        {
            M11Debug.exit(this);
        }
    }

    public void stop()
    {
        if (M11Debug.Invocations)
        {
            M11Debug.enter(this);
        }

        if (M11Debug.Verbose)
            M11Debug.log("USBPowerSource data object q stopped");

        theContinueFlag = false;

        if (thisThread != null)
        {
            // The interrupt wakes the worker from a wait or sleep; the fresh queue and zero size
            // discard every object, so a later start has nothing to poll until objects are
            // appended again.
            thisThread.interrupt();
            thisThread = null;
            theQueue = new ApcQueue();
            theQueueSize = 0;
        }

        if (M11Debug.Invocations)
        {
            M11Debug.exit(this);
        }
    }

    public void suspend()
    {
        if (M11Debug.Invocations)
        {
            M11Debug.enter(this);
        }

        // Checked once per object, so a suspend takes effect between two updates, even in the
        // middle of a cycle.
        theSuspendFlag = true;

        if (M11Debug.Invocations)
        {
            M11Debug.exit(this);
        }
    }

    public void resume()
    {
        if (M11Debug.Invocations)
        {
            M11Debug.enter(this);
        }

        synchronized (theSuspendObject)
        {
            theSuspendFlag = false;
            theSuspendObject.notify();
        }

        if (M11Debug.Invocations)
        {
            M11Debug.exit(this);
        }
    }

    public void run()
    {
        IUpdatableDataObject theUpdatableDataObject;

        if (M11Debug.Invocations)
        {
            M11Debug.enter(this);
        }

        // The counters start fresh for each run of the worker, and the first cycle length is read
        // from theQueueSize at this point.
        theInvalidResponseCount = 0;

        // Objects left to poll in the current cycle
        int thePollCount = theQueueSize;

        long startTime = new Date().getTime();
        long duration = 0;

        if (M11Debug.Verbose)
            M11Debug.log("Start Poll:" + Long.toString(startTime)
                + "----------------------------------");

        while (theContinueFlag)
        {
            try
            {

                synchronized (theSuspendObject)
                {
                    if (theSuspendFlag)
                    {
                        // an interrupt from stop ends this thread through the handler below
                        theSuspendObject.wait();
                    }
                }

                theUpdatableDataObject = (IUpdatableDataObject) theQueue.get();
                updateNextObject(theUpdatableDataObject);
                thePollCount--;

                if (theInvalidResponseCount >= kMaxErrCount)
                {
                    // Here stop runs on the worker itself: it empties the queue and clears the
                    // thread reference before the device is reported as not responding, and the
                    // flag is cleared again so the loop exits.
                    stop();
                    theIndependentPowerSource.deviceNotResponding();
                    theContinueFlag = false;
                }
                else
                {
                    if (thePollCount == 0)
                    {
                        duration = new Date().getTime() - startTime;

                        // A 700 ms cycle sleeps 2300 ms; a 2500 ms cycle is capped to 2000 and
                        // sleeps 1000 ms.
                        if (duration > 2000)
                            duration = 2000;
                        if (M11Debug.Verbose)
                            M11Debug.log("Poll Duration:"
                                + Long.toString(duration)
                                + "----------------------------------");

                        if (M11Debug.Verbose)
                            M11Debug.log("");
                        if (M11Debug.Verbose)
                            M11Debug.log("");
                        if (M11Debug.Verbose)
                            M11Debug.log("");
                        // Reread here so a cycle shrinks once non-dynamic objects are dropped:
                        // with three dynamic and two one-shot objects, the first cycle makes five
                        // updates and later cycles make three.
                        thePollCount = theQueueSize;

                        // Sleep out the rest of the 3 second poll cycle,
                        // at least one second
                        thisThread.sleep(3000 - duration);
                        // The next cycle is timed from after the sleep, so the sleep does not
                        // count toward its duration.
                        startTime = new Date().getTime();

                        if (M11Debug.Verbose)
                            M11Debug.log("Next Poll:" + Long.toString(startTime)
                                + "----------------------------------");
                    }
                }
            }
            catch (InterruptedException inEx)
            {
                theContinueFlag = false;
            }
        }

        if (M11Debug.Invocations)
        {
            M11Debug.exit(this);
        }
    }

    private void updateNextObject(IUpdatableDataObject inDataObject)
    {
        if (M11Debug.Invocations)
        {
            M11Debug.enter(this);
        }

        if (M11Debug.Verbose)
            M11Debug.log("USBPowerSource data object q processing");

        if (M11Debug.Verbose)
            M11Debug.log("Polling: " + inDataObject.getClass().getName());

        try
        {
            // The object goes back on the queue before it is updated, so a dynamic object stays
            // queued even when its update fails; a non-dynamic one leaves the queue either way.
            if (inDataObject.isDynamic())
                theQueue.append(inDataObject);
            else
                theQueueSize--;

            reportChanges(inDataObject.updateData());
            theInvalidResponseCount = 0;
        }
        catch (CommunicationException commEx)
        {
            // A communication failure gets one retry, and only if a ping reaches the device; a
            // second communication failure or a failed ping sets the count to kMaxErrCount, so run
            // stops at once.
            if (theDeviceTranslator.pingDevice())
            {
                try
                {
                    reportChanges(inDataObject.updateData());
                    theInvalidResponseCount = 0;
                }
                catch (CommunicationException commEx2)
                {
                    theInvalidResponseCount = kMaxErrCount;
                }
                catch (InvalidValueException valEx)
                {
                    theInvalidResponseCount++;
                }
            }
            else
                theInvalidResponseCount = kMaxErrCount;
        }
        catch (InvalidValueException valEx)
        {
            // An invalid value adds only one, so polling stops after five in a row; four invalid
            // values followed by a success leave the count at zero.
            theInvalidResponseCount++;
        }

        if (M11Debug.Invocations)
        {
            M11Debug.exit(this);
        }
    }

    private void reportChanges(Vector inChanges)
    {
        if (M11Debug.Invocations)
        {
            M11Debug.enter(this);
        }

        DataChange theChange = null;

        // A null vector means no changes; otherwise each DataChange is forwarded as its object id
        // and value, in vector order.
        if (inChanges != null)
        {
            Enumeration theEnum = inChanges.elements();
            while (theEnum.hasMoreElements())
            {
                theChange = (DataChange) theEnum.nextElement();
                theIndependentPowerSource.dataChangeNotify(theChange
                        .getObjectId(), theChange.getValue());
            }
        }

        if (M11Debug.Invocations)
        {
            M11Debug.exit(this);
        }
    }
}
