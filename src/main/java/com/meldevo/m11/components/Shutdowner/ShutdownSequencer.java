/*
 * Coordinates delayed shutdowns. Each trigger announces a shutdown in progress and starts a
 * ShutdownTimer that sleeps for its delay in seconds, and a matching cancellation disables and
 * drops the timers for that trigger id. A timer that expires calls back into turnOffOnBatteryNow
 * when its trigger is the single-power-failed id, and into shutdown_now otherwise. The shared
 * ShutdownState holds the in-progress and final-shutdown flags, and once final shutdown is set no
 * cancellation has any effect. Every notification goes to the single registered event consumer, so
 * registerEventConsumer must be called before any trigger arrives.
 */
package com.meldevo.m11.components.Shutdowner;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.RegistrationException;
import com.meldevo.m11.arch.VariableBinding;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.arch.event.IEventConsumer;
import com.meldevo.m11.arch.event.IEventProducer;
import com.meldevo.m11.components.Shutdowner.Formatters.ShutdownCanceledFormatter;
import com.meldevo.m11.components.shutdowner.ITriggerConsumer;
import com.meldevo.m11.components.shutdowner.ShutdownState;
import com.meldevo.m11.components.shutdowner.formatters.ShutdownInProgressFormatter;
import com.meldevo.m11.components.shutdowner.formatters.ShutdownStartingFormatter;
import com.meldevo.m11.components.shutdowner.formatters.TurnOffOnBatteryFormatter;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.events.flexEvents.powerSource.multipleEvent.SinglePowerFailed;
import com.meldevo.m11.ds.events.flexEvents.shutdown.ShutdownCanceled;
import com.meldevo.m11.ds.events.flexEvents.shutdown.ShutdownOnBattery;
import com.meldevo.m11.ds.events.flexEvents.shutdown.ShutdownStarting;
import com.meldevo.m11.ds.events.internalEvents.shutdown.FinalShutdown;
import com.meldevo.m11.ds.events.internalEvents.shutdown.ShutdownInProgress;
import com.meldevo.m11.ds.services.shutdownGroup.capabilitiesGroup.OSshutdown;
import com.meldevo.m11.ds.services.shutdownGroup.shutdownerletGroup.DelayBeforeExecuting;

import java.util.Enumeration;
import java.util.Vector;

public class ShutdownSequencer implements IEventProducer, ITriggerConsumer {

    /**
     * Seconds this application is given to stop; it is added to the OS delay before the final
     * event is sent.
     */
    private static final int kTimeToShutdownThisApplication = 30;

    /**
     * Seconds assumed for the OS delay when reading the configured value throws.
     */
    private static final int kBestGuessShutdownDelay = 3; // this is used in case
    // the DelayBeforeExecuting
    // lookup fails.

    public ShutdownSequencer(ShutdownState aState, Shutdowner theShutdowner,
            String theOSName) {
        this.theShutdowner = theShutdowner;
        theState = aState;
        // Holds one ShutdownTimer per started trigger, so the same trigger id can appear several
        // times if it fires repeatedly.
        theShutdownTimers = new Vector();
        this.theOSName = theOSName;
    }

    public void setResourceBundleLocation(String theResourceBundle) {
        this.theResourceBundle = theResourceBundle;
    }

    public void registerEventConsumer(IEventConsumer consumer)
            throws RegistrationException {
        // Only one consumer is kept, and registering another replaces the previous one.
        theEventConsumer = consumer;
    }

    public void unRegisterEventConsumer(IEventConsumer consumer)
            throws RegistrationException {
        // Clears the consumer whatever argument is passed; the argument is not compared with the
        // current consumer.
        theEventConsumer = null;
    }

    public void triggerOccurred(Event trigger, int delayTime) {
        // delayTime is in seconds, since ShutdownTimer multiplies it by 1000 before sleeping.
        start_shutdown(trigger.getObjectId(), delayTime);
    }

    public void triggerCanceled(Event cancellation) {
        cancel_shutdown(cancellation.getObjectId());
    }

    public void cancel_shutdown(ObjectId canceller) {
        // not allowed to cancel a shutdown once it has started.
        if (!theState.isFinalShutdown()) {
            // iterate over a copy since matching timers are removed
            Enumeration oids = ((Vector) theShutdownTimers.clone()).elements();
            boolean shutdownCanceled = false;
            while (oids.hasMoreElements()) {
                ShutdownTimer theTimer = (ShutdownTimer) oids.nextElement();
                // Every timer carrying the canceller's id is disabled and removed, so one
                // cancellation undoes all repeated triggers from the same source.
                if (canceller.equals(theTimer.getTriggerId())) {
                    theTimer.cancel_shutdown();
                    theShutdownTimers.removeElement(theTimer);
                    shutdownCanceled = true;
                }
            }
            // only notify once no shutdown timers remain.
            if (theShutdownTimers.size() == 0) {
                // Both the ShutdownInProgress false event and the ShutdownCanceled event are sent
                // whenever the vector is empty after the loop, including when no timer matched.
                theState.clearShutdownInProgress();
                Event shutdownCanceledNotification = new Event(
                        ShutdownInProgress.kOid, false);
                theEventConsumer.update(shutdownCanceledNotification);
                ShutdownCanceledFormatter theFormatter = new ShutdownCanceledFormatter(
                        theResourceBundle, theOSName);
                Event canceledEvent = new Event(ShutdownCanceled.kOid,
                        theFormatter);
                theEventConsumer.update(canceledEvent);
            }
        }
    }

    public void start_shutdown(ObjectId initiator, int theDelayTime) {
        ShutdownInProgressFormatter theFormatter = new ShutdownInProgressFormatter(
                theResourceBundle, theOSName, theDelayTime);
        Event shutdownStartingEvent = new Event(ShutdownInProgress.kOid,
                theFormatter);
        // Announced before the timer starts, so a timer with a short delay cannot reach
        // shutdown_now ahead of this notice.
        theEventConsumer.update(shutdownStartingEvent);

        DEBUG.Trace("Shutdown starting event generated");

        ShutdownTimer aTimer = new ShutdownTimer(initiator, this, theDelayTime);
        // Stored before start so that a cancellation arriving right afterwards can find and
        // disable it.
        theShutdownTimers.addElement(aTimer);
        aTimer.start();

        theState.setShutdownInProgress();
    }

    public void shutdown_now() {

        // only proceed if the shutdowner is enabled and final shutdown has
        // not started yet
        if (theState.isShutdownerEnabled()
                && (theState.isFinalShutdown() == false)) {

            // Set first so that a later cancel_shutdown from a trigger or timer thread returns
            // without effect, and a second shutdown_now call is stopped by the guard above.
            theState.setFinalShutdown();
            // at this point nothing more can be canceled.
            int delayBeforeOSWillShutdown = getDelayBeforeOSWillShutdown();

            // Disables every pending timer so none of them later calls shutdown_now or
            // turnOffOnBatteryNow; the timers stay in the vector.
            cancel_all_shutdowns();

            ShutdownStartingFormatter theFormatter = new ShutdownStartingFormatter(
                    theResourceBundle, theOSName);
            Event shutdownCanceledNotification = new Event(
                    ShutdownStarting.kOid, theFormatter);
            theEventConsumer.update(shutdownCanceledNotification);

            theShutdowner.shutdownAllDependents();
            Event finalShutdown = new Event(FinalShutdown.kOid);

            // wait for the OS shutdown delay plus the time this application
            // needs to shut down.
            int millisToSleep = (delayBeforeOSWillShutdown + kTimeToShutdownThisApplication) * 1000;
            try {
                // With the OS delay read as 3 seconds, this sleeps (3 + 30) * 1000 = 33000 ms.
                Thread.sleep(millisToSleep);
            } catch (InterruptedException ex) {
                // An interrupted sleep is only logged, and the final event is still sent below.
                DEBUG.Trace("Shutdown Sequencer:  Interrupted sleep");
                DEBUG.Log("Shutdowner", "Shutdown Sequencer:  Interrupted sleep");
            }
            // send as last event since we want the above shutdowns to complete
            // before we notify others of final shutdown.
            theEventConsumer.update(finalShutdown);
        }
    }

    public void turnOffOnBatteryNow() {
        M11Debug.log("ShutdownSequencer.turnOffOnBatteryNow()");

        TurnOffOnBatteryFormatter theFormatter = new TurnOffOnBatteryFormatter(
                theResourceBundle);
        Event shutdownCanceledNotification = new Event(ShutdownOnBattery.kOid,
                theFormatter);
        // Published before the timer is cleared, so the on-battery notice comes before any
        // cancellation events from cancel_shutdown.
        theEventConsumer.update(shutdownCanceledNotification);

        // clear the pending single power failed timer.
        cancel_shutdown(kSinglePowerFailedOid);
    }

    public void cancel_all_shutdowns() {
        // Unlike cancel_shutdown, this neither removes timers nor checks the final-shutdown flag,
        // and it sends no events.
        Enumeration oids = theShutdownTimers.elements();
        while (oids.hasMoreElements()) {
            ShutdownTimer theTimer = (ShutdownTimer) oids.nextElement();
            theTimer.cancel_shutdown();
        }
    }

    private int getDelayBeforeOSWillShutdown() {
        int delayTime = 0;

        try {
            // Expects the DelayBeforeExecuting value to be a Vector of VariableBindings; a missing
            // value or a wrong type throws and falls to the catch below.
            Vector delayTimers = (Vector) theShutdowner.get(
                    DelayBeforeExecuting.kOid).getValue();
            Enumeration enumValues = delayTimers.elements();
            while (enumValues.hasMoreElements()) {
                VariableBinding aBinding = (VariableBinding) enumValues
                        .nextElement();
                // If several bindings carry the OS shutdown id, the last one wins; if none does,
                // the delay stays 0.
                if (aBinding.getObjectId().equals(OSshutdown.kOid)) {
                    delayTime = ((Integer) aBinding.getValue()).intValue();
                }
            }
        }
        catch (Exception ex) {
            delayTime = kBestGuessShutdownDelay; // 3 seconds
        }
        return delayTime;
    }

    /**
     * Supplies the DelayBeforeExecuting value and shuts down dependents during shutdown_now.
     */
    private Shutdowner theShutdowner = null;

    private ShutdownState theState = null;

    private IEventConsumer theEventConsumer = null;

    private Vector theShutdownTimers = null;

    /**
     * The same id ShutdownTimer checks to route its expiry to turnOffOnBatteryNow, which then
     * cancels the timers with this id.
     */
    private static final ObjectId kSinglePowerFailedOid = SinglePowerFailed.kOid;

    private String theResourceBundle;

    private String theOSName;

}
