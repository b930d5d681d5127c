/*
 * Defines how consumers are registered with a source of events; EventBus and EventProducerAdapter
 * both implement it.
 */
package com.meldevo.m11.arch.event;

import com.meldevo.m11.arch.RegistrationException;

public interface IEventProducer {

    public void registerEventConsumer(IEventConsumer aConsumer)
                        throws RegistrationException;

    public void unRegisterEventConsumer(IEventConsumer aConsumer)
                        throws RegistrationException;
}
