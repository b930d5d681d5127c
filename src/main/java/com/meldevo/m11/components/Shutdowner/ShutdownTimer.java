package com.meldevo.m11.components.Shutdowner;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.MicroLinkPowerSource.DataModels.NewShutdownHandler;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.events.flexEvents.powerSource.multipleEvent.SinglePowerFailed;

/**
 * Sleeps for the delay in seconds on its own thread. On waking it calls the sequencer only if
 * cancel_shutdown has not been called, so a cancel still takes effect after start.
 */
public class ShutdownTimer extends Thread {

	//
	// Shutdown Timer Class
	//
	// This class is implemented as a thread which goes to sleep
	// for some configurable amount of time. Once this time expires,
	// the thread calls the sequencer unless it has been canceled.
	//

	private static final int kSecondsToMilliSecondsConversion = 1000;

	public ShutdownTimer(ObjectId theTriggerId, ShutdownSequencer theShutdowner, int theDelayTime)
	{
		this.theTriggerId = theTriggerId;
		this.theShutdowner = theShutdowner;
		this.theDelayTime = theDelayTime;
	}

	/**
	 * The MicroLink link's event-driven shutdown: on expiry its shutdown handler shuts down for the
	 * trigger event.
	 */
	public ShutdownTimer(Event theTriggerEvent, NewShutdownHandler theShutdownHandler, int theDelayTime)
	{
		this.theTriggerId = theTriggerEvent.getObjectId();
		this.theShutdownHandler = theShutdownHandler;
		this.theDelayTime = theDelayTime;
	}

	public void run()
	{
		// sleep for the configured delay, then act unless canceled.
		try
		{
			// The delay is in seconds: 30 gives 30000 ms. A delay of 0 fires at once.
			sleep (theDelayTime*kSecondsToMilliSecondsConversion);
			
            // Checked only after the sleep, so cancel never ends the sleep early; the thread still
            // runs out the full delay.
            if ( isShutdownEnabled() )
            {
                
                if ( theShutdownHandler != null )
                {
                    theShutdownHandler.eventdrivenShutdown(theTriggerId);
                }
                else if ( theTriggerId.equals (kSinglePowerFailedOid) )
                {
                    theShutdowner.turnOffOnBatteryNow(); 
                }
				else
                {
                    theShutdowner.shutdown_now(); // the timer expired without cancellation
                
                }
			}
			else
			{
                
				M11Debug.log ("ShutdownTimer isShutdownEnabled is disabled");
                
			}
            
		}
		catch (InterruptedException aException)
		{
			// interrupted: exit without shutting down.
		}
		finally
		{
			theCompletedFlag = true;
		}
	}

	public boolean isComplete()
	{
		return theCompletedFlag;
	}


	public void cancel_shutdown()
	{
		disableShutdown();
	}

	public ObjectId getTriggerId()
	{
		return theTriggerId;
	}

	/**
	 * Synchronized together with the getter, so the canceller's write is seen by this thread.
	 */
	private synchronized void disableShutdown()
	{
		theShutdownIsEnabled = false;
	}

	public synchronized boolean isShutdownEnabled()
	{
		return theShutdownIsEnabled;
	}
	
	private static final ObjectId kSinglePowerFailedOid = SinglePowerFailed.kOid;

	private ObjectId theTriggerId = null;

	private ShutdownSequencer theShutdowner = null;

	private NewShutdownHandler theShutdownHandler = null;

	private boolean theShutdownIsEnabled = true;

	private volatile boolean theCompletedFlag = false;
	
	private int theDelayTime = 0;


}
