package com.meldevo.m11.components.PSAggregator;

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
import com.meldevo.m11.ds.powersource.communication.TCPIPCommunication;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

/**
 * Container of IM11Components; wires them up with the
 * data and event bus aggregators of the PSAggregator.
 */
public class PowerSourceManager {

	/**
	 * Constructor for the PowerSourceManager.  Takes the permanent storage, data bus
	 * and event bus which are to be used to init and wire up all power source components
	 * added to this manager.
	 */
	public PowerSourceManager(IPermanentStorage thePermanentStorage, EventBusAggregator theEventBusAggregator, DataBusAggregator theDataBusAggregator){
		this.theDataBusAggregator = theDataBusAggregator;
		this.theEventBusAggregator = theEventBusAggregator;
		this.thePermanentStorage = thePermanentStorage;
	}



	/**
	 * Adds each component provided to the manager.
	 */
	public void addComponents(Vector v){
		Enumeration enumeration = v.elements();
		while(enumeration.hasMoreElements()){
			IM11Component currentComponent = (IM11Component)enumeration.nextElement();
			addComponent(currentComponent);
		}
	}

	/**
	 * Inits a new power source component with its own permanent storage view,
	 * wires up its exposed interfaces and adds it to the manager.
	 */
	private void addComponent(IM11Component component){
		try{
			if(component != null){
				// Each component gets its own storage view keyed by a 1-based count: "1", "2", and
				// so on, in add order.
				component.init(new PermanentStorageFacade(thePermanentStorage, Integer.toString(++thePowerSourceCount)));
				wireInterfaces(component);
				// A component whose init or wiring throws is logged and left out of the manager.
				theComponents.add(component);
			}
		}catch (Exception e){
			DEBUG.Trace("Exception while adding Component");
			DEBUG.Trace(e.toString());
		}
	}

	/**
	 * Wire up all the interfaces exposed by the component provided. This
	 * is where the actual wiring up to the data and event bus aggregators happens.
	 */
	private void wireInterfaces(IM11Component componentWrapper) {
		IEventConsumer theEventConsumer;
		IDataSource theDataSource;
		IEventProducer theEventProducer = null;
		IDataConsumer theDataConsumer;

		// Components that consume events are registered with the PS side event producer.
		try{
			// InvalidObjectIdException just means the component lacks this interface and is
			// skipped.
			theEventConsumer = (IEventConsumer)componentWrapper.getInterface(EventConsumer.kOid);
			if(theEventConsumer != null){
				theEventProducer = theEventBusAggregator.getPSSideEventProducer();
				theEventConsumer.registerEventProducer(theEventProducer);
				// Registration is made in both directions so either end can reach the other.
				theEventProducer.registerEventConsumer(theEventConsumer);
			}
		}catch(InvalidObjectIdException ioe){
		}catch(Exception e){
			DEBUG.Trace("PowerSourceManager.wireInterfaces(): Exception while wiring Event Consumers");
			DEBUG.Trace(e.toString());
		}

		try{
			theDataSource = (IDataSource)componentWrapper.getInterface(DataSource.kOid);
			if(theDataSource != null){
				theDataBusAggregator.getPSSideDataBus().registerDataSource(theDataSource);
			}
		}catch(InvalidObjectIdException se){
		}catch(Exception e){
			DEBUG.Trace("PowerSourceManager.wireInterfaces(): Exception while wiring Data Sources");
			DEBUG.Trace(e.toString());
		}

		try{
			theEventProducer = (IEventProducer)componentWrapper.getInterface(EventProducer.kOid);
			if(theEventProducer != null){
				// A new adapter per producer, so each producer gets its own PS index for event
				// aggregation.
				theEventConsumer = theEventBusAggregator.getPSSideEventConsumer();
				theEventProducer.registerEventConsumer(theEventConsumer);
				theEventConsumer.registerEventProducer(theEventProducer);
			}
		}catch(InvalidObjectIdException ioe){
		}catch(ClassCastException ece){
		}catch(Exception e){
			DEBUG.Trace("PowerSourceManager.wireInterfaces(): Exception while wiring Event Producers");
			DEBUG.Trace(e.toString());
		}

		try{
			theDataConsumer = (IDataConsumer)componentWrapper.getInterface(DataConsumer.kOid);
			if(theDataConsumer != null){
				theDataConsumer.setDataSource(theDataBusAggregator.getPSSideDataSource());
			}
		}catch(InvalidObjectIdException se){
		}catch(Exception e){
			DEBUG.Trace("PowerSourceManager.wireInterfaces(): Exception while wiring Data Consumers");
			DEBUG.Trace(e.toString());
		}
	}

	public void start() throws ComponentFailureException{
		theDataBusAggregator.start();
		// The event bus counts PS adapters at start, so all components must be added before this.
		theEventBusAggregator.start();

		Enumeration enumeration = theComponents.elements();
		while(enumeration.hasMoreElements()){
			((IM11Component)enumeration.nextElement()).start();
		}
	}

	public void stop(){
		Enumeration enumeration = theComponents.elements();
		while(enumeration.hasMoreElements()){
			((IM11Component)enumeration.nextElement()).stop();
		}
	}

	public Enumeration getComponents(){
		return theComponents.elements();
	}

	public Vector gatherEventPorts(){
		// The result may contain non-port entries; only Integer responses are kept.
		Vector v = theDataBusAggregator.gatherPSResponses(TCPIPCommunication.EventReceiverPort.getObjectId());


		// Drop every response that is not a port number
		for(Iterator it = v.iterator(); it.hasNext();){
			if(!(it.next() instanceof Integer)){
				it.remove();
			}
		}

		return v;
	}


	private Vector theComponents = new Vector();
	private int thePowerSourceCount = 0;

	private DataBusAggregator theDataBusAggregator;
	private EventBusAggregator theEventBusAggregator;

	private IPermanentStorage thePermanentStorage;
}
