package com.meldevo.m11.components.MicroLinkPowerSource.protocols;

import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IDeviceIdentity;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.ITaskRunner;

import org.apache.log4j.Logger;

/**
* Task associated with the Initializing communication state.
* Responsible for executing the device detection method when entering the Initializing state and
* sustaining this state when the 'Detect Device' method throws a detection exception, or for
* progressing to the next communication state (CommEstablished state) if the 'Detect Device' method
* succesfully detects a supported device.
*/
public class InitializingCommStateTask extends CommunicationStateTask
{
    protected boolean theFirstFailureFlag;
    /**
     * Cause reported when detection fails without an exception giving a cause.
     */
    protected static final Integer kReasonUnknown = new Integer(0);
    protected long theScheduledInterval = 0;
	private final static Logger theLogger = Logger.getLogger(InitializingCommStateTask.class);
    
    /**
     * Sleep time in ms after a run whose remaining scheduled time is below this value.
     */
    private static final long kMinimumExecutionInterval = 15000;
    
    /**
    * Constructor for the InitializingCommStateTask class.
    *
    * @param aAssociatedExecutionCounter execution counter used by the communication state machine to associate
    *                                    a state machine action with the task's execution.
    * @param aCommStateTaskMutex mutex used to associate unique state machine access.
    * @param aTaskRunner reference to the state machine ITaskRunner interface.
    * @param aExecutionInterval the task's execution interval specified by the task's owner
    *        when scheduling this execution with the Java Timer.
    */
    public InitializingCommStateTask (long    aAssociatedExecutionCounter,
                                      Object  aCommStateTaskMutex,
                                      ITaskRunner aTaskRunner,
                                      long    aExecutionInterval
                                     )
    {
        super (aAssociatedExecutionCounter,
               aCommStateTaskMutex,
               aTaskRunner);
        this.theFirstFailureFlag = true;
        this.theScheduledInterval = aExecutionInterval;
                                     }

    /**
    * Called by the TimerTask when executing the task's associated action.
    */
    public void run()
    {
  	  if (theLogger.isInfoEnabled())
  	  {
  	    theLogger.info("Start detect task");
  	  }
  	  
	  /*
	   * call super, recording the time. if the time left in the scheduled interval
	   * is below the minimum, sleep before ending the task.
	   */
	  long start = System.currentTimeMillis();
	  // Elapsed time includes waiting for the mutex as well as detection itself.
	  super.run();
	  long elapsedTime = System.currentTimeMillis() - start;
	  // Negative when the run took longer than the scheduled interval.
	  long waitTime = this.theScheduledInterval - elapsedTime;

	  if (theLogger.isInfoEnabled())
	  {
	    theLogger.info("Stopping detect task" +
	                   ". CancelFlag: " + this.theCancelFlag + "  Scheduled - elapsed: " + waitTime + "ms");
	  }

	  // After an uncancelled run that left less than 15000 ms of the interval, the timer thread
	  // sleeps a full 15000 ms, e.g. interval 10000 ms with a 2000 ms run leaves 8000 ms, so it
	  // sleeps 15000 ms. This delays every other task on the same timer.
	  if    (   this.theCancelFlag == false
	      && waitTime < kMinimumExecutionInterval )
	  {
	    long sleep = kMinimumExecutionInterval;
	    if (theLogger.isInfoEnabled())
	    {
	      theLogger.info("Starting detect task sleep="+sleep);
	    }
	    try
	    {
	      // Sleeps outside the mutex, so the state machine is not blocked meanwhile.
	      Thread.sleep(sleep);
	    }
	    catch (Exception e)
	    {
	      // ignore
	    }
	    if (theLogger.isInfoEnabled())
	    {
	      theLogger.info("Stopping detect task sleep");
	    }
	  }
  }
  
    /**
    * Performs the execution of the Initializing Communication task:
    * 1. Executes the "Detect Device" method.
    * 2a. If a supported device has been detected, then:
    *     1. Changes the Communication State to CommEstablished.
    *     2. Cancels itself from further execution.
    * 2b. If no supported device has been detected or an exception was raised, then:
    *     1. Change the Communication State to NotCommEstablished while renewing the
    *        NotCommEstablishment sub-state.
    * Nothing is reported while the monitoring state is 2.
    */
    public void executeTask()
    {
        IDeviceIdentity deviceInfo = null;
        Integer commNotEstablishedReason = kReasonUnknown;
        boolean isRetryable = true;
        // Read before detection, so the report decision uses the state seen at the start of this
        // run.
        int commState = this.theTaskRunner.getMonitoringState();

        // When starting/stopping communications, first time failure shall be logged.
        // all following failures shall be ignored.

        try
        {
        	// A null result without an exception counts as a failure with reason unknown.
        	deviceInfo = this.theTaskRunner.taskDetectDevice();
        }
        catch (DeviceDetectionException e)
        {
            isRetryable = e.isDetectionRetryable();
            // The cause comes from the exception and may be null, replacing the unknown reason.
            commNotEstablishedReason = e.getDetectionFailureCause();
        }

        if (deviceInfo != null)
        {
            // In state 2 a found device is neither reported nor does it cancel the task, so
            // detection keeps running.
            if (commState != 2)
            {
                this.theTaskRunner.taskCommEstablished(deviceInfo);
                this.cancel();  // cancel the Initializing task.
            }
        }
        else
        {
            if (commState != 2)
            {
                // Only the first reported failure is flagged as first; later failures pass false.
                this.theTaskRunner.taskCommNotEstablished(this.theFirstFailureFlag, commNotEstablishedReason);
                this.theFirstFailureFlag = false;
                // If detection failure is not retryable, then cancel the Initializing task to automatically
                // sustain the communication State as is.
                if (! isRetryable)
                {
                    // Cancelling keeps the state as it is instead of retrying detection.
                    this.cancel();
                }
            }
        }
    }
}
