package com.meldevo.m11.components.MicroLinkPowerSource;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IIndependentPowerSource;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IUpdatableDataObject;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.util.ApcQueue;
import com.meldevo.util.OEMDebug.OEMDebug;

import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

/**
* Description: This class provides an efficient means to service the inbound queue
*/
public class GetRequestRunner implements Runnable
{
  private static final int kMaxErrCount = 5;
  private static final int kMaxCommErrCount = 3;
  private ApcQueue theQueue = new ApcQueue();
  private int theQueueSize = 0;
  private boolean theContinueFlag = true;
  private IIndependentPowerSource theIndependentPowerSource;
  private IDeviceTranslator theDeviceTranslator;
  private Thread thisThread;
  private int theInvalidResponseCount = 0;
  private int theCommErrCount = 0;
  private Object theSuspendObject = new Object();
  private boolean theSuspendFlag = false;

  /**
  * PUBLIC METHOD
  * Allocates an instance of the request runner.
  * @param newIndependentPowerSource The power source which originated this thread.
  * @param newDeviceTranslator The device translator.
  */
  public GetRequestRunner(IIndependentPowerSource newIndependentPowerSource, IDeviceTranslator newDeviceTranslator)
  {
    theIndependentPowerSource = newIndependentPowerSource;
    theDeviceTranslator = newDeviceTranslator;
  }

  /**
  * PUBLIC METHOD
  * Append a command to the end of the queue.
  * @param aDataObj The data object that needs to be queued up for translation.
  */
  public void append(IUpdatableDataObject aDataObj)
  {
    // Null objects are ignored, so theQueueSize counts only objects actually queued.
    if ((theQueue != null) && (aDataObj != null))
    {
      if (M11Debug.Verbose)
        M11Debug.log("MicroLinkPowerSource data object q adding object");

      theQueue.append(aDataObj);
      theQueueSize++;
    }

    if (M11Debug.Invocations) M11Debug.exit(this);
  }

  /**
  * PUBLIC METHOD
  * Start the inbound queue handler.
  */
  public void start()
  {
    if (M11Debug.Invocations) M11Debug.enter(this);

    if (M11Debug.Verbose)
      M11Debug.log("MicroLinkPowerSource data object q started");

    if (thisThread == null)
    {
      theContinueFlag = true;
      // The thread is a daemon, so it never keeps the JVM alive. A second start() while running
      // creates no new thread.
      thisThread = new Thread(this, this.getClass().toString());
      thisThread.setDaemon(true);
      thisThread.start();
    }

    if (M11Debug.Invocations) M11Debug.exit(this);
  }

  /**
  * PUBLIC METHOD
  * Stop the inbound queue handler.
  */
  public void stop()
  {
    if (M11Debug.Invocations) M11Debug.enter(this);

    if (M11Debug.Development)
      M11Debug.log("MicroLinkPowerSource data object q stopped");

    theContinueFlag = false;
    if (thisThread != null)
    {
      thisThread.interrupt();
      thisThread = null;

      // A fresh queue drops any pending objects, and the size is reset to match.
      theQueue = new ApcQueue();
      theQueueSize = 0;
    }

    if (M11Debug.Invocations) M11Debug.exit(this);
  }

  /**
  * PUBLIC METHOD
  * suspend the thread
  */
  public void suspend()
  {
    if (M11Debug.Invocations) M11Debug.enter(this);

    theSuspendFlag = true;

    if (M11Debug.Invocations) M11Debug.exit(this);
  }

  /**
  * PUBLIC METHOD
  * resume the inbound thread
  */
  public void resume()
  {
    if (M11Debug.Invocations) M11Debug.enter(this);

    synchronized(theSuspendObject)
    {
      theSuspendFlag = false;
      theSuspendObject.notify();
    }

    if (M11Debug.Invocations) M11Debug.exit(this);
  }

  /**
  * PUBLIC METHOD
  * A thread that runs when polling for the device. This thread pulls
  * a data object from the queue and updates it with any new
  * information. Reports any changes to the power source.
  */
  public void run()
  {
    if (M11Debug.Invocations) M11Debug.enter(this);

    theInvalidResponseCount = 0;
    // theQueueCount counts down the objects left in the current cycle. When it reaches zero, one
    // pass over the queue is complete.
    int theQueueCount = theQueueSize;
    long startTime = new Date().getTime();
    long duration = 0;

    if (M11Debug.Development)
      M11Debug.log("Start Poll:" + Long.toString(startTime) + "----------------------------------");

    if (OEMDebug.OEM)
      OEMDebug.log("Start Poll:");

    while (theContinueFlag)
    {
      try
      {
        // The suspend flag is checked once per object, so a suspend takes effect before the next
        // object is polled. The thread waits here until resume() notifies it.
        synchronized(theSuspendObject)
        {
          if (theSuspendFlag)
          {
            try
            {
              theSuspendObject.wait();
            }
            catch (InterruptedException ie)
            {
              throw ie;
            }
            catch (Exception e)
            {
              // wake-up failures are ignored; polling simply continues
            }
          }
        }

        updateNextObject((IUpdatableDataObject) theQueue.get());
        theQueueCount--;

        // After 5 invalid responses in a row, or 3 communication errors in a row, polling ends and
        // the power source is told the device is not responding.
        if ((theInvalidResponseCount >= kMaxErrCount) || (theCommErrCount >= kMaxCommErrCount))
        {
          if (OEMDebug.OEM)
            OEMDebug.log("stop count over " + theInvalidResponseCount + ", " + theCommErrCount);
          if (M11Debug.Development)
            M11Debug.log("stop count over " + theInvalidResponseCount + ", " + theCommErrCount);
          // stop() interrupts this thread and throws away every queued object. A later start()
          // needs the objects appended again.
          stop();

          theIndependentPowerSource.deviceNotResponding();
          theContinueFlag = false;
        }
        else if (theQueueCount == 0)
        {
          // a full polling cycle is done; wait out the rest of the period
          duration = new Date().getTime() - startTime;
          if (duration > 2000L)
            duration = 2000L;
          if (M11Debug.Verbose)
            M11Debug.log("Poll Duration:" + Long.toString(duration) + "----------------------------------");

          if (M11Debug.Verbose)
            M11Debug.log("");
          if (M11Debug.Verbose)
            M11Debug.log("");
          if (M11Debug.Verbose)
            M11Debug.log("");
          // This reloads from theQueueSize, so static objects dropped during the cycle are no
          // longer counted.
          theQueueCount = theQueueSize;
          // Duration is capped at 2000 ms, so the pause is always between 1000 and 3000 ms,
          // rounded down to a multiple of 10. For example, a 1234 ms poll gives (1766 / 10) * 10 =
          // 1760 ms of sleep.
          Thread.sleep(((3000L - duration) / 10) * 10);
          startTime = new Date().getTime();
          if (M11Debug.Verbose)
            M11Debug.log("Next Poll:" + Long.toString(startTime) + "----------------------------------");
        }
      }
      catch (InterruptedException e)
      {
        // An interrupt, normally from stop(), ends the loop even while the thread is sleeping
        // between cycles.
        theContinueFlag = false;
        if (OEMDebug.OEM)
          OEMDebug.log(e.toString());
      }
      catch (Exception e)
      {
        if (M11Debug.Critical)
          M11Debug.log("exception " + e);
        if (OEMDebug.OEM)
          OEMDebug.log("exception " + e);
        // Errors outside updateNextObject, such as a bad cast from the queue, count toward the
        // invalid-response limit.
        theInvalidResponseCount++;
      }
    }

    if (M11Debug.Invocations) M11Debug.exit(this);
  }

  /**
  * PRIVATE METHOD
  * Sends this object to the device and updates any changes.
  * Checks the status after updating. If any changes have occured
  * then they are reported.
  * @param anObject Data object to be sent to the device.
  */
  private void updateNextObject(IUpdatableDataObject anObject)
  {
    if (M11Debug.Invocations) M11Debug.enter(this);

    if (M11Debug.Verbose)
      M11Debug.log("MicroLinkPowerSource data object q processing");

    if (M11Debug.Verbose)
      M11Debug.log("Polling: " + anObject.getClass().getName());

    try
    {
      // Dynamic objects go back on the queue before the update, so they are polled again next
      // cycle even if this update throws. Static objects are polled once and leave the per-cycle
      // count via theQueueSize.
      if (anObject.isDynamic())
      {
        theQueue.append(anObject);
      }
      else
      {
        theQueueSize--;
      }

      reportChanges(anObject.updateData());
      // A successful update clears both counters, so the limits below count consecutive failures,
      // not a total.
      theInvalidResponseCount = 0;
      theCommErrCount = 0;
    }
    catch (CommunicationException e)
    {
      if(M11Debug.Development) {M11Debug.log(e);}
      if (OEMDebug.OEM)
      {
        OEMDebug.log(e);
      }
      theCommErrCount++;
    }
    catch (InvalidValueException e)
    {
      if(M11Debug.Development) {M11Debug.log(e);}
      if (OEMDebug.OEM)
      {
        OEMDebug.log(e);
      }
      theInvalidResponseCount++;
    }
    catch (Exception e)
    {
      if (M11Debug.Critical)
        M11Debug.log("exception " + e.toString());
      if (OEMDebug.OEM)
        OEMDebug.log("exception " + e.toString());
      theInvalidResponseCount++;
    }

    if (M11Debug.Invocations) M11Debug.exit(this);
  }

  /**
  * PRIVATE METHOD
  * Reports changes to the power source.
  * @param someChangedData The changes that are being reported.
  */
  private void reportChanges(Vector someChangedData)
  {
    if (M11Debug.Invocations) M11Debug.enter(this);

    // A null result means the update produced no changes.
    if (someChangedData != null)
    {
      Enumeration iter = someChangedData.elements();

      while (iter.hasMoreElements())
      {
        DataChange change = (DataChange) iter.nextElement();
        // Changes are forwarded to the power source in the order the update returned them.
        theIndependentPowerSource.dataChangeNotify(change.getObjectId(), change.getValue());
      }
    }

    if (M11Debug.Invocations) M11Debug.exit(this);
  }
}
