package com.meldevo.m11.components.PowerSource;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.RegistrationException;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.arch.event.IEventConsumer;
import com.meldevo.m11.arch.event.IEventProducer;
import com.meldevo.m11.components.PowerSource.Formatters.EventFormatter;
import com.meldevo.m11.components.PowerSource.Interfaces.IStateDataObject;
import com.meldevo.m11.components.PowerSource.Interfaces.IStateMonitor;
import com.meldevo.m11.ds.events.flexEvents.powerSource.comm.MonitoringStarted;
import com.meldevo.m11.ds.events.flexEvents.powerSource.comm.MonitoringStopped;

import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.Vector;

import static com.meldevo.m11.debug.M11Debug.Invocations;
import static com.meldevo.m11.debug.M11Debug.enter;
import static com.meldevo.m11.debug.M11Debug.exit;

/**
 * StateMonitor--passes data changes to the inserted state data
 * objects and sends the events they produce to the Event Bus on its
 * own thread. A MonitoringStarted event is sent before the first
 * event and a MonitoringStopped event when monitoring stops.
 */
public class StateMonitor implements IStateMonitor, IEventProducer,
                                     Runnable {

    private IEventConsumer theEventBus = null;
    private Vector theDataObjectList = new Vector();
    /**
     * These two events are static, shared by all instances, so setting the timestamp on one
     * changes it for every monitor.
     */
    private static Event theStoppedEvent = 
       new Event(MonitoringStopped.kOid, 
                 EventFormatter.getEventFormatter());
    private static Event theStartedEvent = 
       new Event(MonitoringStarted.kOid, 
                 EventFormatter.getEventFormatter());

    /**
     * theStartedFlag makes MonitoringStarted go out only once per instance, ahead of the first
     * real event.
     */
    private boolean theStartedFlag;
    private boolean theStoppedFlag;
    private Event theLastEvent = null;
    private Thread theEventThread;
    private LinkedList theEventList;
    /**
     * Set by stop() or by an interrupt; once set, addEvent drops all new events and run() leaves
     * its loop.
     */
    private boolean theExitFlag;
    private boolean theShutdownInProgressFlag;
    private boolean theOsShutdownStartedFlag;
    private boolean theCommEstablishedFlag;

    /** 
     *Constructor
     */
    public StateMonitor() {
        if (Invocations) {
            enter(this);
        }

        if (Invocations) {
            exit(this);
        }
    }

    /**
     * start--creates the event LinkedList and starts the thread that
     * sends the queued events to the Event Bus.
     */
    public void start() {
        if (Invocations) {
            enter(this);
        }

        // The list must be created before the thread is started, because addEvent adds to it
        // without a null check and would fail on events thrown before start().
        theEventList = new LinkedList();
        theEventThread = new Thread(this, this.getClass().toString());
        theEventThread.start();
        if (Invocations) {
            exit(this);
        }
    }

    /**
     * stop--stops the event thread, undoes the last event and sends
     * the MonitoringStopped event. Only the first call has an effect.
     */
    public synchronized void stop() {
        if (Invocations) {
            enter(this);
        }
        // The stop path sends events straight to the bus on the calling thread, so they are not
        // queued behind events still waiting in the list, and those queued events are discarded.
        if(!theStoppedFlag) {
            theStoppedFlag = true;
            theExitFlag = true;
            if(theEventThread != null) {
                theEventThread.interrupt();
                theEventThread = null;
            }

            /* If there is a last event, undo it and send the undo
            *event to the consumer to make sure the state is reset
            */
            Event lastEvent = undoLastEvent();
            if (null != lastEvent && theEventBus != null) {
                theEventBus.update(lastEvent);
            }

            theStoppedEvent.setTimestamp(new Date());
            if (theEventBus != null) {
                theEventBus.update(theStoppedEvent);
            }
            // Kept so that a later undo would refer to the MonitoringStopped event.
            theLastEvent = theStoppedEvent;
        }
        if (Invocations) {
            exit(this);
        }
    }

    /**
     * get--this method is called to check if the 
     * shutdownInProgress State is true or not.
     */
    public boolean isShutdownInProgressState() {
        return theShutdownInProgressFlag;
    }

    /**
     * set--this method is called to set the 
     * ShutdownInProgressState  
     */
    public void setShutdownInProgressState(
        boolean isShutdownInProgressState) {
        theShutdownInProgressFlag = isShutdownInProgressState;
    }

    /**
     * get--this method is called to check if the 
     * OsShutdownStarted State is true or not.
     */
    public boolean isOsShutdownStartedState() {
        return theOsShutdownStartedFlag;
    }

    /**
     * set--this method is called to set the 
     * OsShutdownStarted State.
     */
    public void setOsShutdownStartedState(
        boolean isOsShutdownStartedState) {
        theOsShutdownStartedFlag = isOsShutdownStartedState;
    }

    /**
     * get--this method is called to check if the 
     * theCommEstablishedFlag State is true or not.
     */
    public boolean isCommEstablishedState() {
        return theCommEstablishedFlag;
    }

    /**
     * set--this method is called to set the 
     * theCommEstablishedFlag State.
     */
    public void setCommEstablishedState(boolean isCommEstablishedState) {

        theCommEstablishedFlag = isCommEstablishedState;

    }

    /**
     * registerEventConsumer--sets the individual Event Consumer.
     * Only one consumer is kept; a later registration replaces the
     * earlier one.
     */
    public void registerEventConsumer(IEventConsumer aEventConsumer) 
       throws RegistrationException 
    {
        if (Invocations) {
            enter(this);
        }

        // Not synchronized; the event thread reads theEventBus on every send, so a change takes
        // effect on the next event.
        theEventBus = aEventConsumer;

        if (Invocations) {
            exit(this);
        }
    }

    /**
     * unRegisterEventConsumer--set the individual Event Consumer,
     * setting it to null--this prevents any Events from being
     * produced from this Object.
     */
    public void unRegisterEventConsumer(IEventConsumer aEventConsumer) 
       throws RegistrationException 
    {
        if (Invocations) {
            enter(this);
        }

        theEventBus = null;

        if (Invocations) {
            exit(this);
        }
    }

    /**
     * dataChangeNotify--passes the changed data to every inserted
     * state data object and throws each event they return.
     */
    public void dataChangeNotify(ObjectId anObjectId, Object aData) {
        if (Invocations) {
            enter(this);
        }

        // Iterates the live Vector; an insert or reset from another thread during this loop can
        // cause ConcurrentModificationException.
        Enumeration list = theDataObjectList.elements();
        while (list.hasMoreElements()) {
            IStateDataObject dataObject = 
                (IStateDataObject) (list.nextElement());
            Vector events = dataObject.
                dataChangeNotify(anObjectId, aData);
            if (events != null && !events.isEmpty()) {
                Enumeration enum2 = events.elements();
                while (enum2.hasMoreElements()) {
                    throwEvent((Event) (enum2.nextElement()));
                }
            }
        }

        if (Invocations) {
            exit(this);
        }
    }

    /** throwEvent- queues an event for the event bus, preceded by the
     * MonitoringStarted event the first time.
     *@param anEvent
     */
    public void throwEvent(Event anEvent) {
        if (Invocations) {
            enter(this);
        }
        // The check-and-set is not atomic, so two threads calling at once could each queue
        // MonitoringStarted.
        if (!theStartedFlag) {
            theStartedFlag = true;
            addEvent(theStartedEvent);
        }
        if (null != anEvent) {
            addEvent(anEvent);
        }

        if (Invocations) {
            exit(this);
        }
    }

    /**
    * insert--adds a state data object; the kept objects are asked
    * for events in dataChangeNotify().
    */
    public synchronized void insert(IStateDataObject anObject) {
        if (Invocations) {
            enter(this);
        }
    
        theDataObjectList.addElement(anObject);

        if (Invocations) {
            exit(this);
        }
    }

    /**
     * reset--dumps all of the objects connected through insert()
     * method.
     */
    public synchronized void reset() {
        if (Invocations) {
            enter(this);
        }

        theDataObjectList.removeAllElements();

        if (Invocations) {
            exit(this);
        }
    }

    private void addEvent(final Event anEvent) {
        if (Invocations) {
            enter(this);
        }

        // Events thrown after stop() are dropped, so nothing is queued once exit has been
        // requested.
        if( (anEvent != null) && (!theExitFlag)) {
            synchronized(this) {
                theEventList.add(anEvent);
                // Wakes the event thread waiting in run(); both sides use this object's monitor.
                this.notify();
            }
        }

        if (Invocations) {
            exit(this);
        }
    }
    
    /**
     * run--the function that runs on the Thread started by start().
     * Takes the queued Events in order and sends them to the Event
     * Bus until asked to exit.
     */
    public void run() {
        if (Invocations) {
            enter(this);
        }
        
        while (!theExitFlag) {
            // check that theEventList is not null
            // wait until list is filled, unless when asked to exit
            synchronized(this) {
                if(theEventList != null) {
                    // The loop guards against spurious wakeups; an interrupt from stop() ends the
                    // wait and also ends the thread.
                    while (theEventList.isEmpty() && !theExitFlag) {
                        try {
                            this.wait(); 
                        } catch (InterruptedException e) {
                            theExitFlag = true;
                        }
                    }
                }
            }
            // Checked again after the wait, so remaining queued events are never sent once exit is
            // requested, and removeFirst is never called on an empty list.
            if(!theExitFlag) {
                final Event event;
                synchronized(this) {
                    //get the topmost event
                    event = (Event)theEventList.removeFirst();
                }
                // Sent outside the lock, so a slow consumer does not block producers calling
                // addEvent.
                if (theEventBus != null && event != null) {
                    theEventBus.update(event);
                    synchronized(this) {
                        theLastEvent = event;
                    }
                }
            }
        }
        if (Invocations) {
            exit(this);
        }
    }

    private Event undoLastEvent() {
        if (Invocations) {
            enter(this);
        }

        Event lastEvent = null;
        //If there is no last event, do nothing
        if (null != theLastEvent) {
            ObjectId oid = theLastEvent.getObjectId();
            //create an undo event for the same ObjectId
            lastEvent = new Event(oid, false, 
                                  EventFormatter.getEventFormatter());
        }
        if (Invocations) {
            exit(this);
        }
        return lastEvent;
    }
}
