package com.meldevo.m11.components.MicroLinkPowerSource.DataModels.HelperClasses;

import static com.meldevo.m11.components.MicroLinkPowerSource.DataModels.HelperClasses.ShutdownState.*;

import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IShutdownFSM;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IShutdownStateChangeListener;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class implements a way of handling state changes when shutdown events occur
 *
 */
public class ShutdownFSM implements IShutdownFSM, Runnable
{
    //Logging
    private final static Logger theLogger = LogManager.getLogger(ShutdownFSM.class);
    /**
     * Bounded queue: once 10 events are waiting, add() throws IllegalStateException, which is
     * logged, and the event is dropped.
     */
    private static final int kShutdownEventsQueueSize = 10;

    // This queue is used for getting the events that
    // cause the handling of shutdown events to accure
    private BlockingQueue<ShutDownEvent> theShutdownEventsQueue = new ArrayBlockingQueue<>(kShutdownEventsQueueSize);

    /**
     * The shutdown state change listener
     */
    private IShutdownStateChangeListener theShutdownStateChangeListener;

    // Indicates what state change will happen from the old state
    // to the event change
    // 11 events x 6 states == 66 entries shown below
    private static ShutdownState stateArray[][] =
        {
            // This form is used so that is easy to track and determine cell/box
            // WAITING,    ADMIN_SD_PEND,   EVENT_SD_PEND,            EV_ADM_SD_PEND,           APP_SD_IN_PROGRESS,       OS_SD_IN_PROGRESS

            // SHUTDOWN_NOW_RCVD
            {ADMIN_SD_PEND,  ADMIN_SD_PEND,   EV_ADM_SD_PEND, /* else */ EV_ADM_SD_PEND,              APP_SD_IN_PROGRESS,       OS_SD_IN_PROGRESS},
            // CLEAR_SHUTDOWN_NOW
            {WAITING,        WAITING,         EVENT_SD_PEND,   /* else */  EVENT_SD_PEND,               APP_SD_IN_PROGRESS,       OS_SD_IN_PROGRESS},
            // EXTERNAL_SLAVE_SHUTDOWN_RECEIVED
            {OS_SD_IN_PROGRESS, OS_SD_IN_PROGRESS, OS_SD_IN_PROGRESS, /* else */  OS_SD_IN_PROGRESS,   OS_SD_IN_PROGRESS,       OS_SD_IN_PROGRESS},
            // PCBE_OUTLET_GROUP_SHUTDOWN_COMMANDED
            {APP_SD_IN_PROGRESS,APP_SD_IN_PROGRESS,APP_SD_IN_PROGRESS,/* else */  APP_SD_IN_PROGRESS,     APP_SD_IN_PROGRESS,       APP_SD_IN_PROGRESS},
            // CANCEL_SHUTDOWN_RECEIVED
            {WAITING,        WAITING,         WAITING,         /* else */  WAITING,                     APP_SD_IN_PROGRESS,       OS_SD_IN_PROGRESS},

            // TRIGGER_ADDED
            {EVENT_SD_PEND,  EV_ADM_SD_PEND,  EVENT_SD_PEND,   /* else */  EV_ADM_SD_PEND,            APP_SD_IN_PROGRESS,      OS_SD_IN_PROGRESS},
            // NO_MORE_TRIGGERS
            {WAITING,        ADMIN_SD_PEND,   WAITING,        /* else */  ADMIN_SD_PEND,               APP_SD_IN_PROGRESS,       OS_SD_IN_PROGRESS},

            // ADMIN_SHUTDOWN_DELAY_EXPIRED
            {WAITING, /* should not happen */APP_SD_IN_PROGRESS, EVENT_SD_PEND,   APP_SD_IN_PROGRESS,      APP_SD_IN_PROGRESS,  OS_SD_IN_PROGRESS},
            // EVENT_SHUTDOWN_DELAY_EXPIRED
            {WAITING,        ADMIN_SD_PEND,   APP_SD_IN_PROGRESS,         APP_SD_IN_PROGRESS,        APP_SD_IN_PROGRESS,       OS_SD_IN_PROGRESS},
            // OS_SHUTDOWN_DELAY_EXPIRED
            {WAITING,        ADMIN_SD_PEND,   EVENT_SD_PEND,   /* else */  EV_ADM_SD_PEND,            OS_SD_IN_PROGRESS,        OS_SD_IN_PROGRESS},
            // Not in Proper State to handle shutdown events
            {WAITING,        ADMIN_SD_PEND,   EVENT_SD_PEND,   /* else */  EV_ADM_SD_PEND,             APP_SD_IN_PROGRESS,      OS_SD_IN_PROGRESS}
        };
    // Initial State to WAITING
    @SuppressWarnings("transient")
    private transient ShutdownState theStatus = ShutdownState.WAITING;

    // Don't allow the default constructor to
    // be used, forcing them to use this constructor
    @SuppressWarnings("unused")
    private ShutdownFSM()
    {
    }

    /**
     * Constructor
     *
     * @param theShutdownStateChangeListener - the component that listens for shutdown state changes
     */
    public ShutdownFSM(IShutdownStateChangeListener theShutdownStateChangeListener)
    {
        this.theShutdownStateChangeListener = theShutdownStateChangeListener;
    }

    /**
     * This will make sure that the states becomes waiting (initial)
     */
    public synchronized void reset()
    {
        theLogger.info("reset() - called, current State = WAITING");

        theStatus = ShutdownState.WAITING;
        // Events that are still queued are dropped, so none of them are applied after the reset.
        theShutdownEventsQueue.clear();
    }

    public synchronized ShutdownState getShutdownState()
    {
        return theStatus;
    }



    /**
     * For an event coming in, drive the state change
     *
     * @param theNewEvent - the event that has occurred
     */
    private synchronized void driveShutdownStateMachine(ShutDownEvent theNewEvent)
    {
        ShutdownState newState;
        theLogger.info( String.format("driveShutdownStateMachine(%s[%d]) - called",theNewEvent,theNewEvent.ordinal()) );

        try
        {
            ShutdownState oldState=getShutdownState();
            // The state is read and written under this object's lock, so getShutdownState() never
            // sees a half-done transition.
            newState = stateArray[theNewEvent.ordinal()][oldState.ordinal()];

            // Is this a state change
            if (newState != oldState)
            {
                theStatus = newState;
                if (theLogger.isDebugEnabled())
                {
                    theLogger.debug( String.format("driveShutdownStateMachine(): change state from: %s to: %s",oldState,theStatus)  );
                }
                // The listener runs on the FSM thread while the lock is held; a slow or blocking
                // listener stalls all later events.
                notifyStateChange(oldState, newState);
            }
        }
        catch(IndexOutOfBoundsException e)
        {
            theLogger.error("INDEX OUT OF BOUNDS ERROR, PLEASE CHECK ShutDownState ARRAY",e);
        }
    }

    /**
     * This method will take care of notifying listeners for the state change
     *
     * @param oldState - the old state to change from
     * @param newState - the new state to change to
     */
    private void notifyStateChange(ShutdownState oldState,ShutdownState newState)
    {
        // Exit actions for the old state run before entry actions for the new state.
        switch(oldState)
        {
            case ADMIN_SD_PEND:
                switch(newState)
                {
                    case WAITING:
                        theShutdownStateChangeListener.adminShutdownCancelled();
                        break;
                    default:
                        // Nothing needed
                        break;
                }
                break;
            case EV_ADM_SD_PEND:
                switch(newState)
                {
                    // Going from EV_ADM_SD_PEND to EVENT_SD_PEND means only the admin part was
                    // dropped, so admin cancellation is reported.
                    case WAITING:
                    case EVENT_SD_PEND:
                        theShutdownStateChangeListener.adminShutdownCancelled();
                        break;
                    default:
                        // Nothing needed
                        break;
                }
                break;
            case APP_SD_IN_PROGRESS:
                // Every move away from APP_SD_IN_PROGRESS reports an exit, including the move to
                // OS_SD_IN_PROGRESS.
                theShutdownStateChangeListener.exitAppShutdownInProgr();
                break;
            default:
                // Nothing needed as yet
                break;
        }

        switch(newState)
        {
            case ADMIN_SD_PEND:
                theShutdownStateChangeListener.enterAdminShutdownPend();
                break;
            case APP_SD_IN_PROGRESS:
                theShutdownStateChangeListener.enterAppShutdownInProgr();
                break;
            case OS_SD_IN_PROGRESS:
                // EVENT_SD_PEND, EV_ADM_SD_PEND and WAITING have no entry callback.
                theShutdownStateChangeListener.enterOSShutdownInProgr();
                break;
            default:
                // Nothing needed as yet
                break;
        }
    }

    /**
     * This API should be invoked by the shutdown API handler when the admin shutdown delay timer has expired.
     */
    public void signalAdminShutdowndelayExpired()
    {
        addEventToQueue(ShutDownEvent.ADMIN_SD_DLY_EXP);
    }

    /**
     * This API should be invoked by the shutdown API handler when it detects a clear shutdown now message.
     */
    public void signalClearShutdownNow()
    {
        addEventToQueue(ShutDownEvent.CLR_SHUTDOWN_NOW);
    }

    /**
     * This API should be invoked by the shutdown API handler when it detects a shutdown now message.
     */
    public void signalShutdownNowReceived()
    {
        addEventToQueue(ShutDownEvent.SHUTDOWN_NOW_RCVD);
    }
    /**
     * This API should be invoked by the shutdown API handler when the event shutdown delay timer has expired.
     */
    public void signalEventShutdownDelayExpired()
    {
        addEventToQueue(ShutDownEvent.EVENT_SD_DLY_EXP);
    }

    /**
     * This API should be invoked by the shutdown API handler when the os shutdown delay timer has expired.
     */
    public void signalOSShutdownDelayExpired()
    {
        addEventToQueue(ShutDownEvent.OS_SD_DLY_EXP);
    }


    /**
     * This API should be invoked by the shutdown API handler when a slave shutdown has been received
     */
    public void signalExternalSlaveShutdownReceived()
    {
        addEventToQueue(ShutDownEvent.EXT_SLAVE_SD_RCVD);
    }

    /**
     * This API should be invoked by the shutdown API handler when a cancel shutdown
     * gets received.
     */
    public void signalCancelShutdownReceived()
    {
        addEventToQueue(ShutDownEvent.CANCEL_SHUTDOWN_RCVD);
    }

    /**
     * A trigger was added, which moves us toward
     * Event_Shutdown_Pending
     */
    public void signalTriggerAdded()
    {
        addEventToQueue(ShutDownEvent.TRIGGER_ADDED);

    }
    /**
     * A trigger was removed so that
     * no triggers are active, which moves us past Event_Shutdown_Pending
     */
    public void signalNoMoreTriggers()
    {
        addEventToQueue(ShutDownEvent.NO_MORE_TRIGGERS);

    }

    /**
     * This API should be invoked by the shutdown API
     * handler when a PCBE outlet group shutdown command is received.
     */
    public void signalPCBEOutletGroupTurnOffCommandReceived()
    {
        addEventToQueue(ShutDownEvent.PCBE_OG_SD_COMMANDED);
    }

    /**
     * Adds an event to the queue to be processed
     *
     * @param theNewEvent - the new event to add to the queue
     */
    private void addEventToQueue(ShutDownEvent theNewEvent)
    {
        try
        {
            // Signals return without waiting; the transition happens later on the run() thread, in
            // the order the events were queued.
            theShutdownEventsQueue.add(theNewEvent);
        }
        catch(Exception e)
        {
            theLogger.error( String.format("Unable to add ShutdownEvent (%s) to the Queue.",theNewEvent), e);
        }
    }

    /**
     * This runs the start loop
     */
    public void run()
    {
    	theLogger.info("Starting Shutdown FSM");

        while (true)
        {
            try
            {
                // take() blocks until an event arrives; this loop is the only consumer, so events
                // are handled one at a time.
                ShutDownEvent theNewEvent = theShutdownEventsQueue.take();

                driveShutdownStateMachine(theNewEvent);
            }
            catch (InterruptedException e)
            {
                // Interruptions are ignored; keep waiting for events
            }
        }
    }
}
