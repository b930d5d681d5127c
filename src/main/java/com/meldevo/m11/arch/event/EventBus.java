/*
 * Routes events from producers to consumers and is itself both a consumer and a producer. A
 * consumer is registered under every ObjectId its getConsumedEvents reports. theEventConsumers
 * keeps one Vector of consumers per id, and theConsumedEvents records each registered id. update
 * asks the tree for all matches of the event's id and passes the event to every consumer in each
 * matching Vector. As a consumer, the bus reports a single id built from Group.kOid, so it can be
 * registered with another producer.
 */
package com.meldevo.m11.arch.event;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.ObjectIdTree;
import com.meldevo.m11.arch.RegistrationException;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.debug.util.StackTraceDebugModel;
import com.meldevo.m11.ds.events.Group;

import java.util.Enumeration;
import java.util.Vector;

public class EventBus implements  IEventConsumer, IEventProducer {

	static public final String kEventBusDebugGroup = "EventBus";
    private ObjectIdTree theEventConsumers;
    /**
     * Gets one entry per id per registration. Registering the same consumer twice adds its ids
     * twice here, although the consumer appears only once in the tree.
     */
    private Vector theConsumedEvents;
    /**
     * Only added to and removed from; no code in this class reads it.
     */
    private Vector theEventProducers;

    public EventBus() {
        theEventConsumers = new ObjectIdTree();
        theConsumedEvents = new Vector();
        theEventProducers = new Vector();
    }

    /**
     * The equals scan keeps a consumer from being listed twice under one id. An unknown id gets a
     * new single-slot Vector as its node.
     */
    private void addEventConsumer(ObjectId anEvent, IEventConsumer aConsumer) {
        Object anObject = theEventConsumers.findNode(anEvent);
        if(anObject != null) {
            Vector existingConsumers = (Vector)anObject;
            Enumeration anEnumeration = existingConsumers.elements();
            boolean foundIt = false;
            while(anEnumeration.hasMoreElements())  {
                IEventConsumer anEventConsumer =
                    (IEventConsumer)anEnumeration.nextElement();
                if(anEventConsumer.equals(aConsumer)) {
                    foundIt = true;
                }
            }
            if(!foundIt) {
                existingConsumers.addElement(aConsumer);
            }
        }else {
            Vector observers = new Vector(1);
            observers.addElement(aConsumer);
            theEventConsumers.addNode(anEvent, observers);
        }
    }

    public Enumeration getConsumedEvents() {

        Vector consumedEvents = new Vector(1);
        // A new ObjectId is built on each call, so each caller gets its own instance.
        ObjectId allEvents = new ObjectId(Group.kOid);
        consumedEvents.addElement(allEvents);
        return consumedEvents.elements();
    }

    public void registerEventConsumer(IEventConsumer aConsumer) {

        if(aConsumer == null) {
            return;
        }
        // The ids are read at registration. unRegisterEventConsumer reads them again, so a
        // consumer must report the same ids then, or removal can fail.
        Enumeration consumedEvents = aConsumer.getConsumedEvents();
        while(consumedEvents.hasMoreElements()) {
            ObjectId anObjectId = (ObjectId)consumedEvents.nextElement();
            addEventConsumer(anObjectId, aConsumer);
            theConsumedEvents.addElement(anObjectId);
        }
    }

    public void registerEventProducer(IEventProducer aProducer) {

        if(aProducer == null) {
            return;
        }
        theEventProducers.addElement(aProducer);
    }

    private void removeEventConsumer(ObjectId anEvent,
                                     IEventConsumer aConsumer)
        throws RegistrationException {

        Object anObject = theEventConsumers.findNode(anEvent);
        if(anObject == null)  {
            // Thrown when the id has no node, e.g. for a consumer that was never registered. Ids
            // handled before the throw in unRegisterEventConsumer stay removed.
            throw new RegistrationException(2);
        }else {
            Vector observers = (Vector)anObject;
            while(observers.removeElement(aConsumer));
            // An emptied Vector is dropped, so findAllMatches does not return empty consumer lists
            // and a later registration starts a new node.
            if(observers.size() == 0) {
                theEventConsumers.deleteNode(anEvent);
            }
        }
    }

    public void unRegisterEventConsumer(IEventConsumer aConsumer) throws RegistrationException  {


        if(aConsumer == null) {
            return;
        }
        Enumeration consumedEvents = aConsumer.getConsumedEvents();
        while(consumedEvents.hasMoreElements()) {
            ObjectId anObjectId = (ObjectId)consumedEvents.nextElement();
            removeEventConsumer(anObjectId, aConsumer);
            // Vector.removeElement removes only the first matching id, which pairs with the one
            // entry added per id in registerEventConsumer.
            theConsumedEvents.removeElement(anObjectId);
        }
    }

    public void unRegisterEventProducer(IEventProducer aProducer)  {

        if(aProducer == null) {
            return;
        }
        theEventProducers.removeElement(aProducer);
    }
    /**
     **! updates all consumers
     */
    public void update(Event anEvent) {

        // Each element of the enumeration is a consumer Vector stored at a matching node, so one
        // event can reach several lists.
        Enumeration anEnumeration =
            theEventConsumers.findAllMatches(anEvent.getObjectId());

        while(anEnumeration.hasMoreElements()) {
            Vector consumers = (Vector)anEnumeration.nextElement();
            Enumeration obsEnum = consumers.elements();
            while(obsEnum.hasMoreElements()) {
                IEventConsumer o = (IEventConsumer)obsEnum.nextElement();
				// The exception is caught per consumer, so one failing consumer does not stop the
				// rest from receiving the event. It is logged only when M11Debug.Development is
				// set.
				try {
                	o.update(anEvent);
				} catch ( Exception e ) {
					// This model is built even when development logging is off.
					StackTraceDebugModel model = new StackTraceDebugModel( e );
					if(M11Debug.Development) {
						M11Debug.log(M11Debug.kSeverityDevelopment, 
									 kEventBusDebugGroup,
									 "update failed");
					  }
					if(M11Debug.Development) {
						M11Debug.log(M11Debug.kSeverityDevelopment, 
									 model,
									 "Update failed. " + e.toString());
					  }
				}
            }
        }
    }
}
