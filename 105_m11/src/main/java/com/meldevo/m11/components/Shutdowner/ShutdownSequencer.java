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
import com.meldevo.m11.components.Shutdowner.Formatters.TurnOffOnBatteryFormatter;
import com.meldevo.m11.components.Shutdowner.Formatters.TurnOffUpsStartingFormatter;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.events.flexEvents.powerSource.multipleEvent.PowerOff;
import com.meldevo.m11.ds.events.flexEvents.powerSource.multipleEvent.SinglePowerFailed;
import com.meldevo.m11.ds.events.flexEvents.shutdown.ShutdownCanceled;
import com.meldevo.m11.ds.events.flexEvents.shutdown.ShutdownOnBattery;
import com.meldevo.m11.ds.events.flexEvents.shutdown.ShutdownStarting;
import com.meldevo.m11.ds.events.flexEvents.shutdown.TurnOffUpsStarting;
import com.meldevo.m11.ds.events.internalEvents.shutdown.FinalShutdown;
import com.meldevo.m11.ds.events.internalEvents.shutdown.ShutdownInProgress;
import com.meldevo.m11.ds.services.shutdownGroup.capabilitiesGroup.OSshutdown;
import com.meldevo.m11.ds.services.shutdownGroup.shutdownerletGroup.DelayBeforeExecuting;

import java.util.Enumeration;
import java.util.Vector;

/**
 * ShutdownSequencer class <p>
 * 
 * This class receives the events that would trigger a shutdown
 * and handles the shutdown when a trigger event occurs.
 *
 * @see  IEventProducer 
 * @see  ITriggerConsumer 
 * @see  ShutdownTimer 
 * 
 */
public class ShutdownSequencer implements IEventProducer, ITriggerConsumer
{
	/**
	 * kTimeToShutdownThisApplication time that the ShutdownSeqencer should
	 * allow for the this app to clean up it's state and turn off service
	 * after receiving the event to turn off the OS.
	 */
	private static final int kTimeToShutdownThisApplication = 30; // seconds

	/**
	 * kBestGuessShutdownDelay best guess of the OS shutdown delay, used when
	 * the configured delay cannot be read.
	 */
	private final static  int kBestGuessShutdownDelay = 3; // seconds

	/**
	 * kSinglePowerFailedOid oid of the event that should be canceled when 
	 * the the power off on battery message is received.
	 */
	private final static  ObjectId kSinglePowerFailedOid = SinglePowerFailed.kOid;

	/**
	 * theShutdownTimers List of active shutdown timers.
	 */
	private Vector theShutdownTimers = null;

	/**
	 * theResourceBundle Name of the resource bundle that is passed to the
	 * event formatters.
	 */
	private String theResourceBundle;

	/**
	 * theState state of the shutdown component.
	 */
	private ShutdownState theState = null;

	/**
	 * theEventConsumer class that will receive the shutdown events.
	 */
	private IEventConsumer theEventConsumer = null;

	/**
	 * theShutdowner The Shutdowner object that decides whether the OS needs
	 * to be shut down and shuts down its dependents.
	 */
	private Shutdowner theShutdowner = null;

	/**
	 * theOSName name of the OS this application is running on.
	 */
	private String theOSName;

	public ShutdownSequencer(ShutdownState aState, Shutdowner aShutdowner, String anOSName)
	{
		theShutdowner = aShutdowner;
		theState = aState;
		theShutdownTimers = new Vector();
		theOSName = anOSName;
	}
	
	public void setResourceBundleLocation(String aResourceBundle) 
	{
		theResourceBundle = aResourceBundle;
	}

	public void registerEventConsumer(IEventConsumer aConsumer) throws RegistrationException 
	{
		theEventConsumer = aConsumer;
	}
	
	/**
	 * The argument is ignored: any call clears the only consumer. After this, update calls will
	 * fail until a consumer is registered again.
	 */
	public void unRegisterEventConsumer(IEventConsumer aConsumer) throws RegistrationException 
	{
		theEventConsumer = null;
	}

	public void triggerOccurred(Event anEventTrigger, int aTimeoutSeconds) 
	{
		try
		{
			ObjectId event_oid = anEventTrigger.getObjectId();
			if (M11Debug.Development)
				M11Debug.log("ShutdownSequencer triggerOccured: event_oid="+event_oid);
	
			// Only PowerOff is checked against needOSShutdown. Every other trigger, including a
			// null oid, starts a timer straight away.
			if (null != event_oid && event_oid.equals(PowerOff.kOid)) 
			{
				if (theShutdowner.needOSShutdown())
				{
					// start the shutdown processes because we need to
					// turn off the OS.
					start_shutdown(anEventTrigger.getObjectId(), aTimeoutSeconds);
				}
				else
				{
					// clear the final shutdown state after a 5 second delay
					if (theState.isFinalShutdown()) new ClearStateTimer(theState, 5).start();							
					if (M11Debug.Development) M11Debug.log("Cancel to turn off UPS");
				}
			}
			else 
			{	/* Other trigger */
				start_shutdown(anEventTrigger.getObjectId(), aTimeoutSeconds);
			}
		}
		catch(Exception e)
		{
			// Just in case, don't crash if we just didn't understand the
			// event.
			if (M11Debug.Critical) M11Debug.log(e.toString());
		}
	}

	public void triggerCanceled(Event anEventTrigger) 
	{
		if (M11Debug.Development) M11Debug.log("Cancel shutdown " + anEventTrigger.toString());
		cancel_shutdown(anEventTrigger.getObjectId());
	}

	/**
	 * cancel_shutdown If the UPS has not shutdown and a service that caused
	 * a shutdown has been fixed or restored then a shutdown canceled event
	 * needs to be generated stating that the previous shutdown event has been
	 * cancelled.
	 * 
	 * @param aShutdownTriggerEventOid	The oid of the event that caused the shutdown.
	 * 
	 */
	public void cancel_shutdown(ObjectId aShutdownTriggerEventOid)
	{
		// Once final shutdown has begun, cancels are ignored and the shutdown proceeds.
		if (!theState.isFinalShutdown())
		{
			boolean shutdownCanceled = false;

			Enumeration eventTimers = ((Vector) theShutdownTimers.clone()).elements();
			while (eventTimers.hasMoreElements())
			{
				ShutdownTimer timer = (ShutdownTimer) eventTimers.nextElement();
				// if found, cancel the timer and remove it from the list.
				if (aShutdownTriggerEventOid.equals(timer.getTriggerId()))
				{
					if (M11Debug.Development)
						M11Debug.log("Shutdown cancelling event generated ");
	
					// Removing while enumerating a copy of the Vector skips no element, so a second
					// timer with the same oid is canceled too.
					timer.cancel_shutdown();
					theShutdownTimers.removeElement(timer);
					shutdownCanceled = true;
				}
			}

			// The canceled events are sent whenever the list is empty, even when no timer matched
			// the given oid. A cancel for an oid that never started a shutdown still clears the
			// in-progress state.
			if (theShutdownTimers.size() == 0)
			{
				theState.clearShutdownInProgress();
				Event inProgess = new Event(ShutdownInProgress.kOid, false);
				theEventConsumer.update(inProgess);
				//Shutdown Canceled
				ShutdownCanceledFormatter formatter;
				formatter = new ShutdownCanceledFormatter(theResourceBundle, theOSName);
				Event trapEvent = new Event(ShutdownCanceled.kOid, formatter);
				theEventConsumer.update(trapEvent);
			}
		}
	}

	/**
	 * 	start_shutdown start the timer that will after the given timeout
	 *	shutdown the system.
	 * 
	 * @param anEventTriggerOid the oid of the event that is trying to trigger
	 * 						 a shutdown.
	 * @param aTimeoutSeconds the number of seconds that should exist
	 * 				before the shutdown is triggered.
	 */
	public void start_shutdown(ObjectId anEventTriggerOid, int aTimeoutSeconds) 
	{
		if (M11Debug.Development) 
			M11Debug.log("ShutdownSequencer start_shutdown: anObjectId="+anEventTriggerOid+" aDelayTime="+aTimeoutSeconds);
		//Shutdown In Progress Trap
		ShutdownInProgressFormatter formatter = new ShutdownInProgressFormatter(theResourceBundle,theOSName,aTimeoutSeconds);
		Event trapEvent = new Event(ShutdownInProgress.kOid, formatter);
		theEventConsumer.update(trapEvent);

		if(M11Debug.Development) M11Debug.log("Shutdown starting event generated " + aTimeoutSeconds);

		// Each trigger gets its own timer, keyed by the trigger oid, so that cancel_shutdown can
		// stop only the timers for that cause. The same oid can be added more than once.
		ShutdownTimer eventShutdownTimer = new ShutdownTimer(anEventTriggerOid, this, aTimeoutSeconds);
		theShutdownTimers.addElement(eventShutdownTimer);
		eventShutdownTimer.start();
		// The state is marked in progress only after the event is sent and the timer has started.
		theState.setShutdownInProgress();
	}

	/**
	 * shutdown_now Shutdown all systems, then wait for the OS shutdown delay
	 *  plus the time this application needs before finishing.
	 */
	public void shutdown_now() 
	{
		// Setting final shutdown first makes a second call, and every cancel_shutdown call, a
		// no-op until the state is cleared again.
		if (theState.isShutdownerEnabled() && !theState.isFinalShutdown())
		{
			theState.setFinalShutdown();
			// read the OS shutdown delay before canceling the timers.
			int osShutdownDelay = getDelayBeforeOSWillShutdown();

			// Every timer is cancelled here and removed from theShutdownTimers, so the
			// list is empty after a final shutdown.
			cancel_all_shutdowns();
			if (theShutdowner.needOSShutdown())
			{
				// send all shutdown enabled components the shutdown event
			if (M11Debug.Development) M11Debug.log("shutdown_now() send ShutdownStarting event");
			ShutdownStartingFormatter formatter;
			formatter = new ShutdownStartingFormatter(theResourceBundle, theOSName);
			Event trapEvent = new Event(ShutdownStarting.kOid, formatter);
			theEventConsumer.update(trapEvent);

			theShutdowner.shutdownAllDependents();
		}
		else
		{
			if (M11Debug.Development) M11Debug.log("shutdown_now() send Turn off UPS event");
				// we are shutting down the ups.
				TurnOffUpsStartingFormatter formatter;
				formatter = new TurnOffUpsStartingFormatter(theResourceBundle);
				Event trapEvent = new Event(TurnOffUpsStarting.kOid, formatter);
				theEventConsumer.update(trapEvent);
			}
		
			// event reporting the final shutdown, sent after the sleep.
			Event shutdownEvent = new Event(FinalShutdown.kOid);

			// sleep during shutdown
			int sleepMilliseconds = (osShutdownDelay + kTimeToShutdownThisApplication) * 1000;
			try
			{
				if (M11Debug.Development) 
					M11Debug.log("shutdown_now() sleep(msec): "+sleepMilliseconds);
				Thread.sleep(sleepMilliseconds);
				if (M11Debug.Development) 
					M11Debug.log("shutdown_now() wakeup");
			}
			catch( InterruptedException interruptX )
			{
				if (M11Debug.Development) M11Debug.log("Shutdown Sequencer:  Interrupted sleep");
			}
			// needOSShutdown is asked again after the sleep, so the answer may differ from the one
			// given before it. FinalShutdown is sent only when the OS still needs shutting down.
			// Otherwise the final and in-progress states are cleared so a later trigger can run
			// again.
			if (theShutdowner.needOSShutdown())
			{
				theEventConsumer.update(shutdownEvent);
			}
			else
			{
				theState.clearFinalShutdown();
				theState.clearShutdownInProgress();
				if (M11Debug.Development) M11Debug.log("cleared final shutdown state");
			}
		} //if (theState.isShutdownerEnabled() && !theState.isFinalShutdown())
		else
		{
			if (M11Debug.Development) M11Debug.log("shutdown_now(): Shutdowner is disabled or final shutdown state.");
		}
	}

	/**
	 *	turnOffOnBatteryNow Don't shutdown just turn off UPS and continue to operate on battery.
	 *	
	 */
	public void turnOffOnBatteryNow()
	{
		if(M11Debug.Development) M11Debug.log("ShutdownSequencer.turnOffOnBatteryNow()");
		TurnOffOnBatteryFormatter formatter;
		formatter = new TurnOffOnBatteryFormatter(theResourceBundle);
		Event trapEvent = new Event(ShutdownOnBattery.kOid, formatter);
		theEventConsumer.update(trapEvent);
			
		// Running on battery ends the pending shutdown that a single power failure started.
		cancel_shutdown(kSinglePowerFailedOid);
	}
	
	//------------------------------------------
	//             helpers methods
	//------------------------------------------
	/**
	 * cancel_all_shutdowns cancels all the active shutdown timers.
	 * 
	 */
	public void cancel_all_shutdowns()
	{
		Enumeration eventTimers = theShutdownTimers.elements();
		while (eventTimers.hasMoreElements())
			((ShutdownTimer)eventTimers.nextElement()).cancel_shutdown();
		theShutdownTimers.removeAllElements();
	}

	private int getDelayBeforeOSWillShutdown()
	{
		// shutdown delay before OS will shutdown value ( for single power event calculation )
		int osShutdownDelay = 0;
		try
		{
			// get the osParticipant delay.
			VariableBinding shutdownerletDelays = theShutdowner.get(DelayBeforeExecuting.kOid);
			// This assumes the binding value is a Vector of VariableBinding. A different shape
			// throws and falls back to the best-guess delay.
			Enumeration subAgentDelays = ((Vector)shutdownerletDelays.getValue()).elements();
			while (subAgentDelays.hasMoreElements())
			{
				VariableBinding binding = (VariableBinding)subAgentDelays.nextElement();
				if (binding.getObjectId().equals(OSshutdown.kOid))
				{
					// When several bindings match, the last one wins.
					osShutdownDelay = ((Integer)binding.getValue()).intValue();
				}
			}
		}
		catch (Exception e)
		{
			osShutdownDelay = kBestGuessShutdownDelay;
		}
		return  osShutdownDelay;
	}

}
