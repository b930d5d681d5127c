package com.meldevo.m11.components.Shutdowner;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.VariableBinding;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.arch.event.IEventConsumer;
import com.meldevo.m11.components.Shutdowner.Formatters.ShutdownCanceledFormatter;
import com.meldevo.m11.components.Shutdowner.Formatters.ShutdownInProgressFormatter;
import com.meldevo.m11.components.Shutdowner.Formatters.ShutdownStartingFormatter;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.events.flexEvents.shutdown.ShutdownCanceled;
import com.meldevo.m11.ds.events.flexEvents.shutdown.ShutdownStarting;
import com.meldevo.m11.ds.events.internalEvents.shutdown.FinalShutdown;
import com.meldevo.m11.ds.events.internalEvents.shutdown.OSShutdownStarted;
import com.meldevo.m11.ds.events.internalEvents.shutdown.ShutdownInProgress;
import com.meldevo.m11.ds.host.operatingSystemGroup.OSShutdownType;
import com.meldevo.m11.ds.services.shutdownGroup.ShutdownCauseEvent;
import com.meldevo.m11.ds.services.shutdownGroup.capabilitiesGroup.OSshutdown;
import com.meldevo.m11.ds.services.shutdownGroup.shutdownerletGroup.DelayBeforeExecuting;
import com.meldevo.util.OEMDebug.OEMDebug;

import java.util.Enumeration;
import java.util.Vector;

/***********************************************************************************
 ***********************************************************************************
 *                                  ShutdownSequencer                              *
 ***********************************************************************************
 ***********************************************************************************
 *
 *      - This class oversees the orderly shutdown of applications and the OS.
 *      - It handles starting multiple shutdowns, canceling shutdowns,
 *        and forcing immediate shutdowns.
 *      - Once the final shutdown is taking place, shutdowns can no longer
 *        be canceled one by one.
 *
 **/
public class ShutdownSequencer
    implements ITriggerConsumer
{
    /**
     * In seconds, used when the OSshutdown delay cannot be read.
     */
    private static final int kBestGuessShutdownDelay = 3;

    /**
     * In milliseconds, the smallest wait, because wait(0) would never time out.
     */
    private static final int kMinSleepTime = 1;

    /**
     * Delay (in milliseconds) before killing the application:
     **/
    private final static int kWaitForShutdownEventToFinish = 10000;

    /**********************************************************************************/


    /**
     * All shutdown timers that have been started.
     **/
    private Vector  theShutdownTimers = null;
    private String  theResourceBundle;

    /**
     * The state of the shutdowner.
     **/
    private ShutdownState  theState = null;
    private IEventConsumer  theEventConsumer = null; // Where to send all the events


    /**
     * The shutdowner whose dependents are shut down:
     **/
    private Shutdowner  theShutdowner = null;
    /**
     * The Application name.
     **/
    private String  theHostName;


    /**
     * Cancel the shutdown process flag:
     **/
    private boolean  theCancelShutdownFlag = false;

    /**
     * Monitor for the shutdown_now waits. cancel_all_shutdowns notifies it to end a wait early.
     */
    private Object  theSemaphore = new Object();


    /**********************************************************************************/
    /**
     *
     * @param  aState the state of the shutdowner.
     * @param  aShutdowner the shutdowner object.
     * @param  anAppName the name of the application to be formated into text.
     **/
    public ShutdownSequencer( ShutdownState aState, Shutdowner aShutdowner,
                              String anAppName )
    {
        if ( M11Debug.Invocations )
        {
            M11Debug.enter( this );
        }

        theShutdowner = aShutdowner;
        theState      = aState;

        theShutdownTimers = new Vector();

        /**
         * The name of the application:
         **/
        theHostName = anAppName;

        if ( M11Debug.Invocations )
        {
            M11Debug.exit( this );
        }
    }


    /**
     * Sets the name of the resource bundle that contains the messages.
     **/
    public void setResourceBundleLocation ( String aRBLocation )
    {
        if ( M11Debug.Invocations )
        {
            M11Debug.enter( this );
        }

        theResourceBundle = aRBLocation;

        if ( M11Debug.Invocations )
        {
            M11Debug.exit( this );
        }
    }

    /**
     *
     * @param  anEvent the event of the trigger that fired.
     * @param  aTime how long to delay before shutting down.
     **/
    public void triggerOccurred ( Event anEvent, int aTime )
    {
        if ( M11Debug.Invocations )
        {
            M11Debug.enter( this );
        }

        // Records the cause before the timer starts. A failure to record it is only logged and
        // does not stop the shutdown.
        setShutdownEvent( anEvent );

        // aTime is in seconds, as the log in start_shutdown shows.
        start_shutdown( anEvent.getObjectId(), aTime );

        if ( M11Debug.Invocations )
        {
            M11Debug.exit( this );
        }
    }

    /**
     *
     * @param  anEvent the event of the trigger that was canceled.
     **/
    public void triggerCanceled ( Event anEvent )
    {
        if ( M11Debug.Invocations )
        {
            M11Debug.enter( this );
        }

        cancel_shutdown( anEvent.getObjectId() );

        if ( M11Debug.Invocations )
        {
            M11Debug.exit( this );
        }
    }


    /**********************************************************************************/
    public void cancel_shutdown ( ObjectId anObjectId )
    {
        if ( M11Debug.Invocations )
        {
            M11Debug.enter( this );
        }

        // Once final shutdown has started, cancels for single triggers are ignored. Only
        // cancel_all_shutdowns can stop the sequence then.
        if ( !theState.isFinalShutdown() )
        {
            ShutdownTimer aShutdownTimer = null;
            Enumeration aTimerDum        = ( (Vector) theShutdownTimers.clone() ).elements();
            boolean aCanceledSomething   = false;

            while ( aTimerDum.hasMoreElements() )
            {
                aShutdownTimer = (ShutdownTimer) aTimerDum.nextElement();


                /**
                 * Is this the trigger that did it?  Then kill it also.  But only
                 * if it hasn't already killed something and is actually waiting
                 * to kill something.:
                 **/
                if ( anObjectId.equals( aShutdownTimer.getTriggerId() )
                     &&
                     ( !aShutdownTimer.isComplete() )
                     &&
                     aShutdownTimer.isShutdownEnabled() )
                {
                    aShutdownTimer.cancel_shutdown();
                    // Removes from the Vector while enumerating a copy of it, so no element is
                    // skipped.
                    theShutdownTimers.removeElement( aShutdownTimer );

                    aCanceledSomething = true;
                }
            }

            /**
             * Only when no timers are left is the shutdown no longer in progress:
             */
            if ( aCanceledSomething && ( theShutdownTimers.size() == 0 ) )
            {
                theState.clearShutdownInProgress();

                /**
                 * There are no more shutdowns in progress.  Send an event that the shutdown
                 * process is done:
                 **/
                Event aShutdownInProgressEventFalse = new Event( ShutdownInProgress.kOid,
                                                                 false );
                theEventConsumer.update( aShutdownInProgressEventFalse );

                /**
                 * But we still must send an event that it was canceled:
                 **/
                ShutdownCanceledFormatter aCanceledFormatter =
                    new ShutdownCanceledFormatter( theResourceBundle, theHostName );
                Event aShutdownCanceledEvent = new Event( ShutdownCanceled.kOid,
                                                          aCanceledFormatter );
                theEventConsumer.update( aShutdownCanceledEvent );
            }
        }

        if ( M11Debug.Invocations )
        {
            M11Debug.exit( this );
        }
    }


    /**********************************************************************************/
    public void start_shutdown ( ObjectId anObjectId, int aTime )
    {
        if ( M11Debug.Invocations )
        {
            M11Debug.enter( this );
        }

        /**
         * Send an event that a shutdown is in progress:
         **/
        ShutdownInProgressFormatter aInProgressFormatter =
            new ShutdownInProgressFormatter( theResourceBundle, theHostName, aTime );

        Event aShutdownInProgressEvent = new Event( ShutdownInProgress.kOid,
                                                    aInProgressFormatter );
        // theEventConsumer must have been set through setEventConsumer before any shutdown starts.
        // Otherwise this line throws.
        theEventConsumer.update( aShutdownInProgressEvent );

        // The timer gets this sequencer and the delay in seconds, so it can call back into it when
        // its countdown ends.
        ShutdownTimer aShutdownTimer = new ShutdownTimer( anObjectId, this, aTime );

        theShutdownTimers.addElement( aShutdownTimer );
        aShutdownTimer.start();

        /**
         * Set the state.  In case the shutdown is canceled before it starts:
         **/
        theState.setShutdownInProgress();


        if ( OEMDebug.OEM )
        {
            OEMDebug.log( "Shutdown In Progress, waiting for " + aTime + " seconds. (ShutdownSequencer)" );
        }

        if ( M11Debug.Invocations )
        {
            M11Debug.exit( this );
        }
    }


    /**********************************************************************************/
    public void shutdown_now()
    {
        if ( M11Debug.Invocations )
        {
            M11Debug.enter( this );
        }

        if ( theState.isShutdownerEnabled() && !theState.isFinalShutdown() )
        {
            // Final shutdown is set first, so cancel_shutdown ignores trigger cancels from here on
            // and a second shutdown_now call does nothing.
            theState.setFinalShutdown();

            if ( OEMDebug.OEM )
            {
                OEMDebug.log( "Entered final shutdown phase. (ShutdownSequencer)" );
            }

            /**
             * Send an event that the shutdown process isn't in progress.  Because it
             * will be immediate:
             **/
            Event aShutdownInProgressEvent = new Event( ShutdownInProgress.kOid, false );
            theEventConsumer.update( aShutdownInProgressEvent );

            /**
             * Before anything, find out how long the OS will wait before actually
             * initiating the shutdown, if this is a graceful shutdown:
             **/
            int aOSWaitTime = getDelayBeforeOSWillStartShuttingdown();

            // This sets theCancelShutdownFlag to true and notifies theSemaphore, so the flag must
            // be cleared again right after, or the waits below would return at once.
            cancel_all_shutdowns();

            // Cleared after cancel_all_shutdowns and before the waits. Any later
            // cancel_all_shutdowns call sets it again and aborts this sequence before
            // FinalShutdown is sent.
            theCancelShutdownFlag = false;

            /**
             * Notify people that this is the final shutdown.  Begin Countdown:
             **/
            ShutdownStartingFormatter aShutdownStartingFormatter =
                new ShutdownStartingFormatter( theResourceBundle );

            Event aShutdownStartingEvent = new Event( ShutdownStarting.kOid,
                                                      aShutdownStartingFormatter );
            theEventConsumer.update( aShutdownStartingEvent );

            /**
             * Tell all dependent applications to gracefully shutdown:
             **/
            theShutdowner.shutdownAllDependents();

            if ( OEMDebug.OEM )
            {
                OEMDebug.log( "OS shutdown thread started. " +
                              "UPS is scheduled to turn off in " +
                              aOSWaitTime + " seconds. (ShutdownSequencer)" );
            }

            /**
             * Sleep time in milliseconds; never zero, because waiting zero
             * milliseconds would wait forever:
             **/
            int aTheSleepTime = aOSWaitTime * 1000;

            if ( aTheSleepTime == 0 )
            {
                aTheSleepTime = kMinSleepTime;
            }

            /**
             * Give the shutdowner softwares time to wrap it all up:
             **/
            try
            {
                synchronized( theSemaphore )
                {
                    // Object.wait(0) blocks until notify, so a computed zero sleep time is raised
                    // to kMinSleepTime above. A notify from cancel_all_shutdowns wakes this wait
                    // early, and theCancelShutdownFlag tells a cancel apart from a timeout.
                    theSemaphore.wait( aTheSleepTime );

                    /**
                     * Don't kill the system if some event occurred that caused
                     * this shutdown to be canceled:
                     **/
                    if ( theCancelShutdownFlag )
                    {
                        return;
                    }
                }
            }
            catch ( InterruptedException anException )
            {
                if ( M11Debug.Development )
                {
                    M11Debug.log( "Shutdown Sequencer:  Interrupted sleep" );
                }
            }

            /**
             * The OS's countdown is almost up, send an event that the OS
             * shutdown has started:
             **/
            Event anOSShutdownStartedEvent = new Event( OSShutdownStarted.kOid );
            theEventConsumer.update( anOSShutdownStartedEvent );

            /**
             * Find out what kind of shutdown the OS should perform:
             **/
            int aShutdownType = 0;

            try
            {
                // The type is read before the final wait and only decides whether FinalShutdown is
                // sent. On any failure it stays 0, and FinalShutdown is still sent.
                aShutdownType = ((Integer)theShutdowner.get( OSShutdownType.kOid ).getValue()).intValue();
            }
            catch ( Exception anException )
            {
                if (OEMDebug.OEM)
                {
                    /**
                     * The shutdownType will default to zero.
                     **/
                    OEMDebug.log( anException );
                }
            }

            /**
             * Even after the countdown has ran it's full duration, still wait
             * a little bit longer to ensure that the OS shutdown sequence is
             * underway:
             **/
            try
            {
                synchronized( theSemaphore )
                {
                    // A fixed 10000 ms more after OSShutdownStarted. A cancel during this wait
                    // still prevents FinalShutdown.
                    theSemaphore.wait( kWaitForShutdownEventToFinish );

                    if ( theCancelShutdownFlag )
                    {
                        return;
                    }
                }
            }
            catch ( InterruptedException anException )
            {
                if ( M11Debug.Development )
                {
                    M11Debug.log( "Shutdown Sequencer:  Interrupted sleep" );
                }
            }

            // Shutdown type 1 gets no final shutdown event.
            if ( aShutdownType != 1 )
            {
                /**
                 * Send an event that the application should gracefully shutdown:
                 **/
                Event aFinalShutdownEvent = new Event( FinalShutdown.kOid );
                theEventConsumer.update( aFinalShutdownEvent );

                if ( OEMDebug.OEM )
                {
                    OEMDebug.log( "Told the application to go away. (ShutdownSequencer)" );
                }
            }
        }

        if ( M11Debug.Invocations )
        {
            M11Debug.exit( this );
        }
    }


    /**********************************************************************************/
    public void immediateShutdownNow()
    {
        if ( M11Debug.Invocations )
        {
            M11Debug.enter( this );
        }

        // Unlike shutdown_now, this does not check or set final shutdown. It can run during a
        // countdown and can run more than once.
        if ( theState.isShutdownerEnabled() )
        {
            /**
             * Send an event that the shutdown process isn't in progress.  Because it
             * will be immediate:
             **/
            Event anEvent = new Event( ShutdownInProgress.kOid, false );
            theEventConsumer.update( anEvent );

            // Also wakes any shutdown_now wait, and that sequence then returns without sending
            // FinalShutdown.
            cancel_all_shutdowns();

            /**
             * Cancel the dependents' shutdowns, too:
             **/
            theShutdowner.cancelShutdownAllDependents();

            /**
             * Find out what kind of shutdown the OS should perform:
             **/
            int aShutdownType = 0;

            try
            {
                aShutdownType = ((Integer)theShutdowner.get( OSShutdownType.kOid ).getValue()).intValue();
            }
            catch ( Exception anException )
            {
                if (OEMDebug.OEM)
                {
                    OEMDebug.log( anException );
                }
            }

            /**
             * Shut down all dependents immediately:
             **/
            theShutdowner.immediateShutdownAllDependents();

            /**
             * Send an event shutdown has started:
             **/
            Event anOSShutdownStartedEvent = new Event( OSShutdownStarted.kOid );
            theEventConsumer.update( anOSShutdownStartedEvent );

            /**
             * Wait for all the remaining software that might be waiting for
             * the shutdown event to finish gracefully.:
             **/
            try
            {
                // Thread.sleep is used instead of theSemaphore, so cancel_all_shutdowns cannot cut
                // this wait short.
                Thread.sleep( kWaitForShutdownEventToFinish );
            }
            catch ( InterruptedException anException )
            {
                if ( M11Debug.Development )
                {
                    M11Debug.log( "Shutdown Sequencer:  Interrupted sleep" );
                }
            }

            // Shutdown type 1 gets no final shutdown event.
            if ( aShutdownType != 1 )
            {
                /**
                 * Send an event that the application should shutdown:
                 **/
                Event anEvent2 = new Event( FinalShutdown.kOid );
                theEventConsumer.update( anEvent2 );

                if ( OEMDebug.OEM )
                {
                    OEMDebug.log( "Told the application to go away. (ShutdownSequencer)" );
                }
            }
        }

        if ( M11Debug.Invocations )
        {
            M11Debug.exit( this );
        }
    }


    /**********************************************************************************/
    public void cancel_all_shutdowns()
    {
        if ( M11Debug.Invocations )
        {
            M11Debug.enter( this );
        }

        /**
         * For every dependent application that has been triggered for shutdown,
         * cancel it.:
         **/
        ShutdownTimer aObj = null;


        /**
         * Cancel the shutdown process as soon as possible:
         **/
        theCancelShutdownFlag = true;

        // notify wakes only a thread that is already waiting. If shutdown_now has not reached its
        // wait yet, it still sees the flag when it wakes.
        synchronized( theSemaphore )
        {
            theSemaphore.notify();
        }

        // Timers are canceled but not removed, so the list keeps growing across cancels.
        Enumeration aDum = theShutdownTimers.elements();

        while ( aDum.hasMoreElements() )
        {
            /**
             * Stop the timer:
             **/
            aObj = (ShutdownTimer) aDum.nextElement();

            aObj.cancel_shutdown();
        }

        if ( M11Debug.Invocations )
        {
            M11Debug.exit( this );
        }
    }


    /**
     * Sets where all the events are sent.
     **/
    public void setEventConsumer ( IEventConsumer anEventConsumer )
    {
        if ( M11Debug.Invocations )
        {
            M11Debug.enter( this );
        }

        theEventConsumer = anEventConsumer;

        if ( M11Debug.Invocations )
        {
            M11Debug.exit( this );
        }
    }


    /**********************************************************************************/
    /**
     * Store the oid of the event that caused the shutdown to start:
     **/
    private void setShutdownEvent ( Event anEvent )
    {
        if ( M11Debug.Invocations )
        {
            M11Debug.enter( this );
        }

        // A new ObjectId is built from the event's id, so the stored cause is a separate object.
        ObjectId aShutdownEventId = new ObjectId( anEvent.getObjectId() );

        try
        {
            theShutdowner.set( ShutdownCauseEvent.kOid, aShutdownEventId );
        }
        catch ( Exception anException )
        {
            if ( M11Debug.Critical )
            {
                M11Debug.log( "Could not set the event that caused the shutdown" );
            }

            if ( OEMDebug.Critical )
            {
                OEMDebug.log( "Could not set the event that caused the shutdown" );
            }
        }

        if ( M11Debug.Invocations )
        {
            M11Debug.exit( this );
        }
    }

    /**
     * Get the amount of time (in seconds) that the OS will wait before shuting then off
     *  (Only applies for graceful shutdowns):
     *
     **/
    private int getDelayBeforeOSWillStartShuttingdown()
    {
        if ( M11Debug.Invocations )
        {
            M11Debug.enter( this );
        }

        int aOSWaitTime = 0;

        try
        {
            Vector aDelayVectorVB = (Vector) theShutdowner.get( DelayBeforeExecuting.kOid ).getValue();

            Enumeration aDum = aDelayVectorVB.elements();

            while ( aDum.hasMoreElements() )
            {
                VariableBinding aVB = (VariableBinding) aDum.nextElement();

                // If several bindings match, the last one wins. If none matches, the delay is 0,
                // which shutdown_now raises to 1 ms.
                if ( aVB.getObjectId().equals( OSshutdown.kOid ) )
                {
                    // A non-Integer value throws ClassCastException, which falls back to
                    // kBestGuessShutdownDelay.
                    aOSWaitTime = ((Integer)aVB.getValue()).intValue();
                }
            }
        }
        catch ( Exception anException )
        {
            if ( M11Debug.Critical )
            {
                M11Debug.log( anException );
            }

            if ( M11Debug.Critical )
            {
                M11Debug.log( "3 seconds is used for the OS shutdown delay." );
            }

            aOSWaitTime = kBestGuessShutdownDelay;
        }


        if ( M11Debug.Invocations )
        {
            M11Debug.exit( this );
        }

        return aOSWaitTime;
    }
}
