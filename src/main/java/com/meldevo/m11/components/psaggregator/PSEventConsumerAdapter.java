package com.meldevo.m11.components.psaggregator;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.RegistrationException;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.arch.event.IEventConsumer;
import com.meldevo.m11.arch.event.IEventProducer;
import com.meldevo.m11.components.stdpowersource.PowerSourceComponent;

import java.util.Enumeration;

/**
 * Forwards events from one power source to the shared PS side bus, tagging each with that power
 * source's index.
 */
public class PSEventConsumerAdapter implements IEventConsumer
{
  private PowerSourceComponent thePS = null;
  private PSSideEventBus thePSSide = null;
  public PSEventConsumerAdapter(PSSideEventBus aEventBus, PowerSourceComponent aPS)
  {
    thePS = aPS;
    thePSSide = aEventBus;
  }

  /**
   * Notify the consumer of an event
   * $PARAM
   *	Event event - event that occurred
   */
  public void update(Event event)
  {
    thePSSide.update(event, thePS.getThePSIndex());
  }

  /**
   * Register with the eventbus 
   * $PARAM
   *	IEventProducer - eventbus
   * $THROWS
   *	RegistrationException could not register
   */
  public void registerEventProducer(IEventProducer eventBus) throws RegistrationException
  {
    thePSSide.registerEventProducer( eventBus);
  }
  /**
   * Unregister from event bus
   */
  public void unRegisterEventProducer(IEventProducer eventBus) throws RegistrationException
  {
    thePSSide.unRegisterEventProducer(eventBus);
  }
  /**
   * get the enumeration of consumed events
   * $RETURN
   *	Enumeration ObjectId's
   */
  public Enumeration<ObjectId> getConsumedEvents()
  {
    return thePSSide.getConsumedEvents();
  }
}
