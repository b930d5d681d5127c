/*
 * Keeps one manager per aggregator index, each holding a list of power-source components. Each
 * added component gets its own instance-prefixed storage facade and is wired to the power-source
 * side of the event and data bus aggregators. stop unwires every component and remembers it; start
 * wires those again, starts both aggregators and then launches each component's start on the
 * thread service. setNumberOfComponents grows the list by instantiating the class of the first
 * component, or shrinks it from the end, and keeps AggregatorState's per-slot entries in step.
 * configUpdate refreshes the redundancy settings in AggregatorState from the stored setup.
 */
package com.meldevo.m11.components.psaggregator;

import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.component.ComponentFailureException;
import com.meldevo.m11.arch.datasource.IDataConsumer;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.arch.event.IEventConsumer;
import com.meldevo.m11.arch.event.IEventProducer;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.components.stdpowersource.PowerSourceComponent;
import com.meldevo.m11.components.webserver.model.UPSSetup;
import com.meldevo.m11.ds.arch.interfaces.DataConsumer;
import com.meldevo.m11.ds.arch.interfaces.DataSource;
import com.meldevo.m11.ds.arch.interfaces.EventConsumer;
import com.meldevo.m11.ds.arch.interfaces.EventProducer;
import com.meldevo.m11.ds.events.internalEvents.application.AllComponentsStarted;
import com.meldevo.m11.ds.powersource.communication.TCPIPCommunication;
import com.meldevo.pcns.ServiceManager;

import java.lang.reflect.InvocationTargetException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.Future;

import lombok.NonNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PowerSourceManager {

	private static final Logger logger = LogManager.getLogger(PowerSourceManager.class);

	/**
	 * Lazily created and keyed by aggregator index. It is touched only by the synchronized static
	 * methods and is reset to null when its last entry is unloaded.
	 */
	private static Map<Integer,PowerSourceManager> pcmMap = null; 

	/**
	 * UPS components handled by this PowerSourceManager
	 */
	private Vector<PowerSourceComponent> theComponents = new Vector<PowerSourceComponent>();
	/**
	 * Source of the instance ids given to storage facades; it only grows, so ids are not reused
	 * after a component is removed.
	 */
	private int thePowerSourceCount = 0;

	/**
	 * Components unwired by stop that start has to wire again
	 */
	private Vector<PowerSourceComponent> theUnwiredComponents = new Vector<PowerSourceComponent>();

	/**
	 * Message switching that routes events and data between PS Side and M11 Side
	 */
	private DataBusAggregator theDataBusAggregator;
	private EventBusAggregator theEventBusAggregator;

	private IPermanentStorage thePermanentStorage;

	private AggregatorState theAggregatorState;
	
	/**
	 * Should new powersources enrol with a NMC?
	 */
	private boolean enrolWithNMC = true;

	private ServiceManager services;

	/**
	 * Returns the cached manager for aggregatorIdx if there is one, and then ignores all the other
	 * arguments; otherwise it builds a manager from them and caches it. For example, a second call
	 * with index 2 returns the first index-2 manager even if it passes a different storage.
	 */
	public static synchronized PowerSourceManager getInstance(int aggregatorIdx, IPermanentStorage lPermanentStorage, EventBusAggregator lEventBusAggregator,
			DataBusAggregator lDataBusAggregator, AggregatorState lAggregatorState, ServiceManager sm ) {
		PowerSourceManager lPowerSourceManager = null;
		
		if(pcmMap == null){
			pcmMap = new HashMap<Integer,PowerSourceManager>();
		}

		if(pcmMap.get(aggregatorIdx)==null){
			lPowerSourceManager = new PowerSourceManager(aggregatorIdx, lPermanentStorage, lEventBusAggregator,
					lDataBusAggregator, lAggregatorState, sm);
			pcmMap.put(aggregatorIdx,lPowerSourceManager);
		} else {
			lPowerSourceManager = pcmMap.get(aggregatorIdx);
		}
		
		return lPowerSourceManager;
	}

	public static synchronized PowerSourceManager getCurrentInstance(int aggregatorIdx) {
		
		
		if(pcmMap!=null && pcmMap.get(aggregatorIdx)!=null) {
			return pcmMap.get(aggregatorIdx);
		}
		else
			return null;
	}
	
	/**
	 * After removal, the next getInstance for this index builds a new manager; an index with no
	 * manager is a no-op.
	 */
	public static synchronized void unloadInstance(int aggregatorIdx) {
		
		if (pcmMap!=null && pcmMap.get(aggregatorIdx)!=null) {
			pcmMap.remove(aggregatorIdx);
			
			if (pcmMap.isEmpty())
			{
				pcmMap=null;
			}
		}
	}
	
	private PowerSourceManager(int aggregatorIdx, IPermanentStorage lPermanentStorage, EventBusAggregator lEventBusAggregator,
			DataBusAggregator lDataBusAggregator, AggregatorState lAggregatorState, @NonNull ServiceManager sm) {
		super();
		// A null ServiceManager is refused with IllegalArgumentException. lAggregatorState is
		// dereferenced right below, so it must not be null either.
		if(sm == null) {
			throw new IllegalArgumentException("sm is marked non-null but is null");
		}
		services = sm;
		theDataBusAggregator = lDataBusAggregator;
		theEventBusAggregator = lEventBusAggregator;
		theAggregatorState = lAggregatorState;
		thePermanentStorage = lPermanentStorage;
		theAggregatorState.setAggregatorIdx(aggregatorIdx);
	}

	
	public void addComponents(Vector<PowerSourceComponent> lComponents) {
		Enumeration<PowerSourceComponent> lComponentEnum = lComponents.elements();

		while (lComponentEnum.hasMoreElements()) {
			addComponent(lComponentEnum.nextElement());
		}

	}


	/**
	 * Reads the flag from the NetworkManagementCard section, defaulting to true, and keeps it in
	 * the field so that the no-argument start() reuses it.
	 */
	public void startComponents() {
		enrolWithNMC = services.getConfigurationManager()
				.getBoolean("NetworkManagementCard", "enrolWithNMC", true);
		this.startComponents(enrolWithNMC);
	}

	public void startComponents(boolean enrollWithNMC) {
		// Iterate over all PS's
		Vector<Future<?>> futures = new Vector<>();
		for (PowerSourceComponent ps : theComponents) {
			// Each component starts on the shared thread service through its own
			// StartComponentWorker, so components start in parallel and a slow one does not hold
			// up the others.
			futures.add(ServiceManager.getInstance().getThreadService().submit(new StartComponentWorker(ps, enrollWithNMC)));
			
			
		}
		
		// The collected futures are not awaited; the method returns after a fixed half-second
		// pause, so components may still be starting when it returns.
		try {
			Thread.sleep( 500 );
		} catch (InterruptedException e) {
			// Nothing to do if sleep is interrupted
		}
		
		logger.trace("All Started");
		
	}

	/**
	 * Changes the number of power source components in this aggregator
	 * 
	 * @param lNumberOfUps 
	 */
	public void setNumberOfComponents(int lNumberOfUps) {
		logger.debug("> setNumberOfComponents from:" + theComponents.size() + " to:" + lNumberOfUps);
		
		// The loop starts at the current size, so only the new slots are initialised.
		// With size 2 and target 4, positions 2 and 3 are initialised.
		for (int pos = theComponents.size(); pos < lNumberOfUps; pos++) {
			theAggregatorState.initialisePS(pos);
		}

		// New components come from the no-argument constructor of element 0's class, so every
		// added component has the same concrete class as the first.
		while (theComponents.size() < lNumberOfUps) {
			logger.debug("add from:" + theComponents.size() + " to:" + lNumberOfUps);
			PowerSourceComponent lExistingComponent = theComponents.elementAt(0);
			int lSizeBefore = theComponents.size();
			try {				
				PowerSourceComponent lNewComponent = lExistingComponent.getClass().getDeclaredConstructor().newInstance();
				
				addComponent(lNewComponent);
				
			} catch (InstantiationException e) {
				logger.error(e);
			} catch (IllegalAccessException e) {
				logger.error(e);
			} catch (IllegalArgumentException e) {
				logger.error(e);
			} catch (InvocationTargetException e) {
				logger.error(e);
			} catch (NoSuchMethodException e) {
				logger.error(e);
			} catch (SecurityException e) {
				logger.error(e);
			}
			// If creation or addComponent failed, the size is unchanged; breaking here stops an
			// endless retry and leaves fewer components than requested.
			if (theComponents.size() == lSizeBefore) {
				break;
			}
		}
		if(lNumberOfUps == 0) // At least one component is always kept
		{
			lNumberOfUps = 1;
		}
		// Removal is from the end. With 3 components and a target of 0 (treated as 1), indexes 2
		// and then 1 are removed and index 0 stays.
		while (theComponents.size() > lNumberOfUps) {
			logger.debug("remove from:" + theComponents.size() + " to:" + lNumberOfUps);
			removeLastComponent();	
		}
		logger.debug("< setNumberOfComponents from:" + theComponents.size() + " to:" + lNumberOfUps);

	}

	private void addComponent(PowerSourceComponent lComponent) {

		try {
			if (lComponent != null) {
				// Pre-increment makes instance ids start at 1, so the first component's facade
				// looks up keys as "1.<key>" while its PS index is 0. After a remove and a re-add,
				// the new component gets the next id, for example 3 rather than 2.
				PermanentStorageFacade lPermanentStorageFacade = new PermanentStorageFacade(thePermanentStorage, Integer.toString(++thePowerSourceCount));
				theComponents.add(lComponent);
				lComponent.setAdvancedUpsSetupIndex(theAggregatorState.getAggregatorIdx());
				lComponent.setAdvancedUpsSetupName(theAggregatorState.getAdvancedGroupName());
				// The PS index is the slot just filled, matching the AggregatorState slot that
				// setNumberOfComponents initialised and removeLastComponent removes.
				lComponent.setThePSIndex(theComponents.size()-1);
				// init runs before wiring, so the component has its storage before it is connected
				// to the buses. If init or wiring throws, the exception is logged and the
				// component stays in the list.
				lComponent.init(lPermanentStorageFacade);
				wireInterfaces(lComponent);
			}
		} catch (Exception e) {
			logger.error("Exception while adding Component", e);
		}

	}

	/**
	 * Takes the component out of both lists and its AggregatorState slot before stopping, unwiring
	 * and removing its configuration. Failures in those last three steps are only logged.
	 */
	private synchronized void removeLastComponent() {
		int lastIndex = theComponents.size() - 1;
		PowerSourceComponent component = theComponents.remove(lastIndex);
		theUnwiredComponents.remove(component);
		theAggregatorState.removePS(lastIndex);
		try {
			if (component != null) {
				component.stop();
				unwireInterfaces(component);
				component.removeConfiguration();
			}
		} catch (Exception e) {
			logger.error("Exception while removing Component", e);
		}
	}

	/**
	 * Each of the four links is tried in its own block, so a component lacking one interface
	 * (InvalidObjectIdException, logged at debug level) still gets the others. Event consumer and
	 * producer pairs are registered on both sides.
	 */
	private void wireInterfaces(PowerSourceComponent lComponent) {

		// Event Consumer to the Event Producer of PS Side Event Bus
		try {
			IEventConsumer lEventConsumer = (IEventConsumer) lComponent.getInterface(EventConsumer.kOid);
			if (lEventConsumer != null) {
				IEventProducer lEventProducer = theEventBusAggregator.getPSSideEventProducer();
				lEventConsumer.registerEventProducer(lEventProducer);
				lEventProducer.registerEventConsumer(lEventConsumer);
			}
		} catch (InvalidObjectIdException lInvalidObjectIdException) {
			logger.debug(lInvalidObjectIdException);
		} catch (Exception lException) {
			logger.error("PowerSourceManager.wireInterfaces(): Exception while wiring Event Consumers", lException);
		}

		// Data Source to the Data Consumer of PS Side Data Bus
		try {
			IDataSource lDataSource = (IDataSource) lComponent.getInterface(DataSource.kOid);
			if (lDataSource != null) {
				theDataBusAggregator.getPSSideDataBus().registerDataSource(lDataSource);
			}
		} catch (InvalidObjectIdException lInvalidObjectIdException) {
			logger.debug(lInvalidObjectIdException);
		} catch (Exception lException) {
			logger.error("PowerSourceManager.wireInterfaces(): Exception while wiring Data Sources", lException);
		}

		// Event Producer from the Event Consumer of PS Side Event Bus
		try {
			IEventProducer lEventProducer = (IEventProducer) lComponent.getInterface(EventProducer.kOid);
			if (lEventProducer != null) {
				IEventConsumer lEventConsumer = theEventBusAggregator.getPSSideEventConsumer(lComponent);
				lEventProducer.registerEventConsumer(lEventConsumer);
				lEventConsumer.registerEventProducer(lEventProducer);
			}
		} catch (InvalidObjectIdException lInvalidObjectIdException) {
			logger.debug(lInvalidObjectIdException);
		} catch (ClassCastException lClassCastException) {
			logger.debug(lClassCastException);
		} catch (Exception lException) {
			logger.error("PowerSourceManager.wireInterfaces(): Exception while wiring Event Producers", lException);
		}

		// Data Consumer from the Data Source of PS Side Data Bus
		try {
			IDataConsumer lDataConsumer = (IDataConsumer) lComponent.getInterface(DataConsumer.kOid);
			if (lDataConsumer != null) {
				// Data consumers are handed the PS-side data source directly; unwireInterfaces
				// undoes this by setting it to null.
				lDataConsumer.setDataSource(theDataBusAggregator.getPSSideDataSource());
			}
		} catch (InvalidObjectIdException lInvalidObjectIdException) {
			logger.debug(lInvalidObjectIdException);
		} catch (Exception lException) {
			logger.error("PowerSourceManager.wireInterfaces(): Exception while wiring Data Consumers", lException);
		}

	}

	private void unwireInterfaces(PowerSourceComponent lComponent) {

		logger.debug("unwireInterfaces()");

		// Event Consumer to the Event Producer of PS Side Event Bus
		try {
			IEventConsumer lEventConsumer = (IEventConsumer) lComponent.getInterface(EventConsumer.kOid);
			if (lEventConsumer != null) {
				theEventBusAggregator.getPSSideEventProducer().unRegisterEventConsumer(lEventConsumer);
			}
		} catch (InvalidObjectIdException lInvalidObjectIdException) {
			logger.debug(lInvalidObjectIdException);
		} catch (Exception lException) {
			logger.error("PowerSourceManager.unwireInterfaces(): Exception while unwiring Event Consumers", lException);
		}

		// Data Source to the Data Consumer of PS Side Data Bus
		try {
			IDataSource lDataSource = (IDataSource) lComponent.getInterface(DataSource.kOid);
			if (lDataSource != null) {
				theDataBusAggregator.getPSSideDataBus().unRegisterDataSource(lDataSource);
			}
		} catch (InvalidObjectIdException lInvalidObjectIdException) {
			logger.debug(lInvalidObjectIdException);
		} catch (Exception lException) {
			logger.error("PowerSourceManager.unwireInterfaces(): Exception while unwiring Data Sources", lException);
		}

		// Event Producer from the Event Consumer of PS Side Event Bus
		try {
			IEventProducer lEventProducer = (IEventProducer) lComponent.getInterface(EventProducer.kOid);
			if (lEventProducer != null) {
				theEventBusAggregator.getPSSideEventConsumer(lComponent).unRegisterEventProducer(lEventProducer);
			}
		} catch (InvalidObjectIdException lInvalidObjectIdException) {
			logger.debug(lInvalidObjectIdException);
		} catch (ClassCastException lClassCastException) {
			logger.debug(lClassCastException);
		} catch (Exception lException) {
			logger.error("PowerSourceManager.unwireInterfaces(): Exception while wiring Event Producers", lException);
		}

		// Data Consumer from the Data Source of PS Side Data Bus
		try {
			IDataConsumer lDataConsumer = (IDataConsumer) lComponent.getInterface(DataConsumer.kOid);
			if (lDataConsumer != null) {
				lDataConsumer.setDataSource(null);
			}
		} catch (InvalidObjectIdException lInvalidObjectIdException) {
			logger.debug(lInvalidObjectIdException);
		} catch (Exception lException) {
			logger.error("PowerSourceManager.unwireInterfaces(): Exception while wiring Data Consumers", lException);
		}

	}

	/**
	 * Uses the flag cached by the last startComponents() call, which is true until then.
	 */
	public void start() throws ComponentFailureException {
		this.start(enrolWithNMC);
	}
	
	public void start(boolean enrolNMC) throws ComponentFailureException {
		logger.debug("start()");
		// Components unwired by stop are wired again before the aggregators start, and the
		// components themselves start last. Clearing the list keeps a later start from wiring them
		// twice.
		for (PowerSourceComponent lComponent : theUnwiredComponents) {
			wireInterfaces(lComponent);
		}
		theUnwiredComponents.clear();
		theDataBusAggregator.start();
		theEventBusAggregator.start();
		this.startComponents(enrolNMC);
	}

	/**
	 * Components stay in theComponents. The contains check keeps theUnwiredComponents free of
	 * duplicates when stop runs twice, so start wires each one only once.
	 */
	public void stop() {
		logger.debug("stop()");
		Enumeration<PowerSourceComponent> lComponentEnum = theComponents.elements();

		while (lComponentEnum.hasMoreElements()) {
			PowerSourceComponent lComponent = lComponentEnum.nextElement();
			lComponent.stop();
			unwireInterfaces(lComponent);
			if (!theUnwiredComponents.contains(lComponent)) {
				theUnwiredComponents.add(lComponent);
			}
		}		
	}

	public Enumeration<PowerSourceComponent> getComponents() {
		return theComponents.elements();
	}

	@SuppressWarnings("unchecked")
	public Vector<Object> gatherEventPorts() {

		// Gather the event receiver ports reported by the power sources, keeping only Integer responses
		Vector<Object> lPortResponses = theDataBusAggregator.gatherPSResponses(TCPIPCommunication.EventReceiverPort.getObjectId());

		// A null response also fails the instanceof test and is dropped.
		lPortResponses.removeIf(lResponsePort -> !(lResponsePort instanceof Integer));
		return lPortResponses;
	}
	
	public void configUpdate()
	{		
		UPSSetup thisSetup = services.getAdvancedSetupHelper().readUPSSetupFromConfig(theAggregatorState.getAggregatorIdx());
		
		// With no setup, the state keeps its previous values.
		if(thisSetup == null) 
		{
			logger.error("Unable to load configuration for setup:"+theAggregatorState.getAggregatorIdx() +" from ini file");
			return;
		}
		
		// Now, update the values
		theAggregatorState.setTotalRedundantUps(thisSetup.getNMCList().size() - thisSetup.getUpsRequiredForLoad());
		theAggregatorState.setShutdownOnLostRedundancy(thisSetup.getRedundancyLostShutdownEnabled());
		theAggregatorState.setUnitsRequiredForLoad(thisSetup.getUpsRequiredForLoad());
	}
	
	/**
	 * Starts one component with the given enrol flag, then sends it an AllComponentsStarted event
	 * through its own event consumer interface. Start failures and a missing interface are logged,
	 * not rethrown, so the submitting thread never sees them.
	 */
	private static class StartComponentWorker implements Runnable{

		PowerSourceComponent ps; 
		boolean enrollWithNMC;
		 
		public StartComponentWorker(PowerSourceComponent ps, boolean enrollWithNMC) {
			this.ps = ps;
			this.enrollWithNMC = enrollWithNMC;
		}
		@Override
		public void run() {
			logger.trace("started");
			try {
				ps.start(enrollWithNMC);
				IEventConsumer consumer = (IEventConsumer) ps.getInterface(EventConsumer.kOid);
				consumer.update(new Event(AllComponentsStarted.kOid));
			} catch (ComponentFailureException e) {
				logger.error("Unable to start PowerSource", e);
			} catch (InvalidObjectIdException e) {
				logger.error("Unable to start PowerSource", e);
			}
			logger.trace("completed");
		}
		
	}
}
