/*
 * Receives framework events from a producer, buffers them, and redelivers them to registered agent
 * communication listeners from a worker thread. update appends each event to a Vector and
 * schedules this object on a worker started in the constructor. run drains that Vector in arrival
 * order and calls notifyEvent on every listener registered for the event's object id. Listeners
 * register per object id through addEventListener. The only consumed event id reported to
 * producers is the events Group oid.
 */
package com.meldevo.m11.components.AgentCommunication;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.RegistrationException;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.arch.event.IEventConsumer;
import com.meldevo.m11.arch.event.IEventProducer;
import com.meldevo.m11.components.AgentCommunication.Interfaces.IACMEventDispatcher;
import com.meldevo.m11.components.AgentCommunication.Interfaces.IACMEventListener;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.util.thread.SingleThreadedComponentWorker;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class ACMEventConsumer implements IEventConsumer, IACMEventDispatcher, Runnable
{
    private IEventProducer theEventProducer;
    /**
     * Maps each event ObjectId to a Vector of listeners; addEventListener compares by identity
     * before adding, so a listener appears at most once per id.
     */
    private Hashtable theEventListeners;
    /**
     * Events waiting for delivery, appended by update and taken from the front by run.
     */
    private Vector theReceivedEvents;
    private SingleThreadedComponentWorker theSTCW;
    private Thread theSTCWThread;

    ACMEventConsumer()
    {
        if( M11Debug.Invocations )
            M11Debug.enter( this );
        
        theEventListeners = new Hashtable();
        theReceivedEvents = new Vector();

        theSTCW = new SingleThreadedComponentWorker();
        // The worker runs on its own thread, named after this class and started here, so update
        // can schedule work as soon as the consumer exists.
        theSTCWThread = new Thread( theSTCW, getClass().toString() );
        theSTCWThread.start();

        if( M11Debug.Invocations )
            M11Debug.exit( this );
    }

    /* IEventConsumer methods */

    public Enumeration getConsumedEvents()
    {
        if( M11Debug.Invocations )
            M11Debug.enter( this );

        Vector theEvents = new Vector();
        theEvents.add( com.meldevo.m11.ds.events.Group.kOid );

        if( M11Debug.Invocations )
            M11Debug.exit( this );

        return theEvents.elements();
    }

    public void registerEventProducer( IEventProducer theProducer ) throws RegistrationException
    {
        if( M11Debug.Invocations )
            M11Debug.enter( this );
        
        // The producer is remembered so unRegisterEventProducer can detach from it later, and the
        // consumer registers itself with that producer in the same call.
        theEventProducer = theProducer;
        theEventProducer.registerEventConsumer( this );
        
        if( M11Debug.Invocations )
            M11Debug.exit( this );
    }

    public void unRegisterEventProducer( IEventProducer theProducer ) throws RegistrationException
    {
        if( M11Debug.Invocations )
            M11Debug.enter( this );
        
        // Unregisters from the remembered producer rather than the argument, and throws if no
        // producer was ever registered.
        if( theEventProducer != null )
            theEventProducer.unRegisterEventConsumer( this );
        else
            throw new RegistrationException( "Event Producer not found" );
        
        if( M11Debug.Invocations )
            M11Debug.exit( this );
}

    public void update( Event theEvent )
    {
        if( M11Debug.Invocations )
            M11Debug.enter( this );

        // The event is stored before this object is scheduled, so the run pass triggered here
        // finds it; events added by several updates before run starts are all drained in one pass.
        theReceivedEvents.add( theEvent );
        theSTCW.add( this );

        if( M11Debug.Invocations )
            M11Debug.exit( this );
    }

    /* IACMEventDispatcher methods */

    public void addEventListener( IACMEventListener theListener, Vector theEvents )
    {
        if( M11Debug.Invocations )
            M11Debug.enter( this );

        Enumeration theIterator = theEvents.elements();
        while( theIterator.hasMoreElements() )
        {
            ObjectId theOid = (ObjectId) theIterator.nextElement();
            
            // The first listener for an id creates its list. Later calls add the listener only if
            // that same object is not already present, so repeated registration leaves one entry.
            if( !theEventListeners.containsKey( theOid ))
            {
                Vector theListenersForEvent = new Vector();
                theListenersForEvent.add( theListener );

                theEventListeners.put( theOid, theListenersForEvent );
            }
            else
            {
                Vector theListenersForEvent = ( Vector ) theEventListeners.get( theOid );

                Enumeration listeners = theListenersForEvent.elements();
                boolean found = false;
                while( listeners.hasMoreElements() )
                {
                    if( theListener == listeners.nextElement() )
                        found = true;
                }

                if( found == false )
                    theListenersForEvent.add( theListener );

                theEventListeners.put( theOid, theListenersForEvent );
            }
        }
        
        if( M11Debug.Invocations )
            M11Debug.exit( this );
    }

    /* Runnable Methods */
    
    public void run()
    {
        if( M11Debug.Invocations )
            M11Debug.enter( this );

        // The loop rechecks emptiness after each event, so events appended while a pass is running
        // are delivered in the same pass.
        while( theReceivedEvents.isEmpty() == false )
        {
            try
            {
                // Taking from the front keeps delivery in the order update received the events.
                Event theEvent = (Event) theReceivedEvents.firstElement();
                theReceivedEvents.removeElementAt( 0 );

                if( theEventListeners.containsKey( theEvent.getObjectId() ))
                {
                    Enumeration theListeners = 
                        ((Vector) theEventListeners.get( theEvent.getObjectId() )).elements();
                    while( theListeners.hasMoreElements() )
                    {
                        // Exceptions are caught per listener, so one failing listener does not
                        // stop delivery to the other listeners or to later events.
                        try
                        {
                            ((IACMEventListener) theListeners.nextElement()).notifyEvent( theEvent );
                        }
                        catch( Exception theListenerException )
                        {
                            theListenerException.printStackTrace();
                        }
                    }
                }
            }
            catch( Exception theException )
            {
                theException.printStackTrace();
            }
        }

        if( M11Debug.Invocations )
            M11Debug.exit( this );
    }
}
