package com.meldevo.m11.components.PSAggregator;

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

/**
 * The PSAggregator conforms to the M11 component model.
 * It is responsible for the following:
 * 		1.  Create the DataBusAggregator and EventBusAggregator which
 * 		    handle PS communications, and the event repeater.
 * 		2.  Create the power source component factory and the requested
 * 		    number of power source component instances.
 * 		3.  Expose the M11 side data and event interfaces of the aggregators.
 *
 * The PSAggregator holds all power source component instances and hosts them
 * in a unified component space behind these interfaces.
 */
public class PSAggregator implements IM11Component, IComponent
{

	private static final String kComponentName = "PSAggregator";
	private static final ComponentID kComponentID = new ComponentID(kComponentName);
	private static final String kComponentVersion = "1.0.0";
	private static final String kPowerSourceComponentDefaultSubdirectory = "\\ps";
	private static final String kPSAggregator_File = "psaggregator.m11";

	/**
	 *This will be instantiated in the init method and will create all Power Source component
	 * instances hosted by this aggregator.
	 */
	private ComponentFactory thePowerSourceComponentFactory = null;
	private DataBusAggregator theDataBusAggregator = null;
	private EventBusAggregator theEventBusAggregator = null;
	private PowerSourceManager thePowerSourceComponentManager = null;
	private EventRepeater theEventRepeater = null;
	private M11ComponentSynchronizer theSynchronizer = null;

	/**
	 * This is the number of power source components being aggregated.  In the init method,
	 * it is read from permanent storage; if not found, the default of 1 is used and written back.
	 */
	private String kNumberOfPowerSourceInstancesKey = "NumberOfPowerSourceInstances";
	private int theNumberOfPowerSourceInstances = 1;


	/**
	 * The event repeater listens to the theInputEventPort and redistributes all of
	 * those events.
	 * This will be set to the setting for the PSAggregator Event Port kept in permanent storage.
	 * The default is 3052.
	 */
	private String kInputEventPortKey = "AggregateEventPort";
	private int kDefaultInputEventPort = 3052;
	private int theInputEventPort = kDefaultInputEventPort;

	public static final String kResourceBundleBasename = "com.meldevo.m11.components.psaggregator.i18n.PSAggregatorParallel";


	/**
	 * @see com.meldevo.m11.arch.m11component.IM11Component#getInstanceOf(ObjectId)
	 */
	public Object getInstanceOf(ObjectId theOid) throws InvalidObjectIdException {
		Object returnObject = null;

		// Check for the M11Component ID first
		if (theOid.equals(M11Component.kOid)) {
			returnObject = this;
		}

		// Next check for the Component ID
		else if (theOid.equals(Component.kOid)) {
			returnObject = this;
		}

		// If the ID matched neither throw exception
		else {
			DEBUG.Log(kComponentName, "Invalid Instance",
					new ParameterDebugModel(theOid));
			throw new InvalidObjectIdException();
		}

		return returnObject;
	}

	/**
	 * Init method reads the configuration from permanent storage, creates the
	 * data and event bus aggregators, the power source manager and the event
	 * repeater, and creates the power source components from the
	 * psaggregator.m11 component file.  Exactly one power source component must
	 * be found there; it is then instantiated as many times as configured.
	 *
	 * @see com.meldevo.m11.arch.m11component.IM11Component#init(IPermanentStorage)
	 */
	public void init(IPermanentStorage thePermanentStorage) throws ComponentFailureException {

		// Set up the synchronizer for the M11 component state machine
		theSynchronizer = new M11ComponentSynchronizer();
		// the rules' message formatter reads the texts of the bundle that the aggregator names
		com.meldevo.m11.components.psaggregator.PSAggregator.setResourceBundleName(kResourceBundleBasename);

		// Read the user configured input event port.
		try {
			// The port key must already exist; unlike the instance count, there is no default
			// written here, and a missing entry fails init.
			theInputEventPort = ((Integer)thePermanentStorage.readData(kComponentID, kInputEventPortKey)).intValue();
		}catch (Exception e) {
			throw new ComponentFailureException("Unable to load input event port from permanent storage");
		}


		// Instantiate the necessary event and data bus aggregators and
		// associated managers.
		theDataBusAggregator = new DataBusAggregator();
		theEventBusAggregator = new EventBusAggregator();
		theEventBusAggregator.setDataBusAggregator(theDataBusAggregator);

		thePowerSourceComponentManager = new PowerSourceManager(thePermanentStorage, theEventBusAggregator, theDataBusAggregator);

		// Binding the input port happens here and blocks init until the port is free.
		theEventRepeater = new EventRepeater(theInputEventPort, thePowerSourceComponentManager, theSynchronizer);
		theDataBusAggregator.setEventRepeater(theEventRepeater);

        // Create the power source component factory
		thePowerSourceComponentFactory = new ComponentFactory();

		thePowerSourceComponentFactory.setComponentFile(kPSAggregator_File);

		// Create all power source components; only a single power source
		// component type is allowed.
		Vector theAllPowerSourceComponentInstances = thePowerSourceComponentFactory.createAll();
		// The factory must yield exactly one component; all further instances are copies of its
		// class.
		if (theAllPowerSourceComponentInstances.size() != 1) {
			throw new ComponentFailureException(
				"Exactly 1 PowerSource must be found in the power source component directory");
		}

		// Read the number of power source component instances from
		// the permanent storage manager, if it exists.
		try {
			// A stored value of 0 or less still leaves the single instance from the factory.
			theNumberOfPowerSourceInstances = ((Integer)thePermanentStorage.readData(kComponentID, kNumberOfPowerSourceInstancesKey)).intValue();
		}catch (StorageEntryException e) {
			// Write the default
			theNumberOfPowerSourceInstances = 1;
			try {
				thePermanentStorage.writeData(kComponentID, kNumberOfPowerSourceInstancesKey, new Integer(theNumberOfPowerSourceInstances));
			}catch (StorageEntryException e1) {
				// We can't do anything about this exception at startup
			}
		}

		// Create the requested number of instances of the found power source component
		IComponent thePowerSourceComponent = (IComponent)theAllPowerSourceComponentInstances.elementAt(0);
		// Starts at 1 because the factory already supplied the first instance; a count of 3 adds
		// two more.
		for (int i=1; i<theNumberOfPowerSourceInstances ; i++) {
			try {
				// Requires a public no-argument constructor on the power source class.
				theAllPowerSourceComponentInstances.add(thePowerSourceComponent.getClass().newInstance());
			}catch (Exception e) {
				throw new ComponentFailureException("Cannot create additional PowerSource instances");
			}
		}

		/********************************************************************
		 * Now, pass the power source component instances to the component manager,
		 * which will take care  of wiring them into the event and data
		 * bus aggregators.
		 ********************************************************************/
		thePowerSourceComponentManager.addComponents(theAllPowerSourceComponentInstances);

	}



	/**
	 * Start sets the synchronizer state, starts the power source components
	 * through the manager and starts the event repeater.
	 *
	 * @see com.meldevo.m11.arch.m11component.IM11Component#start()
	 */
	public void start()	throws ComponentFailureException {

		// Any state other than 1 lets the event repeater keep running.
		theSynchronizer.setState(M11ComponentSynchronizer.kRunningState);

		// The manager starts the aggregators before the components, so PS indexes are fixed first.
		thePowerSourceComponentManager.start();

		// Thread.start may be called only once; the repeater keeps running across a stop, so a
		// later start leaves it be.
		if (theEventRepeater.getState() == Thread.State.NEW) {
			theEventRepeater.start();
		}
	}

	/**
	 * @see com.meldevo.m11.arch.m11component.IM11Component#start(ITemporaryStorage)
	 */
	public void start(ITemporaryStorage storage) throws ComponentFailureException {
		start();
	}

	/*
	 * Stop method to stop all power source components.
	 *
	 * @see com.meldevo.m11.arch.m11component.IM11Component#stop()
	 */
	public void stop() {

		// The event repeater thread is not stopped here.
		thePowerSourceComponentManager.stop();

	}

	/**
	 *
	 *@see com.meldevo.m11.arch.m11component.IM11Component#stop(ITemporaryStorage)
	 */
	public void stop(ITemporaryStorage storage) {
		stop();
	}

	/**
	 * Does nothing.
	 * @see com.meldevo.m11.arch.m11component.IM11Component#suspend()
	 */
	public void suspend() {
		}

	/**
	 * Does nothing.
	 * @see com.meldevo.m11.arch.m11component.IM11Component#resume()
	 */
	public void resume() {
	}

	/*
	 * Returns this component for the M11Component and Component ids, and the
	 * M11 side interfaces of the aggregators for DataConsumer, EventProducer,
	 * DataSource and EventConsumer.
	 *
	 * @see com.meldevo.m11.arch.m11component.IM11Component#getInterface(ObjectId)
	 */
	public Object getInterface(ObjectId theOid) throws InvalidObjectIdException {
		Object returnObject = null;

		// Check for the M11Component ID
		if (theOid.equals(M11Component.kOid)) {
			returnObject = this;
		}

		// Check for the Component ID
		else if (theOid.equals(Component.kOid)) {
			returnObject = this;
		}

		// Check for the Data Consumer ID
		else if (theOid.equals(DataConsumer.kOid))	{
			returnObject = theDataBusAggregator.getM11SideDataConsumer();
		}

		else if (theOid.equals(EventProducer.kOid))	{
			returnObject = theEventBusAggregator.getM11SideEventProducer();
		}

		else if (theOid.equals(DataSource.kOid)) {
			returnObject = theDataBusAggregator.getM11SideDataSource();
		}

		else if (theOid.equals(EventConsumer.kOid)) {
			returnObject = theEventBusAggregator.getM11SideEventConsumer();
		}

		else {
			// Throw an exception if the OID didn't match anything
			throw new InvalidObjectIdException("Interface Not Supported");
		}
		return returnObject;
	}

	/**
	 * @see com.meldevo.m11.arch.m11component.IM11Component#getComponentName()
	 */
	public String getComponentName() {
		return kComponentName;
	}

	/**
	 * @see com.meldevo.m11.arch.component.IComponent#getComponentID()
	 */
	public ComponentID getComponentID() {
		return kComponentID;
	}

	/**
	 * @see com.meldevo.m11.arch.component.IComponent#getComponentVersion()
	 */
	public String getComponentVersion() {
		return kComponentVersion;
	}

}/* End of PSAggregator */
