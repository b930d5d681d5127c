/*
 * Sequences a host shutdown, with one ShutdownTimer thread per trigger held in a shared vector.
 * Canceling a trigger stops and removes its timers, and once none remain it clears the in-progress
 * state and announces the cancellation. shutdown_now marks final shutdown, stops every timer,
 * announces that shutdown is starting and shuts down dependents. It then waits the configured OS
 * delay and emits the OS-shutdown and final-shutdown events. Every event goes to the single
 * registered consumer, which must be registered before any trigger or shutdown call, because
 * update is called without a null check.
 */
package com.meldevo.m11.components.Shutdowner;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.RegistrationException;
import com.meldevo.m11.arch.VariableBinding;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.arch.event.IEventConsumer;
import com.meldevo.m11.arch.event.IEventProducer;
import com.meldevo.m11.components.Shutdowner.Formatters.ShutdownCanceledFormatter;
import com.meldevo.m11.components.Shutdowner.Formatters.ShutdownInProgressFormatter;
import com.meldevo.m11.components.Shutdowner.Formatters.ShutdownStartingFormatter;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.ds.events.flexEvents.shutdown.ShutdownCanceled;
import com.meldevo.m11.ds.events.flexEvents.shutdown.ShutdownStarting;
import com.meldevo.m11.ds.events.internalEvents.shutdown.FinalShutdown;
import com.meldevo.m11.ds.events.internalEvents.shutdown.OSShutdownStarted;
import com.meldevo.m11.ds.events.internalEvents.shutdown.ShutdownInProgress;
import com.meldevo.m11.ds.services.shutdownGroup.capabilitiesGroup.OSshutdown;
import com.meldevo.m11.ds.services.shutdownGroup.shutdownerletGroup.DelayBeforeExecuting;

import java.util.Enumeration;
import java.util.Vector;

/**
 * This class handles the actual shutdown operation.  It uses the supplied
 * ShutdownState object to keep track of shutdown operation within the
 * Shutdowner.
 *
 * When a shutdown or cancel is issued, the ShutdownSequencer will generate
 * a ShutdownInProgress Event.  It will also generate the appropriate
 * Shutdown Strategy Events.
 **/
public class ShutdownSequencer implements IEventProducer, ITriggerConsumer
  {
  private final static int kTimeToShutdownThisApplication = 60;
  /**
   * Fallback delay, in seconds, used when the configured OS shutdown delay cannot be read.
   */
  private final static int kBestGuessShutdownDelay = 3;
	public ShutdownSequencer(ShutdownState theState, Shutdowner theShutdowner, String theHostName)
	  {
		this.theShutdowner = theShutdowner;
		this.theState = theState;
		// Holds running ShutdownTimer threads; a trigger fired twice before canceling has two
		// entries with the same trigger id.
		theShutdownTimers = new Vector();
		this.theHostName = theHostName;
	  }
	public void setResourceBundleLocation(String theResourceBundle)
	  {
		this.theResourceBundle = theResourceBundle;
	  }

  public void registerEventConsumer(IEventConsumer theEventConsumer)
												throws RegistrationException
	  {
		this.theEventConsumer = theEventConsumer;
	  }
  public void unRegisterEventConsumer(IEventConsumer consumer)
                        throws RegistrationException
    {
      // The argument is ignored; whatever consumer is registered is cleared.
      theEventConsumer = null;
    }
  public void triggerOccurred(Event theTriggerEvent, int delay)
    {

		ObjectId theTriggerEventId = theTriggerEvent.getObjectId();
		start_shutdown(theTriggerEventId, delay);

    }
  public void triggerCanceled(Event theTriggerEvent)
    {
		ObjectId theTriggerEventId = theTriggerEvent.getObjectId();
		cancel_shutdown(theTriggerEventId);
    }

  public void cancel_shutdown(ObjectId theTriggerId)
	  {
		if (!theState.isFinalShutdown())
		  {
			// Enumerates a clone so that removing matched timers from the shared vector does not
			// disturb the walk; every timer with the matching id is canceled, duplicates included.
			Enumeration theTimers = ((Vector)theShutdownTimers.clone()).elements();
			boolean cancelSuccessful = false;
			while (theTimers.hasMoreElements())
			  {
				ShutdownTimer theTimer = (ShutdownTimer)theTimers.nextElement();
				if (theTriggerId.equals(theTimer.getTriggerId()))
				  {
					theTimer.cancel_shutdown();
					theShutdownTimers.removeElement(theTimer);
					cancelSuccessful = true;
				  }
			  }
			// Events are sent only when nothing remains, so with triggers A and B running,
			// canceling A is silent and canceling B announces. An id that matches nothing still
			// announces if the vector is already empty.
			if (theShutdownTimers.size() == 0)
			  {
				theState.clearShutdownInProgress();
				Event theShutdownInProgressevent =
					new Event(ShutdownInProgress.kOid,false);
  				theEventConsumer.update(theShutdownInProgressevent);
				ShutdownCanceledFormatter theFormatter = new ShutdownCanceledFormatter(theResourceBundle,theHostName);
				Event theCanceledEvent =
					new Event(ShutdownCanceled.kOid, theFormatter);
  				theEventConsumer.update(theCanceledEvent);
			  }
		}
	  }
  public void start_shutdown(ObjectId theTriggerId, int delay)
    {
		ShutdownInProgressFormatter theOtherFormatter = new ShutdownInProgressFormatter(theResourceBundle,theHostName,delay);
		Event theShutdownInProgressevent = new Event(ShutdownInProgress.kOid, theOtherFormatter);
  		// Listeners are told about the pending shutdown before its timer thread starts.
  		theEventConsumer.update(theShutdownInProgressevent);
		// The timer receives this sequencer, the trigger id used later for cancellation, and the
		// delay.
		Thread theNewThread = new ShutdownTimer(theTriggerId, this, delay);
		theShutdownTimers.addElement(theNewThread);
		theNewThread.start();
		theState.setShutdownInProgress();
    }

  public void shutdown_now()
    {
		// Once final shutdown is set, later calls do nothing, so the sequence runs at most once.
		if ((theState.isShutdownerEnabled()) &&
                        (!theState.isFinalShutdown()))
		{
		// Set first, so any cancel_shutdown arriving from here on is ignored.
		theState.setFinalShutdown();
		Event theShutdownInProgress = new Event(ShutdownInProgress.kOid,false);
  	    theEventConsumer.update(theShutdownInProgress);

                // Read before canceling, so the delay used is the one configured at the moment of
                // shutdown.
                int theDelay = getDelayBeforeOSWillStartShuttingdown();
		// Timers are stopped but stay in the vector; nothing removes them after final shutdown.
		cancel_all_shutdowns();
		ShutdownStartingFormatter theFormatter = 
			new ShutdownStartingFormatter(theResourceBundle,theHostName);
		Event theShutdownStartingEvent = new Event(ShutdownStarting.kOid, theFormatter);
  	    theEventConsumer.update(theShutdownStartingEvent);
	    theShutdowner.shutdownAllDependents();

                // Delay is configured in seconds, e.g. the fallback 3 becomes a 3000 ms sleep.
                int delayMillis = theDelay * 1000;
                try
                  {
                    Thread.sleep(delayMillis);
                  }
                catch (InterruptedException e)
                  {
                    // An interrupted wait is only logged; the OS and final shutdown events are
                    // still sent straight away.
                    DEBUG.Trace("Shutdown Sequencer:  Interrupted sleep");
                    DEBUG.Log("Shutdowner","Shutdown Sequencer:  Interrupted sleep");
                  }
                Event theOSShutdownEvent = new Event(OSShutdownStarted.kOid);
  	           theEventConsumer.update(theOSShutdownEvent);
		
		Event theShutdownEvent = new Event(FinalShutdown.kOid);
  	        theEventConsumer.update(theShutdownEvent);
		}
    }
  public void cancel_all_shutdowns()
    {
        Enumeration theTimers = theShutdownTimers.elements();
	while (theTimers.hasMoreElements())
	  {
		ShutdownTimer theTimer = (ShutdownTimer)theTimers.nextElement();
		theTimer.cancel_shutdown();
	  }
    }
  /**
   * Reads the DelayBeforeExecuting value as a vector of bindings and takes the integer bound to
   * OSshutdown; if several match, the last wins, and none gives 0. Any exception, such as a failed
   * cast or a null value, gives kBestGuessShutdownDelay instead.
   */
  private int getDelayBeforeOSWillStartShuttingdown()
    {
      int theDelay = 0;
      try
        {
          Vector theBindings = (Vector)this.theShutdowner.get(
                                    DelayBeforeExecuting.kOid).getValue();
          Enumeration theElements = theBindings.elements();
          while (theElements.hasMoreElements())
            {
              VariableBinding theBinding = (VariableBinding)theElements.nextElement();
              ObjectId theOID = theBinding.getObjectId();
              if (theOID.equals(OSshutdown.kOid))
                {
                  theDelay = ((Integer)theBinding.getValue()).intValue();
                }
            }
        }
      catch (Exception E)
        {
          theDelay = kBestGuessShutdownDelay;
        }
      return theDelay;
    }
  /**
   * Shared between the calling threads and the canceling paths; cancel_shutdown removes entries,
   * start_shutdown adds them.
   */
  private Vector theShutdownTimers = null;
  private String theResourceBundle;
  private ShutdownState theState = null;
  private IEventConsumer theEventConsumer = null;
  private Shutdowner theShutdowner = null;
  private String theHostName;
  }
