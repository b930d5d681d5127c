package com.meldevo.m11.arch.event;

import com.meldevo.m11.arch.RegistrationException;

import java.util.Enumeration;

/**
 * getConsumedEvents must yield ObjectId elements; callers cast each one.
 */
public interface IEventConsumer {

    public Enumeration getConsumedEvents();
    /**
     *!! consumer should not really know about producer ???
     */
    public void registerEventProducer(IEventProducer aProducer)
        throws RegistrationException;
    /**
     *!! consumer should not really know about producer ???
     */
    public void unRegisterEventProducer(IEventProducer aProducer)
        throws RegistrationException;

    /**
     * Called by the bus for each matching event; exceptions thrown here are caught there.
     */
    public void update(Event anEvent);
}
