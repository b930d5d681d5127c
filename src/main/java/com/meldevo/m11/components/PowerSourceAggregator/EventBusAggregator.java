/*
 * Links the framework-facing M11 side of an event bus to the power-source side, with an
 * EventAggregatorRuleManager in between. The constructor wires M11Side, PSSide and the rule
 * manager to each other, and the rule manager also gets the M11 side. An event arriving on the M11
 * side goes through PSSide.routeEvent to each power-source consumer whose consumed ids match it.
 * Events from power sources enter through PSEventConsumerAdapter objects, which tag each event
 * with the adapter's index and hand it to the rule manager. Each side reports the ids consumed by
 * the other side's consumers as its own consumed events. start passes the count of adapters made
 * so far, so getPSSideEventConsumer should be called for every source before start.
 */
package com.meldevo.m11.components.PowerSourceAggregator;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.RegistrationException;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.arch.event.IEventConsumer;
import com.meldevo.m11.arch.event.IEventProducer;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

public class EventBusAggregator {

	/**
	 * Kept per instance of this class. Each PSEventConsumerAdapter takes the current value
	 * as its index and bumps it, so after n adapters it holds n.
	 */
	int theStaticPSIndex = 0;

	private M11Side theM11Side = null;
	private PSSide thePSSide = null;
	private EventAggregatorRuleManager theEventAggregatorRuleManager = null;

	public EventBusAggregator(String installType) {
		theM11Side = new M11Side();
		thePSSide = new PSSide();
		theEventAggregatorRuleManager = new EventAggregatorRuleManager(
				installType);
		// These four links must be set before any event or consumed-id query arrives, because the
		// inner classes use these references without null checks.
		theM11Side.setPSSide(thePSSide);
		thePSSide.setM11Side(theM11Side);
		thePSSide.setEventAggregatorRuleManager(theEventAggregatorRuleManager);
		theEventAggregatorRuleManager.setM11Side(theM11Side);
	}

	public IEventProducer getM11SideEventProducer() {
		return theM11Side;
	}

	public IEventConsumer getM11SideEventConsumer() {
		// The same M11Side object serves as both producer and consumer, so registrations through
		// either view land in the same lists.
		return theM11Side;
	}

	public IEventProducer getPSSideEventProducer() {
		return thePSSide;
	}

	public IEventConsumer getPSSideEventConsumer() {
		// Each call builds a new adapter that takes the next index, so three calls give indexes 0,
		// 1 and 2 and leave the counter at 3.
		return new PSEventConsumerAdapter(thePSSide);
	}
	
	public void start() {
		theEventAggregatorRuleManager.initializeState(theStaticPSIndex);
	}
	
	public void setDataBusAggregator(DataBusAggregator theDataBusAggregator) {
		theEventAggregatorRuleManager.setDataBusAggregator(theDataBusAggregator);
	}

	class M11Side implements IEventProducer, IEventConsumer {

		private PSSide thePSSide = null;

		private Vector theM11SideConsumers = new Vector();

		private Vector theM11SideProducers = new Vector();

		public void registerEventConsumer(IEventConsumer consumer)
				throws RegistrationException {
			// Duplicates are not checked: a consumer registered twice gets each event twice from
			// sendEventToM11, and one unregister removes only one copy.
			theM11SideConsumers.add(consumer);
		}

		public void unRegisterEventConsumer(IEventConsumer consumer)
				throws RegistrationException {
			// Vector.remove returns false when the object is not in the list, so unregistering an
			// unknown consumer throws RegistrationException.
			if(!theM11SideConsumers.remove(consumer)){
				throw new RegistrationException();
			}
		}

		public void registerEventProducer(IEventProducer producer)
				throws RegistrationException {
			theM11SideProducers.add(producer);
		}

		public void unRegisterEventProducer(IEventProducer producer)
				throws RegistrationException {
			if(!theM11SideProducers.remove(producer)){
				throw new RegistrationException();
			}
		}

		public Enumeration getConsumedEvents() {
			// The M11 side consumes exactly what the power-source consumers want, which is the set
			// that routeEvent can deliver.
			return thePSSide.getEventsConsumedByPSs();
		}

		public void update(Event theEvent) {
			thePSSide.routeEvent(theEvent);
		}

		/**
		 * Collects the distinct event ids consumed by the M11 side consumers.
		 */
		Enumeration getEventsConsumedByM11() {

			Vector result = new Vector();

			Iterator consumers = theM11SideConsumers.iterator();

			while (consumers.hasNext()) {

				IEventConsumer currentConsumer = (IEventConsumer) consumers
						.next();

				Enumeration consumeOids = currentConsumer.getConsumedEvents();

				while (consumeOids.hasMoreElements()) {
					ObjectId oid = (ObjectId) consumeOids.nextElement();
					// contains compares with equals in a linear scan, so ids listed by several
					// consumers appear once, in first-seen order.
					if (!result.contains(oid)) {
						result.add(oid);
					}
				}

			}
			return result.elements();
		}

		void setPSSide(PSSide thePSSide) {
			this.thePSSide = thePSSide;
		}
		
		void sendEventToM11(Event theEvent) {
			// Delivers to every M11 consumer in registration order, without checking the event id
			// against what each consumer declared.
			Iterator anIterator = theM11SideConsumers.iterator();
			while(anIterator.hasNext()){
				((IEventConsumer)anIterator.next()).update(theEvent);
			}
			
		}

	}

	/**
	 * PSSide does not implement IEventConsumer; events from power sources reach it only through
	 * update(Event, int) on the adapters.
	 */
	class PSSide implements IEventProducer {

		private Vector thePSSideConsumers = new Vector();

		private Vector thePSSideProducers = new Vector();

		private M11Side theM11Side = null;

		private EventAggregatorRuleManager theEventAggregatorRuleManager = null;

		public void registerEventConsumer(IEventConsumer consumer)
				throws RegistrationException {
			thePSSideConsumers.add(consumer);
		}

		public void unRegisterEventConsumer(IEventConsumer consumer)
				throws RegistrationException {
			if(!thePSSideConsumers.remove(consumer)){
				throw new RegistrationException();
			}
		}

		public void registerEventProducer(IEventProducer producer)
				throws RegistrationException {
			thePSSideProducers.add(producer);
		}

		public void unRegisterEventProducer(IEventProducer producer)
				throws RegistrationException {
			if(!thePSSideProducers.remove(producer)){
				throw new RegistrationException();
			}
		}

		public Enumeration getConsumedEvents() {
			return theM11Side.getEventsConsumedByM11();
		}

		/**
		 * Collects the distinct event ids consumed by the power source side consumers.
		 */
		Enumeration getEventsConsumedByPSs() {

			Vector result = new Vector();

			Iterator consumers = thePSSideConsumers.iterator();

			while (consumers.hasNext()) {

				IEventConsumer currentConsumer = (IEventConsumer) consumers
						.next();

				Enumeration consumeOids = currentConsumer.getConsumedEvents();

				while (consumeOids.hasMoreElements()) {
					ObjectId oid = (ObjectId) consumeOids.nextElement();
					if (!result.contains(oid)) {
						result.add(oid);
					}
				}

			}
			return result.elements();
		}

		/**
		 * A consumed id matches when it equals the event's id or is a prefix of it, so a consumer
		 * that lists a parent id receives events for all ids beneath it.
		 */
		void routeEvent(Event theEvent) {
			Iterator consumers = thePSSideConsumers.iterator();

			while (consumers.hasNext()) {

				IEventConsumer currentConsumer = (IEventConsumer) consumers
						.next();

				Enumeration consumeOids = currentConsumer.getConsumedEvents();

				while (consumeOids.hasMoreElements()) {
					ObjectId oid = (ObjectId) consumeOids.nextElement();
					if (oid.isPrefixOf(theEvent.getObjectId())|| oid.equals(theEvent.getObjectId()) ) {
						currentConsumer.update(theEvent);
						// The break makes sure a consumer that lists several matching ids still
						// gets the event only once.
						break;
					}
				}
			}
		}

		public void update(Event theEvent, int thePSIndex) {
			theEventAggregatorRuleManager.aggregateEvent(theEvent, thePSIndex);
		}

		void setM11Side(M11Side theM11Side) {
			this.theM11Side = theM11Side;
		}

		void setEventAggregatorRuleManager(
				EventAggregatorRuleManager theEventAggregatorRuleManager) {
			this.theEventAggregatorRuleManager = theEventAggregatorRuleManager;
		}

	}

	class PSEventConsumerAdapter implements IEventConsumer {

		/**
		 * The field initializer runs when the adapter is created and reads the enclosing
		 * aggregator's counter, so the first adapter gets 0.
		 */
		private int thePSCount = theStaticPSIndex++;

		private PSSide thePSSide;

		public PSEventConsumerAdapter(PSSide thePSSide) {
			this.thePSSide = thePSSide;
		}

		public void update(Event theEvent) {
			thePSSide.update(theEvent, thePSCount);
		}

		public void registerEventProducer(IEventProducer producer)
				throws RegistrationException {
			// Producers from every adapter go into the single shared PSSide list rather than a
			// list per adapter.
			thePSSide.registerEventProducer(producer);

		}

		public void unRegisterEventProducer(IEventProducer producer)
				throws RegistrationException {
			thePSSide.unRegisterEventProducer(producer);

		}

		public Enumeration getConsumedEvents() {
			// Every adapter reports the same list, the ids the M11 consumers want, so each power
			// source is offered the same events.
			return thePSSide.getConsumedEvents();
		}
	}
}
