package com.meldevo.m11.components.MicroLinkPowerSource.protocols;

import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.ITaskRunner;

import java.util.TimerTask;

import org.apache.log4j.Logger;

/**
* Base task class used by the communication state machine to execute timed protocol tasks.
* Each time the task fires, run() calls executeTask() unless the task has been cancelled
* or the task runner no longer wants it to run. As a TimerTask, it also provides a cancel()
* method that stops the execution of the task.
*/
public abstract class CommunicationStateTask extends TimerTask
{
  private final static Logger theLogger = Logger.getLogger(CommunicationStateTask.class);
    protected boolean             theCancelFlag;
    protected long                theAssociatedExecutionCounter;
    protected Object              theCommStateTaskMutex;
    protected ITaskRunner         theTaskRunner;

    /**
    * Constructor for the CommunicationStateTask class.
    *
    * @param aAssociatedExecutionCounter execution counter used by the communication state machine
    *                                    to associate a state machine action with the task's execution.
    * @param aCommStateTaskMutex mutex used to associate unique state machine access.
    * @param aTaskRunner reference to the state machine ITaskRunner interface.
    */
    public CommunicationStateTask (long    aAssociatedExecutionCounter,
                                   Object  aCommStateTaskMutex,
                                   ITaskRunner aTaskRunner
                                  )
    {
        this.theCancelFlag = false;
        this.theAssociatedExecutionCounter = aAssociatedExecutionCounter;
        this.theCommStateTaskMutex = aCommStateTaskMutex;
        this.theTaskRunner = aTaskRunner;
    }

    /**
    * Cancel the task.
    *
    * @return Return a boolean value indicating whether any scheduled executions of the task
    *         were canceled (true), or not (false).
    */
    public boolean cancel()
    {
        if (theLogger.isDebugEnabled())
    	{
    	  theLogger.debug("Cancelling "+this.getClass().getName());	
    	}
        // The flag is set before the timer cancel so a run already waiting on the mutex will see
        // it and skip work.
        this.theCancelFlag = true;
        return super.cancel();
    }

    /**
    * Called by the TimerTask when executing the task's associated action.
    */
    public void run()
    {
      if (theLogger.isDebugEnabled())
      {
        theLogger.debug("Obtaining Lock");
      }
        // Runs under the shared state mutex so the task never overlaps other state machine changes
        // on it.
        synchronized (this.theCommStateTaskMutex)
        {
          if (theLogger.isDebugEnabled())
          {
            theLogger.debug("Lock Obtained");
          }
        	/*
        	 * The task may fire after it has been cancelled, or after monitoring has
        	 * left the state this task was scheduled for. Therefore skip it when
        	 * cancelled, and otherwise confirm with the task runner that this
        	 * associated execution counter is still current.
        	 */
            if (!this.theCancelFlag)
            {
              // A stale counter means the state machine has moved on, so the task cancels itself
              // instead of acting.
              if (theTaskRunner.shouldIRun(theAssociatedExecutionCounter))
              {
                executeTask();
              }
              else
              {
                cancel();
              }
            } // else ignore execution
        }
        if (theLogger.isDebugEnabled())
        {
          theLogger.debug("Lock Released");
        }
    }

    /**
    * Implemented by subclasses; called from the run() method when the associated task fires.
    */
    protected abstract void executeTask();
}
