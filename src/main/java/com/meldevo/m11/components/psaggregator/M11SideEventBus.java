package com.meldevo.m11.components.psaggregator;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.RegistrationException;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.arch.event.IEventConsumer;
import com.meldevo.m11.arch.event.IEventProducer;
import com.meldevo.m11.components.psaggregator.rules.advanced.AdvancedGroupEvent;
import com.meldevo.m11.ds.events.flexevents.ShutdownEvents;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Event bus side facing the M11 Framework: it takes events from M11 and routes them to the PS
 * side, and hands aggregated events back to the M11 consumers.
 */
public class M11SideEventBus implements IEventProducer, IEventConsumer 
{
    // Members
    private static final Logger logger = LogManager.getLogger(M11SideEventBus.class);

    private PSSideEventBus thePSSide = null;
    /**
     * Vector is synchronized per call, but the iteration in sendEventToM11 can still fail if
     * consumers change while it runs.
     */
    private Vector<IEventConsumer> theM11SideConsumers = new Vector<IEventConsumer>();
    private Vector<IEventProducer> theM11SideProducers = new Vector<IEventProducer>();
    private EventAggregatorRuleManager theRuleManager;
    // Construction
    public M11SideEventBus(EventAggregatorRuleManager theRuleManager) 
    {
        this.theRuleManager = theRuleManager;
    }

    /*
     * Internal API 
     * Implement the IEventProducer to allow the M11 Framework to subscribe to events
     */
    public void registerEventConsumer(IEventConsumer theEventConsumer) throws RegistrationException 
    {
        // Adding the same consumer twice makes it receive every event twice.
        theM11SideConsumers.add(theEventConsumer);
    }

    public void unRegisterEventConsumer(IEventConsumer theEventConsumer) throws RegistrationException 
    {
        // Remove takes out only the first match; a consumer that is not registered raises
        // RegistrationException.
        if(theM11SideConsumers.remove(theEventConsumer) == false) 
        {
            throw new RegistrationException();
        }
    }
    
    public void registerEventProducer(IEventProducer theEventProducer) throws RegistrationException
    {
        theM11SideProducers.add (theEventProducer);
    }
    
    public void unRegisterEventProducer(IEventProducer theEventProducer) throws RegistrationException
    {
        if (theM11SideProducers.remove (theEventProducer) == false)
        {
            throw new RegistrationException ();
        }
    }
    
    /*
     * Internal API 
     * Implement the IEventConsumer to allow the M11 Framework publish events to the Agregator
     */
    public Enumeration<ObjectId> getConsumedEvents() 
    {
        // Delegate 
        return (thePSSide.getEventsConsumedByPSs());
    }

    /**
     * Before routing, this looks for PCNS-started turn-off so that later power-off events can be
     * told apart from outside shutdowns.
     */
    public void update(Event theEvent) 
    {
        // Track whether the turn-off was initiated by PCNS itself
        if(ShutdownEvents.TurnOffUpsStarting.getObjectId().equals(theEvent.getObjectId()) ||
            ShutdownEvents.ShutdownOnBattery.getObjectId().equals(theEvent.getObjectId()))
        {
            // A group event changes the flag only when its group matches this aggregator's index,
            // so events for other aggregators leave it unchanged.
            if(theEvent instanceof AdvancedGroupEvent)
            {
                AdvancedGroupEvent theAdvancedEvent = (AdvancedGroupEvent) theEvent;
                if(theRuleManager.theAggregatorState.getAggregatorIdx() == theAdvancedEvent.getGroup())
                {
                    theRuleManager.theAggregatorState.setOffInitiatedbyPCNS(theEvent.isActive());
                }
            }
            else if(ShutdownEvents.TurnOffUpsStarting.getObjectId().equals(theEvent.getObjectId()))
            {
                theRuleManager.theAggregatorState.setOffInitiatedbyPCNS(theEvent.isActive());
            }
        }
        // Look for the correct consumers and send the event
        thePSSide.routeEvent(theEvent);
    }

    /*
     * Return the list of events that are consumed by the M11 Framework 
     */
    Enumeration<ObjectId> getEventsConsumedByM11() 
    {
        // Builds the union of the oids wanted by all M11 consumers with duplicates removed;
        // contains is a linear scan, so the cost grows with the square of the list size.
        Vector<ObjectId> theConsumedEvents = new Vector<ObjectId>();
        Iterator<IEventConsumer> theIterator = theM11SideConsumers.iterator();
        while(theIterator.hasNext()) {
            IEventConsumer theConsumer = theIterator.next();
            Enumeration<ObjectId> theConsumedOids = theConsumer.getConsumedEvents();
            while(theConsumedOids.hasMoreElements()) {
                ObjectId theOid = theConsumedOids.nextElement();
                if(theConsumedEvents.contains(theOid) == false) {
                    theConsumedEvents.add(theOid);
                }// Do nothing if oid is already in the list
            }// End of While over the list of events consumed by a single M11 consumer 
        }// End of While over the list of registered consumers on the M11 side 
    
        return (theConsumedEvents.elements());
    }// End of Method

    void setPSSide(PSSideEventBus thePSSide) 
    {
        this.thePSSide = thePSSide;
    }
    
    /**
     * Delivers to every registered consumer in the order they were registered; an exception from
     * one consumer stops delivery to the rest.
     */
    void sendEventToM11 (Event theEvent)
    {
        logger.trace("sendEventToM11");
        Iterator<IEventConsumer> theIterator = theM11SideConsumers.iterator();
        while(theIterator.hasNext()) 
        {
            IEventConsumer theConsumer = theIterator.next();
            logger.trace("Update:"+theEvent.toString() + " on " + theConsumer.getClass().getSimpleName());
            theConsumer.update (theEvent);
        }   
    }
}
