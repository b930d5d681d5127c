package com.meldevo.m11.components.PSAggregator;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.RegistrationException;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.arch.event.IEventConsumer;
import com.meldevo.m11.arch.event.IEventProducer;

import java.util.Enumeration;
import java.util.Vector;

/**
 * The Event Bus Aggregator has two sides:
 * 		M11Side - events received from M11 components.
 * 		PSSide - events received from the suite of power source components.
 * The M11Side treats the M11 components as EventProducers and EventConsumers.
 * The PSSide treats the PS components as EventProducers and EventConsumers.
 * When the M11Side gets an event, it is routed to the PS side consumers whose
 * consumed event ids match it.  When the PSSide gets an event, it is passed to
 * the event aggregator rule manager together with the index of the PS it came from.
 */
public class EventBusAggregator {

	/**
	 * All incoming events from M11 components come to the M11Side first.
	 */
	class M11Side implements IEventProducer, IEventConsumer{


		/**
		 * The same consumer may be added more than once; it then receives each event once per
		 * registration.
		 */
		public void registerEventConsumer(IEventConsumer ec) throws RegistrationException{
			theM11SideConsumers.add(ec);
		}

		public void unRegisterEventConsumer(IEventConsumer ec) throws RegistrationException {
			// Vector.remove drops only the first matching entry, so a duplicate registration needs
			// one unregister per add.
			if(!theM11SideConsumers.remove(ec))
				throw new RegistrationException();
		}

		/**
		 * M11 component is a producer of events for M11 and so we are in
		 * essence a consumer of the M11 component.
		 */
		public void registerEventProducer(IEventProducer pr) throws RegistrationException{
			// Producers are only recorded here; nothing in this class reads them back.
			theM11SideProducers.add(pr);

		}

		public void unRegisterEventProducer(IEventProducer pr) throws RegistrationException{
			if(!theM11SideProducers.remove(pr))
				throw new RegistrationException();
		}

		public Enumeration getConsumedEvents(){
			// The M11 side advertises what the PS side wants, so M11 producers send only events
			// some PS consumer can use.
			return thePSSide.getEventsConsumedByPSs();
		}

		public void update(Event e) {
			// Fails with a NullPointerException if setPSSide was never called; the instance
			// initializer sets it.
			thePSSide.routeEvent(e);
		}

		/**
		 * Union of all M11 consumers' event ids, without duplicates and in first-seen order; empty
		 * when no consumer is registered.
		 */
		Enumeration getEventsConsumedByM11(){
			Vector v = new Vector();
			Enumeration currentComponentEvents;
			ObjectId tempOid;


			for(Object componentObject : theM11SideConsumers){
				IEventConsumer component = (IEventConsumer)componentObject;
				currentComponentEvents = component.getConsumedEvents();

				while(currentComponentEvents.hasMoreElements()){

					tempOid = (ObjectId)currentComponentEvents.nextElement();

					// Vector.contains uses equals, so ObjectId equality decides what counts as a
					// duplicate.
					if(!v.contains(tempOid)){
						v.add(tempOid);
					}
				}
			}

			return v.elements();
		}

		void setPSSide(PSSide thePSSide){
			this.thePSSide = thePSSide;
		}

		/**
		 * Delivery is synchronous and in registration order; an exception from one consumer stops
		 * delivery to the rest.
		 */
		void sendEventToM11(Event e){
			for(Object consumerObject : theM11SideConsumers){
				IEventConsumer consumer = (IEventConsumer)consumerObject;
				consumer.update(e);
			}
		}


		/**
		 * This should be set immediately after construction.
		 */
		private PSSide thePSSide = null;
		private Vector theM11SideConsumers = new Vector();
		private Vector theM11SideProducers = new Vector();
	}


	/**
	 * Faces the power source components: PS consumers register here, and events from PS producers
	 * arrive through PSEventConsumerAdapter.
	 */
	class PSSide implements IEventProducer{

		public void registerEventConsumer(IEventConsumer ec) throws RegistrationException{
			thePSSideConsumers.add(ec);
		}

		public void unRegisterEventConsumer(IEventConsumer ec) throws RegistrationException {
			if(!thePSSideConsumers.remove(ec))
				throw new RegistrationException();
		}

		public void registerEventProducer(IEventProducer pr) throws RegistrationException{
			thePSSideProducers.add(pr);

		}
		public void unRegisterEventProducer(IEventProducer pr) throws RegistrationException{
			if(!thePSSideProducers.remove(pr))
				throw new RegistrationException();
		}

		public Enumeration getConsumedEvents(){
			// The PS side advertises what M11 consumers want, so PS producers send only events
			// that will be passed on.
			return theM11Side.getEventsConsumedByM11();
		}


		/**
		 * PSIndex identifies which power source the event came from, so the rule manager can keep
		 * per-PS state.
		 */
		public void update(Event e, int PSIndex) {
			theEventAggregatorRuleManager.aggregateEvent(e, PSIndex);
		}

		Enumeration getEventsConsumedByPSs() {
			Vector v = new Vector();
			Enumeration currentComponentEvents;
			ObjectId tempOid;


			for(Object componentObject : thePSSideConsumers){
				IEventConsumer component = (IEventConsumer)componentObject;
				currentComponentEvents = component.getConsumedEvents();

				while(currentComponentEvents.hasMoreElements()){

					tempOid = (ObjectId)currentComponentEvents.nextElement();

					if(!v.contains(tempOid)){
						v.add(tempOid);
					}
				}
			}

			return v.elements();
		}

		/**
		 * A consumer gets the event when any of its consumed ids equals the event id or is a
		 * prefix of it.
		 */
		void routeEvent(Event e){
			Enumeration consumedEvents;
			ObjectId currentEventOID;

			for(Object consumerObject : thePSSideConsumers){
				IEventConsumer consumer = (IEventConsumer)consumerObject;
				consumedEvents = consumer.getConsumedEvents();

				while(consumedEvents.hasMoreElements()){
					currentEventOID = (ObjectId)consumedEvents.nextElement();
					if(currentEventOID.isPrefixOf(e.getObjectId()) || currentEventOID.equals(e.getObjectId())){
						consumer.update(e);
						// Stops after the first match so a consumer with several matching ids is
						// updated only once per event.
						break;
					}
				}
			}
		}

		void setM11Side(M11Side theM11Side){
			this.theM11Side = theM11Side;
		}

		void setEventAggregatorRuleManager(EventAggregatorRuleManager theEventAggregatorRuleManager){
			this.theEventAggregatorRuleManager = theEventAggregatorRuleManager;
		}

		private Vector thePSSideConsumers = new Vector();
		private Vector thePSSideProducers = new Vector();
		private M11Side theM11Side = null;
		private EventAggregatorRuleManager theEventAggregatorRuleManager = null;
	}

	/**
	 * Gives each PS producer its own consumer so incoming events can be tagged with that
	 * producer's index.
	 */
	class PSEventConsumerAdapter implements IEventConsumer{

		public PSEventConsumerAdapter(PSSide newPSSide){
			thePSSide = newPSSide;
		}

		public void update(Event e) {
			thePSSide.update(e, thePSCount);
		}

		public void registerEventProducer(IEventProducer ep) throws RegistrationException{
			thePSSide.registerEventProducer(ep);
		}

		public void unRegisterEventProducer(IEventProducer ep) throws RegistrationException{
			thePSSide.unRegisterEventProducer(ep);
		}

		public Enumeration getConsumedEvents(){
			return thePSSide.getConsumedEvents();
		}


		/**
		 * Taken from a static counter at construction: the first adapter gets 0, the next 1, and
		 * so on. The counter is shared by all EventBusAggregator instances and is not
		 * synchronized.
		 */
		private int thePSCount = theStaticPSIndex++;

		private PSSide thePSSide;
	}


	/**
	 * A getter for the m11 side event producer.  This will be used by the out side
	 * world components who want to consume events which contain information about
	 * the PS components.
	 */
	public IEventProducer getM11SideEventProducer(){
		return theM11Side;
	}

	/**
	 * A getter for the m11 side of the event bus.  Events delivered here are
	 * routed to the PS side consumers.
	 */
	public IEventConsumer getM11SideEventConsumer(){
		return theM11Side;
	}


	/**
	 * Component managers will call this to hook up PS components that consume events.
	 */
	public IEventProducer getPSSideEventProducer(){
		return thePSSide;
	}

	/**
	 * Component managers will call this interface to hook up PS components that
	 * produce events.  Each call returns a new adapter with its own PS index.
	 */
	public IEventConsumer getPSSideEventConsumer(){
		// Each call consumes a PS index, so call it exactly once per PS producer before start.
		return new PSEventConsumerAdapter(thePSSide);
	}

	/**
	 * Set up state for the PSs.  Ensure that all has been done before calling start.
	 */
	public void start(){
		// Passes the number of adapters created so far as the PS count; adapters created after
		// this are outside the initialized state.
		theEventAggregatorRuleManager.initializeState(theStaticPSIndex);
	}

	/**
	 * Hooks up the event aggregator to the data bus so that it can get data
	 * about the status of the power sources being managed.
	 */
	public void setDataBusAggregator(DataBusAggregator theDataBusAggregator){
		theEventAggregatorRuleManager.setDataBusAggregator(theDataBusAggregator);
	}


	/**
	 * Running count of PS event consumer adapters created; each adapter takes the
	 * next value as the index of its PS component.
	 */
	static int theStaticPSIndex = 0;


	private M11Side theM11Side = null;
	private PSSide thePSSide = null;
	private EventAggregatorRuleManager theEventAggregatorRuleManager = null;



	{
		// Runs before any constructor, so both sides and the rule manager are always wired
		// together before the getters can return them.
		theM11Side = new M11Side();
		thePSSide = new PSSide();
		theEventAggregatorRuleManager = new EventAggregatorRuleManager();

		theM11Side.setPSSide(thePSSide);

		thePSSide.setM11Side(theM11Side);
		thePSSide.setEventAggregatorRuleManager(theEventAggregatorRuleManager);

		theEventAggregatorRuleManager.setM11Side(theM11Side);
	}

}
