/*
 * Acts as the power-source side of an event bus. Power-source consumers and producers register
 * here, and routeEvent delivers events to consumers by object id. Events coming up from producers
 * go through update to the EventAggregatorRuleManager together with their aggregator index.
 * Producers are told what to emit by getConsumedEvents, which asks the M11 side, while
 * getEventsConsumedByPSs reports the reverse direction. setM11Side and
 * setEventAggregatorRuleManager must be called before getConsumedEvents or update, because both
 * fields start null.
 */
package com.meldevo.m11.components.psaggregator;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.RegistrationException;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.arch.event.IEventConsumer;
import com.meldevo.m11.arch.event.IEventProducer;

import java.util.Enumeration;
import java.util.Vector;

public class PSSideEventBus implements IEventProducer {

	private Vector<IEventConsumer> thePSSideConsumers = new Vector<IEventConsumer>();
	private Vector<IEventProducer> thePSSideProducers = new Vector<IEventProducer>();

	private M11SideEventBus theM11Side = null;
	private EventAggregatorRuleManager theEventAggregatorRuleManager = null;

	public void registerEventConsumer(IEventConsumer lEventConsumer) throws RegistrationException {
		// Duplicates are not checked, so registering the same consumer twice makes routeEvent
		// deliver each matching event to it twice.
		thePSSideConsumers.add(lEventConsumer);

	}

	public void unRegisterEventConsumer(IEventConsumer lEventConsumer) throws RegistrationException {
		// Vector.remove drops only the first equal entry; a consumer that was never registered
		// raises RegistrationException.
		if (!thePSSideConsumers.remove(lEventConsumer)) {
			throw new RegistrationException();
		}

	}

	public void registerEventProducer(IEventProducer lEventProducer) throws RegistrationException {
		thePSSideProducers.add(lEventProducer);

	}

	public void unRegisterEventProducer(IEventProducer lEventProducer) throws RegistrationException {
		if (!thePSSideProducers.remove(lEventProducer)) {
			throw new RegistrationException();
		}

	}

	public Enumeration<ObjectId> getConsumedEvents() {
		return theM11Side.getEventsConsumedByM11();
	}

	public void update(Event lEvent, int aggregatorIdx) {
		theEventAggregatorRuleManager.aggregateEvent(lEvent, aggregatorIdx);
	}

	/**
	 * Merges the ids of every registered consumer into one list in first-seen order, so an id
	 * wanted by two consumers appears once.
	 */
	Enumeration<ObjectId> getEventsConsumedByPSs() {
		Vector<ObjectId> lConsumedEvents = new Vector<ObjectId>();
		Enumeration<IEventConsumer> lConsumerEnum = thePSSideConsumers.elements();
		while (lConsumerEnum.hasMoreElements()) {
			Enumeration<ObjectId> lConsumedEventsEnum = lConsumerEnum.nextElement().getConsumedEvents();
			while (lConsumedEventsEnum.hasMoreElements()) {
				ObjectId lTempId = lConsumedEventsEnum.nextElement();
				if (!lConsumedEvents.contains(lTempId)) {
					lConsumedEvents.add(lTempId);
				}
			}
		}
		return lConsumedEvents.elements();
	}

	void routeEvent(Event lEvent) {
		Enumeration<IEventConsumer> lEventConsumerEnum = thePSSideConsumers.elements();

		while (lEventConsumerEnum.hasMoreElements()) {
			IEventConsumer lEventConsumer = lEventConsumerEnum.nextElement();

			Enumeration<ObjectId> lConsumedEventsEnum = lEventConsumer.getConsumedEvents();

			while (lConsumedEventsEnum.hasMoreElements()) {
				ObjectId lConsumedEventId = lConsumedEventsEnum.nextElement();
				// Matches when the consumer's id equals the event id or is a prefix of it. The
				// break stops at the first match, so each consumer gets at most one update per
				// event even if several of its ids match.
				if ((lConsumedEventId.isPrefixOf(lEvent.getObjectId())) || lConsumedEventId.equals(lEvent.getObjectId())) {
					lEventConsumer.update(lEvent);
					break;
				}
			}
		}
	}

	void setM11Side(M11SideEventBus lM11Side) {
		theM11Side = lM11Side;
	}

	void setEventAggregatorRuleManager(EventAggregatorRuleManager lEventAggregatorRuleManager) {
		theEventAggregatorRuleManager = lEventAggregatorRuleManager;
	}

}
