/*
 * Dispatches incoming events to registered handlers by object id. update takes each Event, pulls
 * out its ObjectId and runs the first handler whose trigger id equals it. getConsumedEvents
 * reports the trigger ids of the non-null handlers, so a producer can see which ids this consumer
 * reacts to. Event producers are only kept in a list by the register and unregister calls.
 */
package com.meldevo.m11.components.StdPowerSource;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.arch.event.IEventConsumer;
import com.meldevo.m11.arch.event.IEventProducer;
import com.meldevo.m11.debug.DEBUG;

import java.util.Enumeration;
import java.util.Vector;

public class ExternalEventHandler implements IEventConsumer
{
    /**
     * Filled by registerEventProducer, which skips nulls; unregistering removes only the first
     * equal entry.
     */
    private Vector theEventProducers;
    /**
     * Kept in registration order, which decides which handler wins when two share a trigger id.
     */
    private Vector theEventHandlers;
    /**
     * Constructor
     */
    public ExternalEventHandler()
    {
        theEventProducers = new Vector();
        theEventHandlers = new Vector();
    }
    /**
     *
     * @param anEventHandler com.meldevo.m11.components.StdPowerSource.IEventHandler
     */
    public void addEventHandler(IEventHandler anEventHandler)
    {
        theEventHandlers.addElement(anEventHandler);
    }
    /**
     *
     * @param oid com.meldevo.m11.arch.ObjectId
     */
    private void executeEventHandler(ObjectId oid)
    {
        if (theEventHandlers == null)
        {
            return;
        }
        Enumeration e       = theEventHandlers.elements();
        boolean     handled = false;
        // The loop stops after the first match, so with two handlers on the same id only the
        // earlier-added one runs, and an id with no handler does nothing.
        while (e.hasMoreElements() && !handled)
        {
            IEventHandler elem = (IEventHandler )e.nextElement();
            if (elem != null)
            {
                if (elem.getTriggerObjectId().equals(oid))
                {
                    elem.execute();
                    handled = true;
                }
            }
        }
    }
    /**
     * Method registerEventProducer
     * @param anEventProducer the IEventProducer to register
     */
    public void registerEventProducer(IEventProducer anEventProducer)
    {
        if (anEventProducer != null)
        {
            theEventProducers.addElement(anEventProducer);
        }
    }
    /**
     * Method unRegisterEventProducer
     * @param anEventProducer the IEventProducer to unregister
     */
    public void unRegisterEventProducer(IEventProducer anEventProducer)
    {
        if (anEventProducer != null)
        {
            theEventProducers.removeElement(anEventProducer);
        }
    }
    /**
     * Method getConsumedEvents
     * @return Enumeration of event Types
     */
    public Enumeration getConsumedEvents()
    {
        Vector supportedEvents = new Vector();
        if (theEventHandlers != null)
        {
            Enumeration eventHandlers = theEventHandlers.elements();
            while (eventHandlers.hasMoreElements())
            {
                IEventHandler currentElem = (IEventHandler )eventHandlers.nextElement();
                if (currentElem != null)
                {
                    // An id is listed once per handler, so it appears more than once if several
                    // handlers share it.
                    supportedEvents.addElement(currentElem.getTriggerObjectId());
                }
            }
        }
        Enumeration retValue = supportedEvents.elements();
        return retValue;
    }
    /**
     * Method update
     * @param supplierEvent the Event to be handled
     */
    public void update(Event supplierEvent)
    {
        DEBUG.Trace("StdPowerSource Received Event: " + supplierEvent);
        // A null event, or an event without an object id, is traced above and then dropped.
        if (supplierEvent != null)
        {
            ObjectId oid = supplierEvent.getObjectId();
            if (oid != null)
            {
                executeEventHandler(oid);
            }
        }
    }
}
