/*
 * Provides a basic IEventProducer that stores each consumer in a protected ObjectIdTree under
 * every id the consumer reports. Unlike EventBus, the node value is the consumer itself rather
 * than a Vector of consumers. Unregistering reads the consumer's ids again, so the consumer must
 * report the same ids it did at registration.
 */
package com.meldevo.m11.arch.event;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.ObjectIdTree;
import com.meldevo.m11.arch.RegistrationException;

import java.util.Enumeration;

public class EventProducerAdapter implements IEventProducer {

    protected ObjectIdTree theEventConsumers;

    public EventProducerAdapter() {
        theEventConsumers = new ObjectIdTree();
    }

    public void registerEventConsumer(IEventConsumer aConsumer) {

        if(aConsumer == null) {
            return;
        }
        Enumeration consumedEvents = aConsumer.getConsumedEvents();
        while(consumedEvents.hasMoreElements()) {
            ObjectId anObjectId = (ObjectId)consumedEvents.nextElement();
            // The consumer object itself is the value stored for the id, not a list.
            theEventConsumers.addNode(anObjectId, aConsumer);
        }
    }

    public void unRegisterEventConsumer(IEventConsumer aConsumer)
        throws RegistrationException  {


        if(aConsumer == null) {
            return;
        }
        Enumeration consumedEvents = aConsumer.getConsumedEvents();
        while(consumedEvents.hasMoreElements()) {
            ObjectId anObjectId = (ObjectId)consumedEvents.nextElement();
            // Deletes the node for each id unless another consumer, registered later for the
            // same id, now holds it.
            Object theRegistered = theEventConsumers.findNode(anObjectId);
            // deleteNode is also called when no node was found for the id.
            if(theRegistered == null || theRegistered == aConsumer) {
                theEventConsumers.deleteNode(anObjectId);
            }
        }
    }
}
