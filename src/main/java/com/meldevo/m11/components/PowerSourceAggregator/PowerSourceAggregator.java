/*
 * The aggregating component. init reads the event port and install type from storage, then builds
 * the data and event bus aggregators, the power source manager and the event repeater. It then
 * loads the power source components from a component file, requires exactly one, copies its class
 * up to the configured instance count and hands all of them to the manager. start sets the shared
 * synchronizer to running and starts the manager and the repeater thread. getInterface maps
 * interface ids either to this object or to the M11-side ends of the two aggregators, which exist
 * only after init.
 */
package com.meldevo.m11.components.PowerSourceAggregator;

import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.component.ComponentFailureException;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.component.IComponent;
import com.meldevo.m11.arch.factory.ComponentFactory;
import com.meldevo.m11.arch.m11component.IM11Component;
import com.meldevo.m11.arch.m11component.M11ComponentSynchronizer;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.arch.storage.ITemporaryStorage;
import com.meldevo.m11.arch.storage.StorageEntryException;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.debug.util.ParameterDebugModel;
import com.meldevo.m11.ds.arch.interfaces.Component;
import com.meldevo.m11.ds.arch.interfaces.DataConsumer;
import com.meldevo.m11.ds.arch.interfaces.DataSource;
import com.meldevo.m11.ds.arch.interfaces.EventConsumer;
import com.meldevo.m11.ds.arch.interfaces.EventProducer;
import com.meldevo.m11.ds.arch.interfaces.M11Component;

import java.util.Vector;

public class PowerSourceAggregator implements IM11Component, IComponent {

	private static final String kComponentName = "PowerSourceAggregator";

	/**
	 * Namespace under which this component's port and instance-count entries are read and written
	 * in permanent storage.
	 */
	private static final ComponentID kComponentID = new ComponentID(
			kComponentName);

	private static final String kComponentVersion = "1.0.0";

	private static final String kPowerSourceComponentDefaultSubdirectory = "\\ps";

	private static final String kPowerSourceAggregator_File = "psaggregator.m11";

	private ComponentFactory thePowerSourceComponentFactory = null;

	private DataBusAggregator theDataBusAggregator = null;
	
	private EventBusAggregator theEventBusAggregator = null;
	
	private PowerSourceManager thePowerSourceComponentManager = null;

	private EventRepeater theEventRepeater = null;

	private M11ComponentSynchronizer theSynchronizer = null;
	
	private String kNumberOfPowerSourceInstancesKey = "NumberOfPowerSourceInstances";
	
	private int theNumberOfPowerSourceInstances = 1;

	private static final String kInputEventPortKey = "AggregateEventPort";

	private static final int kDefaultInputEventPort = 3052;

	private int theInputEventPort = kDefaultInputEventPort;

	/**
	 * The install type is read from this other component's storage space, not from this
	 * component's own.
	 */
	private static final ComponentID kOmahaComponentID = 
							new ComponentID("Omaha");

	private static final String kInstallTypeKey = "InstallType";

	private static final String kDefaultInstallType = "MultiSmartUps";

	private String theInstallType = kDefaultInstallType;
	
	
	/**
	 * Shared with the formatters, which load their localized message text from this bundle.
	 */
	public final static String kResourceBundleBasename = "com.meldevo.m11.components.PowerSourceAggregator.I18n.PowerSourceAggregator";
	
	
	public PowerSourceAggregator() {
		super();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.meldevo.m11.arch.m11component.IM11Component#getInstanceOf(com.meldevo.m11.arch.ObjectId)
	 */
	public Object getInstanceOf(ObjectId theInstance)
			throws InvalidObjectIdException {
		Object theIObject = null;
		
		// Both the M11Component and Component ids resolve to this object; any other id is logged
		// and rejected.
		if (theInstance.equals(M11Component.kOid))
			theIObject = this;
		else if (theInstance.equals(Component.kOid))
			theIObject = this;
		else
		{
			DEBUG.Log(kComponentName, "Invalid Instance", new ParameterDebugModel(theInstance));
			throw new InvalidObjectIdException();
		}
		return theIObject;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.meldevo.m11.arch.m11component.IM11Component#init(com.meldevo.m11.arch.storage.IPermanentStorage)
	 */
	public void init(IPermanentStorage theStorage)
			throws ComponentFailureException {
		Vector thePowerSourceComponents;

		// The same synchronizer is given to the repeater, so the state set in start controls the
		// repeater's loop.
		theSynchronizer = new M11ComponentSynchronizer();

		//
		// Read in event input port from storage
		//
		try {
			// Both reads share one handler, so a failure in either one, including a missing entry
			// or a port value that is not an Integer, ends init with the same
			// ComponentFailureException.
			theInputEventPort = ((Integer) theStorage.readData(kComponentID,
					kInputEventPortKey)).intValue();

			// read theInstallType from Omaha space
			
			theInstallType = (String) theStorage.readData(kOmahaComponentID, kInstallTypeKey);
		} catch (Exception e) {
			throw new ComponentFailureException(
					"Unable to load input event port from permanent storage");
		}
				
		theDataBusAggregator = new DataBusAggregator(theInstallType);
		
		theEventBusAggregator = new EventBusAggregator(theInstallType);
		
		// The event bus gets the data bus before the manager is built, and the repeater is built
		// after the manager because it asks the manager for event ports.
		theEventBusAggregator.setDataBusAggregator(theDataBusAggregator);
				
		thePowerSourceComponentManager = new PowerSourceManager(theStorage, theEventBusAggregator, theDataBusAggregator);
		
		theEventRepeater = new EventRepeater(theInputEventPort, thePowerSourceComponentManager, theSynchronizer);

		// The data bus keeps a reference to the repeater that was just built.
		theDataBusAggregator.setEventRepeater(theEventRepeater);

		thePowerSourceComponentFactory = new ComponentFactory();
		thePowerSourceComponentFactory.setComponentFile(kPowerSourceAggregator_File);


		thePowerSourceComponents = thePowerSourceComponentFactory.createAll();
		
		// Zero components fail here as well as two or more; later instances are copies of this
		// single one.
		if(thePowerSourceComponents.size() != 1){
			throw new ComponentFailureException (
					"Exactly 1 PowerSource must be found in the power source component directory");
		}
		
		try {
			// A missing count entry is replaced by 1 and written back, and a failure of that write
			// is ignored. Only StorageEntryException is handled, so a stored value that is not an
			// Integer propagates.
			theNumberOfPowerSourceInstances = ((Integer) theStorage.readData(kComponentID,
					kNumberOfPowerSourceInstancesKey)).intValue();
		} catch (StorageEntryException e) {
			theNumberOfPowerSourceInstances = 1;
			try {
				theStorage.writeData(kComponentID,kNumberOfPowerSourceInstancesKey, new Integer(theNumberOfPowerSourceInstances));
			} catch (StorageEntryException anException1) {}
		}
		
		/**
		 * Create the additional power source instances from the class of the first one.
		 */
		IComponent powerSource = (IComponent) thePowerSourceComponents.elementAt(0);
		
		// With a stored count of 3, i takes the values 1 and 2, adding two copies for a total of
		// three; a count of 0 or less adds none and leaves one.
		for(int i=1;i<theNumberOfPowerSourceInstances;i++){
			try {
				// The copies are made by reflection through the first component's no-argument
				// constructor, not through the factory, and any failure ends init.
				thePowerSourceComponents.add(powerSource.getClass().newInstance());
			} catch (Exception anException) {
				throw new ComponentFailureException (
					"Cannot create additional PowerSource instances");
			}
		}
		
		thePowerSourceComponentManager.addComponents(thePowerSourceComponents);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.meldevo.m11.arch.component.IComponent#start()
	 */
	public void start() throws ComponentFailureException {
		// Running must be set before the repeater thread starts, because its loop runs only while
		// the state is not the stopped state.
		theSynchronizer.setState(M11ComponentSynchronizer.kRunningState);

		thePowerSourceComponentManager.start();
		
		// This is Thread.start, so the repeater runs on its own thread, and a second call throws
		// IllegalThreadStateException.
		theEventRepeater.start();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.meldevo.m11.arch.m11component.IM11Component#start(com.meldevo.m11.arch.storage.ITemporaryStorage)
	 */
	public void start(ITemporaryStorage theTempStorage)
			throws ComponentFailureException {
		start();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.meldevo.m11.arch.component.IComponent#stop()
	 */
	public void stop() {
		// stop stops only the manager; the overload that takes temporary storage ignores its
		// argument.
		thePowerSourceComponentManager.stop();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.meldevo.m11.arch.m11component.IM11Component#stop(com.meldevo.m11.arch.storage.ITemporaryStorage)
	 */
	public void stop(ITemporaryStorage theTempStorage) {
		stop();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.meldevo.m11.arch.component.IComponent#suspend()
	 */
	public void suspend() {

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.meldevo.m11.arch.component.IComponent#resume()
	 */
	public void resume() {

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.meldevo.m11.arch.component.IComponent#getInterface(com.meldevo.m11.arch.ObjectId)
	 */
	public Object getInterface(ObjectId theInterfaceId)
			throws InvalidObjectIdException {
		// The DataConsumer, EventProducer, DataSource and EventConsumer ids resolve to objects
		// made in init; EventProducer and EventConsumer return the same M11Side object.
		Object theInterface = null;

		if (theInterfaceId.equals(M11Component.kOid)) {
			theInterface = this;
		}

		else if (theInterfaceId.equals(Component.kOid)) {
			theInterface = this;
		}

		else if (theInterfaceId.equals(DataConsumer.kOid)) {
			theInterface = theDataBusAggregator.getM11SideDataConsumer();
		}

		else if (theInterfaceId.equals(EventProducer.kOid)) {
			theInterface = theEventBusAggregator.getM11SideEventProducer();
		}

		else if (theInterfaceId.equals(DataSource.kOid)) {
			theInterface = theDataBusAggregator.getM11SideDataSource();
		}

		else if (theInterfaceId.equals(EventConsumer.kOid)) {
			theInterface = theEventBusAggregator.getM11SideEventConsumer();
		}

		else
		// Error
		throw new InvalidObjectIdException("Interface Not Supported");

		return theInterface;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.meldevo.m11.arch.component.IComponent#getComponentName()
	 */
	public String getComponentName() {
		return kComponentName;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.meldevo.m11.arch.component.IComponent#getComponentID()
	 */
	public ComponentID getComponentID() {
		return kComponentID;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.meldevo.m11.arch.component.IComponent#getComponentVersion()
	 */
	public String getComponentVersion() {
		return kComponentVersion;
	}
	
}
