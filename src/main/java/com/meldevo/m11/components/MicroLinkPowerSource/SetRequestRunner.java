package com.meldevo.m11.components.MicroLinkPowerSource;

import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.ICommand;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IIndependentPowerSource;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.util.ApcQueue;

// try to use runnable w/ interrupt exception, benefit is daemon flag and stop()
public class SetRequestRunner implements Runnable
{
  /**
   * Replaced by stop(), so commands queued before stop() are dropped and never executed.
   */
  private ApcQueue theQueue = new ApcQueue(); // this component's Q for setrequests
  private boolean theContinueFlag; // stop mechanism
  private IIndependentPowerSource theIndependentPowerSource;
  private volatile Thread thisThread;

  private Object theSuspendObject = new Object(); // used by thread to hang out while suspended
  private boolean theSuspendFlag; // to be able to ping thread and know that it's suspended


  public SetRequestRunner(IIndependentPowerSource anIndependentPowerSource)
  {
    super();
    theContinueFlag = true; // default the flag to continue
    theIndependentPowerSource = anIndependentPowerSource;
  } // SetRequestRunner



  public void append(ICommand aCommand)
  {

    if (M11Debug.Invocations)
    {
      M11Debug.enter(this);
    }
    if (null != theQueue)
    {
      // A call from the runner's own thread (for example from within executeCommand) runs
      // immediately. Queueing it would wait behind work that thread itself must finish.
      if (thisThread == Thread.currentThread())
      {
        theIndependentPowerSource.executeCommand(aCommand);
      }
      else
      {
        theQueue.append(aCommand);
      }
    }
    if (M11Debug.Invocations)
    {
      M11Debug.exit(this);
    }
  } // append


  public void start()

  {
    if (M11Debug.Invocations)
    {
      M11Debug.enter(this);
    }

    // start() is a no-op while a thread exists; after stop() clears thisThread, a new thread is
    // created.
    if (null == thisThread)
    {
      theContinueFlag = true;
      thisThread = new Thread(this, "SetRequestRunner Thread");
      // Daemon, so a pending queue wait never keeps the JVM alive.
      thisThread.setDaemon(true);
      thisThread.start();
    }

    if (M11Debug.Invocations)
    {
      M11Debug.exit(this);
    }
  } // start

  public void stop()
  {
    if (M11Debug.Invocations)
    {
      M11Debug.enter(this);
    }

    // The flags are plain fields, not volatile; the interrupt is what reliably wakes a thread
    // blocked in get() or sleep().
    theContinueFlag = false; // stop the thread on it's next lap
    if (null != thisThread)
    {
      thisThread.interrupt(); // to end the loop immediately
      theQueue = new ApcQueue(); // abandon any setRequests that aren't done yet
      thisThread = null;
    }

    if (M11Debug.Invocations)
    {
      M11Debug.exit(this);
    }
  } // stop

  public void suspend()
  {
    if (M11Debug.Invocations)
    {
      M11Debug.enter(this);
    }
    // Takes effect only when the loop next comes around; a command already taken from the queue
    // still runs.
    this.theSuspendFlag = true;

    if (M11Debug.Invocations)
    {
      M11Debug.exit(this);
    }
  } // suspend

  public void resume()
  {
    if (M11Debug.Invocations)
    {
      M11Debug.enter(this);
    }
    this.theSuspendFlag = false;
    // notify() wakes the runner if it is parked; if it has not yet reached wait(), the cleared
    // flag means it will not park.
    synchronized (theSuspendObject)
    {
      theSuspendObject.notify();
    }

    if (M11Debug.Invocations)
    {
      M11Debug.exit(this);
    }
  } // resume

  @Override
  public void run()
  {
    if (M11Debug.Invocations)
    {
      M11Debug.enter(this);
    }

    while (theContinueFlag && thisThread == Thread.currentThread()) // loop until stopped
    {
      synchronized (theSuspendObject)
      {
        if (theSuspendFlag) // check flag
        {
          try
          {
            // An interrupt from stop() is kept, so the following get() ends the loop.
            theSuspendObject.wait(); // sleep here until we're notified
          }
          catch (Exception e)
          {
            Thread.currentThread().interrupt(); // keep the stop request
          }
        }
      }
      try
      {
        // Blocks until a command arrives. An interrupt surfaces as InterruptedException and ends
        // the loop.
        ICommand aCommand = (ICommand) theQueue.get();
        theIndependentPowerSource.executeCommand(aCommand);
        // Gives a pause of at least 50 ms between commands; for example, 20 queued sets take at
        // least one second to drain.
        Thread.sleep(50); // millisec. make sure to give other threads a sniff
      }
      catch (InterruptedException e) // generally, somebody called stop
      {
        break;
      }
    }
    if (M11Debug.Invocations)
    {
      M11Debug.exit(this);
    }
  } // run

} // SetRequestRunner
