/*
 * Manages a set of power source components: each added component gets its own numbered storage
 * facade, is initialized and is then wired to the event and data bus aggregators. addComponents
 * passes each element to addComponent, which calls init and then wireInterfaces before keeping the
 * component. start starts both aggregators and then the kept components in the order they were
 * added, and stop stops those components in the same order. gatherEventPorts asks the data bus
 * aggregator for every event receiver port it can collect and returns only the Integer answers.
 */
package com.meldevo.m11.components.PowerSourceAggregator;

import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.component.ComponentFailureException;
import com.meldevo.m11.arch.datasource.IDataConsumer;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.event.IEventConsumer;
import com.meldevo.m11.arch.event.IEventProducer;
import com.meldevo.m11.arch.m11component.IM11Component;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.components.psaggregator.PermanentStorageFacade;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.ds.arch.interfaces.DataConsumer;
import com.meldevo.m11.ds.arch.interfaces.DataSource;
import com.meldevo.m11.ds.arch.interfaces.EventConsumer;
import com.meldevo.m11.ds.arch.interfaces.EventProducer;
import com.meldevo.m11.ds.powersource.communication.tcpip.EventReceiverPort;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

/**
 * An instance of this interface is used to manage a set of PowerSource
 * components.
 * 
 */
public class PowerSourceManager {

	/**
	 * Holds only components whose init returned without throwing; start and stop walk it in
	 * insertion order.
	 */
	private Vector theComponents = new Vector();
	/**
	 * The counter is bumped before init, so the first component gets storage key "1" and the
	 * second "2". A component whose init throws still uses up its number.
	 */
	private int thePowerSourceCount = 0;
	private DataBusAggregator theDataBusAggregator;
	private EventBusAggregator theEventBusAggregator;
	private IPermanentStorage thePermanentStorage;

	public PowerSourceManager(IPermanentStorage aPermanentStorage,
			EventBusAggregator anEventBusAggregator,
			DataBusAggregator aDataBusAggregator) {
		theDataBusAggregator = aDataBusAggregator;
		theEventBusAggregator = anEventBusAggregator;
		thePermanentStorage = aPermanentStorage;
	}

	/**
	 * Null elements are skipped inside addComponent. A non-IM11Component element throws
	 * ClassCastException out of this loop, because the cast runs before addComponent's try block.
	 */
	public void addComponents(Vector PSs) {
		Enumeration powerSources = PSs.elements();
		while (powerSources.hasMoreElements()) {
			addComponent((IM11Component) powerSources.nextElement());
		}
	}

	private void addComponent(IM11Component aPS) {
		try {
			if (null != aPS) {
				// The facade gives each component its own storage key. Three added components get
				// "1", "2" and "3".
				aPS.init(new PermanentStorageFacade(thePermanentStorage, Integer
						.toString(++thePowerSourceCount)));
				wireInterfaces(aPS);
				theComponents.add(aPS);
			}
		} catch (Exception e) {
			DEBUG.Trace("Exception while adding Component");
			DEBUG.Trace(e.toString());
		}
	}

	/**
	 * Each of the four interface lookups has its own try block. A component that lacks one
	 * interface (InvalidObjectIdException) is still wired for the others, and any other failure is
	 * traced and skipped.
	 */
	private void wireInterfaces(IM11Component aComponent) {

		try {
			IEventConsumer aEventConsumer = ((IEventConsumer) aComponent
					.getInterface(EventConsumer.kOid));
			if (aEventConsumer != null) {
				IEventProducer aPSSideEventProducer = theEventBusAggregator
						.getPSSideEventProducer();
				// Registration goes both ways, so the consumer knows its producer and the PS-side
				// producer will deliver to this consumer.
				aEventConsumer.registerEventProducer(aPSSideEventProducer);
				aPSSideEventProducer.registerEventConsumer(aEventConsumer);
			}
		} catch (InvalidObjectIdException e) {
		} // Component does not Support this interface.
		catch (Exception e) {
			DEBUG
					.Trace("PowerSourceManager.wireInterfaces(): Exception while wiring Event Consumers");
			DEBUG.Trace(e.toString());
		}

		try {
			IDataSource aDataSource = (IDataSource) aComponent
					.getInterface(DataSource.kOid);
			if (aDataSource != null)
				theDataBusAggregator.getPSSideDataBus().registerDataSource(
						aDataSource);
		} catch (InvalidObjectIdException e) {
		} // Component does not Support this interface.
		catch (Exception e) {
			DEBUG
					.Trace("PowerSourceManager.wireInterfaces(): Exception while wiring Data Sources");
			DEBUG.Trace(e.toString());
		}

		// Only this block also ignores ClassCastException, so an object of the wrong type under
		// this oid is skipped silently.
		try {
			IEventProducer aEventProducer = (IEventProducer) aComponent
					.getInterface(EventProducer.kOid);
			if (aEventProducer != null) {
				IEventConsumer aPSSideEventConsumer = theEventBusAggregator
						.getPSSideEventConsumer();
				aEventProducer.registerEventConsumer(aPSSideEventConsumer);
				aPSSideEventConsumer.registerEventProducer(aEventProducer);
			}
		} catch (InvalidObjectIdException e) {
		} catch (ClassCastException f) {
		} // Component does not Support this interface.
		catch (Exception e) {
			DEBUG
					.Trace("PowerSourceManager.wireInterfaces(): Exception while wiring Event Producers");
			DEBUG.Trace(e.toString());
		}

		try {
			IDataConsumer aDataConsumer = (IDataConsumer) aComponent
					.getInterface(DataConsumer.kOid);
			if (aDataConsumer != null) {
				// A data consumer is not put on the bus. It gets the aggregator's PS-side data
				// source as its single source.
				aDataConsumer.setDataSource(theDataBusAggregator
						.getPSSideDataSource());
			}

		} catch (InvalidObjectIdException e) {
		} // Component does not Support this interface.
		catch (Exception e) {
			DEBUG
					.Trace("PowerSourceManager.wireInterfaces(): Exception while wiring Data Consumers");
			DEBUG.Trace(e.toString());
		}

	}

	/**
	 * The aggregators start before any component. If one component throws
	 * ComponentFailureException, the components after it in the list are not started.
	 */
	public void start() throws ComponentFailureException {
		theDataBusAggregator.start();
		theEventBusAggregator.start();
		Enumeration PSEnum = theComponents.elements();
		while (PSEnum.hasMoreElements()) {
			((IM11Component) PSEnum.nextElement()).start();
		}
	}

	/**
	 * Only the components are stopped here; the aggregators started in start are left running.
	 */
	public void stop() {
		Enumeration PSEnum = theComponents.elements();
		while (PSEnum.hasMoreElements()) {
			((IM11Component) PSEnum.nextElement()).stop();
		}
	}

	public Enumeration getComponents() {
		// The enumeration walks the live Vector, so it reflects later additions.
		return theComponents.elements();
	}

	public Vector gatherEventPorts() {
		Vector anEventPortsVector = theDataBusAggregator
				.gatherPSResponses(EventReceiverPort.kOid);
		// Keep only the Integer responses.
		Iterator anIterator = anEventPortsVector.iterator();
		while (anIterator.hasNext()) {
			// Entries that are not Integer are removed in place through the iterator, so the
			// returned Vector holds only Integers and may be empty.
			if (!(anIterator.next() instanceof Integer))
				anIterator.remove();
		}

		return anEventPortsVector;
	}

}
