/*
 * Holds at most one event consumer and passes each posted event straight to it on the caller's
 * thread.
 */
package com.meldevo.m11.components.webserver;

import com.meldevo.m11.arch.RegistrationException;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.arch.event.IEventConsumer;
import com.meldevo.m11.arch.event.IEventProducer;

public class WebServerEventProducer implements IEventProducer {

    private IEventConsumer theEventConsumer = null;


    /**
     * Forwards the event to the registered consumer.
     *
     * @param event the event to post
     * @see com.meldevo.m11.arch.event.IEventConsumer#update(com.meldevo.m11.arch.event.Event)
     */
    public void postEvent(Event event) {
        // A consumer must be registered first, since the field starts null.
        theEventConsumer.update(event);
    }

    @Override
    public void registerEventConsumer(IEventConsumer theConsumer)
        throws RegistrationException {
        this.theEventConsumer = theConsumer;
    }

    @Override
    public void unRegisterEventConsumer(IEventConsumer theConsumer)
        throws RegistrationException {
        // Clears the consumer whatever argument is passed.
        this.theEventConsumer = null;
    }


}
