/*
 * Provides a default IEventConsumer that reports no consumed events and ignores updates. It keeps
 * registered producers in a protected Vector for subclasses to use.
 */
package com.meldevo.m11.arch.event;

import java.util.Enumeration;
import java.util.Vector;

public class EventConsumerAdapter implements IEventConsumer {

    protected Vector theEventProducers;

    public EventConsumerAdapter() {
        theEventProducers = new Vector();
    }

    public Enumeration getConsumedEvents() {

        // Because the list is empty, registering a plain adapter with EventBus adds no tree
        // entries.
        Vector empty = new Vector(0,0);
        return empty.elements();
    }

    public void registerEventProducer(IEventProducer aProducer) {

        if(aProducer == null) {
            return;
        }
        theEventProducers.addElement(aProducer);
    }

    public void unRegisterEventProducer(IEventProducer aProducer) {

        if(aProducer == null) {
            return;
        }
        theEventProducers.removeElement(aProducer);
    }

    /**
     * Does nothing; a subclass must override this to react to events.
     */
    public void update(Event anEvent) {
    }
}
