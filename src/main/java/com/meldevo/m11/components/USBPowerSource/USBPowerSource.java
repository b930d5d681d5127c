package com.meldevo.m11.components.USBPowerSource;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.component.ComponentFailureException;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.component.IComponent;
import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IShutdownHandler;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IDataConsumer;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.arch.event.IEventConsumer;
import com.meldevo.m11.arch.event.IEventProducer;
import com.meldevo.m11.arch.m11component.IM11Component;
import com.meldevo.m11.arch.m11component.M11ComponentSynchronizer;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.arch.storage.ITemporaryStorage;
import com.meldevo.m11.components.USBPowerSource.DataModels.USBShutdownHandler;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IConfiguration;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IDataObjectCreator;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IDeviceDetector;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.arch.interfaces.DataConsumer;
import com.meldevo.m11.ds.arch.interfaces.DataSource;
import com.meldevo.m11.ds.arch.interfaces.EventConsumer;
import com.meldevo.m11.ds.arch.interfaces.EventProducer;
import com.meldevo.m11.ds.arch.interfaces.M11Component;
import com.meldevo.m11.ds.events.internalEvents.application.AllComponentsStarted;
import com.meldevo.m11.ds.events.internalEvents.application.OSPowerResume;
import com.meldevo.m11.ds.events.internalEvents.application.OSPowerSuspend;

import java.util.Enumeration;
import java.util.Vector;

/**
 * USBPowerSource is the generic USB power source that serves as the
 * wrapper for all the USB protocols
 */
public class USBPowerSource
	implements IComponent,
			   IM11Component,
			   IEventConsumer,
			   IDataSource,
			   IDataConsumer
{

	private static final String kComponentName = "USBPowerSource";

	private static final String kComponentVersion = "1.0.0";

	private static final ComponentID kComponentID = new ComponentID(kComponentName);

	private Vector theEventProducers = new Vector();

	// State values: 1 = stopped, 2 = running, 3 = suspended
	private M11ComponentSynchronizer 	theState;

	private IPermanentStorage thePermanentStorage;

	private IConfiguration			  theConfiguration;
	private IndependentPowerSource	  theIndependentPowerSource;
	private IDataObjectCreator		  theDataObjectCreator;
	private IDeviceTranslator		  theDeviceTranslator;
	private IDeviceDetector			  theDeviceDetector;
	
	/**
	 * Constructor
	 */
	public
	USBPowerSource()
	{
		if (M11Debug.Invocations) M11Debug.enter(this);

        if (M11Debug.Development) M11Debug.log("USBPowerSource constructed");

		// A new component starts in state 1 (stopped); get and set return an error result until
		// start() moves it to 2.
		theState = new M11ComponentSynchronizer(1);

		if (M11Debug.Invocations) M11Debug.exit(this);
		return;
	}
	
	public Object
	getInstanceOf(ObjectId theObjId)
		throws InvalidObjectIdException
	{
		if (M11Debug.Invocations) M11Debug.enter(this);

		Object theValue = null;

		if (theObjId.equals(M11Component.kOid))
		{
			theValue = this;
		} else {
			throw new InvalidObjectIdException("getInstanceOf: Invalid Instance");
		}

		if (M11Debug.Invocations) M11Debug.exit(this);
		
		return theValue;
	}

	/**
	* <pre>
	* Interface:    IComponent
	* public method: init()
	* pre-state:    none
	* post-state:   The configuration, device translator, data object creator,
	*               device detector and independent power source are created.
	*               This Component is prepared for start() transition.
	*
	* NOTE:
	* This is the transition from Stopped to Stopped.
	* </pre>
	*/
	public void
	init(IPermanentStorage thePermanentStorage)
		throws ComponentFailureException
	{
		if (M11Debug.Invocations) M11Debug.enter(this); 

		// A null storage aborts init with ComponentFailureException before any protocol object is
		// created, so the later fields stay null.
		if (null != thePermanentStorage)
		{
			this.thePermanentStorage = thePermanentStorage;
		
			// We also need the configuration object, so create that
			theConfiguration = new Configuration(this.thePermanentStorage, kComponentID);
			
			// Read out the device URL, which will be used
			// to determine which protocol we need to instantiate
			String theDeviceUrl = null;
			try 
			{
				// The DeviceURL value picks which translator, data object creator and detector the
				// factory builds; any read failure, including a non-String value, becomes a
				// ComponentFailureException.
				theDeviceUrl = (String)this.thePermanentStorage.readData(kComponentID, "DeviceURL");
			}
			catch (Exception e) 
			{
				if (M11Debug.Development) M11Debug.log("init: Unable to determine device URL");
				throw new ComponentFailureException("init: Unable to determine device URL");
			}
			
			// Now create our device translator
			theDeviceTranslator = USBFactory.createDeviceTranslator(theDeviceUrl, theConfiguration);
			if (null != theDeviceTranslator)
			{
				// Once we have a device translator, we know which data object creator to create
				theDataObjectCreator = USBFactory.createDataObjectCreator(theDeviceUrl, theConfiguration, theDeviceTranslator);
				if (null != theDataObjectCreator)
				{
					// And finally we can instantiate our device detector
					theDeviceDetector = USBFactory.createDeviceDetector(theDeviceUrl, theDeviceTranslator, theDataObjectCreator);
					if (null == theDeviceDetector)
					{
						// It's fatal if we cannot locate the right detector
						if (M11Debug.Development) M11Debug.log("init: Unable to create dev detector for " + theDeviceUrl);
						throw new ComponentFailureException("init: Unable to create dev detector for " + theDeviceUrl);
					}
				} else {
					// It's fatal if we cannot locate the correct data object creator
					if (M11Debug.Development) M11Debug.log("init: Unable to create DOC for " + theDeviceUrl);
					throw new ComponentFailureException("init: Unable to create DOC for " + theDeviceUrl );
				}
			} else {
				// It's fatal if we cannot locate the correct translator
				if (M11Debug.Development) M11Debug.log("init: Unable to create dev xlator for " + theDeviceUrl);
				throw new ComponentFailureException("init: Unable to create dev xlator for " + theDeviceUrl);
			}
			
			// Now we can create and initialize our independent power source
			try
			{
				// The independent power source is built only after all three protocol objects
				// exist, since it takes each of them. Any exception from construction or init() is
				// rethrown as ComponentFailureException without the original cause.
				theIndependentPowerSource = new IndependentPowerSource(theConfiguration, theDeviceTranslator, theDataObjectCreator, theDeviceDetector);
				theIndependentPowerSource.init();
			}
			catch(Exception e) 
			{
				if (M11Debug.Development) M11Debug.log("init: Independent PowerSource failure");
				throw new ComponentFailureException("init: Independent PowerSource failure");
			}
		} else {
			if (M11Debug.Development) M11Debug.log("init: Permanent Storage was null");
			throw new ComponentFailureException("init: Permanent Storage was null");
		}

		if (M11Debug.Invocations) M11Debug.exit(this);

		return;
	}


	/**
	 * <pre>
	 * Interface:    IComponent
	 * public method: start()
	 * pre-state:     Stopped
	 * post-state:    Running
	 *
	 * NOTE:
	 * This is the transition Stopped to Running, i.e., the Component
	 * can now be used.
	 * </pre>
	 */
	public void
	start()
		throws ComponentFailureException
	{
		if (M11Debug.Invocations) M11Debug.enter(this);

		// start() only changes the state; communication itself begins later, when update()
		// receives AllComponentsStarted.
		theState.setState(2);

		if (M11Debug.Invocations) M11Debug.exit(this);

		return;
	}


	/**
	 * <pre>
	 * Interface:    IComponent - for larger systems supporting Time Warp
	 * public method: start(ITemporaryStorage)
	 * pre-state:     Stopped
	 * post-state:    Running
	 *
	 * NOTE:
	 * The passed storage is not used; this behaves like start().
	 * </pre>
	 */
	public void
	start(ITemporaryStorage theStore)
		throws ComponentFailureException
	{
		if (M11Debug.Invocations) M11Debug.enter(this);

		start();

		if (M11Debug.Invocations) M11Debug.exit(this);

		return;
	}


	/**
	 * <pre>
	 * Interface:    IComponent
	 * public method: stop()
	 * pre-state:     Running
	 * post-state:    Stopped
	 *
	 * NOTE:
	 * This is the transition Running to Stopped. Communication is stopped
	 * and the protocol objects are released.
	 * </pre>
	 */
	public void
	stop()
	{
		if (M11Debug.Invocations) M11Debug.enter(this);

		// The state goes to stopped before communication is stopped, so get and set calls that
		// come after this line return errors instead of reaching a power source being torn down.
		theState.setState(1);
		
		if (null != theIndependentPowerSource)
		{
			theIndependentPowerSource.stopCommunicating();
		}
		// After stop the protocol objects are gone, and update() or getSupportedOids() would
		// dereference a null power source until init() runs again.
		theIndependentPowerSource = null;
		
		theDataObjectCreator = null;
		theDeviceTranslator = null;
		theDeviceDetector = null;

		if (M11Debug.Invocations) M11Debug.exit(this);

		return;
	}


	/**
	 * <pre>
	 * Interface:    IComponent - for larger systems supporting Time Warp
	 * public method: stop(ITemporaryStorage)
	 * pre-state:     Running
	 * post-state:    Stopped
	 *
	 * NOTE:
	 * Stop normal; the passed storage is not used.
	 * </pre>
	 */
	public void
	stop(ITemporaryStorage theStorage)
	{
		if (M11Debug.Invocations) M11Debug.enter(this);

		stop();
		
		if (M11Debug.Invocations) M11Debug.exit(this);

		return;
	}


	/**
	 * <pre>
	 * Interface:    IComponent - for larger systems supporting Time Warp
	 * public method: suspend()
	 * pre-state:     Running
	 * post-state:    Suspended
	 *
	 * NOTE:
	 * This is the transition from Running to Suspended.
	 * While suspended, get and set requests fail.
	 * </pre>
	 */
	public void
	suspend()
	{
		if (M11Debug.Invocations) M11Debug.enter(this);

		// Suspending changes only the state value; communication continues unless an
		// OSPowerSuspend event arrives through update().
		theState.setState(3);

		if (M11Debug.Invocations) M11Debug.exit(this);

		return;
	}


	/**
	* <pre>
	* Interface:    IComponent - for larger systems supporting Time Warp
	* public method: resume()
	* pre-state:     Suspended
	* post-state:    Running
	*
	* NOTE:
	* This is the transition Suspended to Running.
	* </pre>
	*/
	public void
	resume()
	{
		if (M11Debug.Invocations) M11Debug.enter(this);

		theState.setState(2);

		if (M11Debug.Invocations) M11Debug.exit(this);

		return;
	}


   /**
	* Dynamically determines the specified interface.
	*
	* Supported interfaces:
	*  - DataSource
	*  - EventProducer (provided by the independent power source)
	*  - EventConsumer
	*
	* @param theObjectId : the interface identifier
	*
	* @return: the object implementing the requested interface
	*
	*/
	public Object
	getInterface(ObjectId theObjectId)
		throws InvalidObjectIdException
	{
		if (M11Debug.Invocations) M11Debug.enter(this);

		Object theObjectPointer = null;

		if (theObjectId.equals(DataSource.kOid))
		{
			theObjectPointer = this;
		} else
		if(theObjectId.equals(EventProducer.kOid))
		{
			// Before init() this returns null, not an exception, because the independent power
			// source does not exist yet.
			theObjectPointer = theIndependentPowerSource;
		} else
		if (theObjectId.equals(EventConsumer.kOid))
		{
			theObjectPointer = this;
		} else
		if (theObjectId.equals(DataConsumer.kOid))
		{
			theObjectPointer = this;
		} else
		{
			//  Log the 'Invalid Interface' error
			if (M11Debug.Development) M11Debug.log("getInterface: bad interfac ID (anInterfaceID:" + theObjectId.toString() + ")");
			throw new InvalidObjectIdException("Interface Not Supported");
		}

		if (M11Debug.Invocations) M11Debug.exit(this);

		return theObjectPointer;
	}
	
	
	/**
	 * The data bus: the link's shutdown handler data model starts the shutdown sequence on it.
	 */
	public void
	setDataSource(IDataSource theDataSource)
	{
		DataModelRegistry.addDataModel(IShutdownHandler.class, new USBShutdownHandler(theDataSource));
	}

    public void
	registerEventProducer(IEventProducer theEventProducer)
    {
		if (M11Debug.Invocations) M11Debug.enter(this);

		if (theEventProducer != null)
		{
			// Duplicates are not checked, so the same producer registered twice is stored twice; a
			// single unregister removes only one of the copies.
			theEventProducers.addElement(theEventProducer);
		}

		if (M11Debug.Invocations) M11Debug.exit(this);

       return;
    }

    public void
	unRegisterEventProducer(IEventProducer theEventProducer)
    {
		if (M11Debug.Invocations) M11Debug.enter(this);

		if (theEventProducer != null)
		{
			theEventProducers.removeElement(theEventProducer);
		}

		if (M11Debug.Invocations) M11Debug.exit(this);

		return;
    }

    /**
	* Consumes these events:
	* <pre>
	*		AllComponentsStarted
	*		OSPowerSuspend
	*		OSPowerResume
	* </pre>
	*
	* @return:		The IDs of the consumed events
	*/
	public Enumeration
	getConsumedEvents()
	{
		if (M11Debug.Invocations) M11Debug.enter(this);

        // A fresh Vector is built on every call, so callers can't alter the consumed-event list
        // through the returned Enumeration.
        Vector theConsumedEvents = new Vector();

		theConsumedEvents.addElement(AllComponentsStarted.kOid);
		theConsumedEvents.addElement(OSPowerSuspend.kOid);
		theConsumedEvents.addElement(OSPowerResume.kOid);

		if (M11Debug.Invocations) M11Debug.exit(this);

        return theConsumedEvents.elements();
    }

	/**
	* Returns the Component Name.
	*
	* @return java.lang.String - The Component Name.
	*/
        public String
	getComponentName()
	{
		if (M11Debug.Invocations) M11Debug.enter(this);

		if (M11Debug.Invocations) M11Debug.exit(this);

		return kComponentName;
	}

	/**
	 * Returns the Component ID.
	 *
	 */
        public ComponentID
	getComponentID()
	{
		if (M11Debug.Invocations) M11Debug.enter(this);

		if (M11Debug.Invocations) M11Debug.exit(this);

		return kComponentID;
	}


	/**
	* Returns the Component Version.
	*
	* @return java.lang.String - The Component Version.
	*/
        public String
	getComponentVersion()
	{
		if (M11Debug.Invocations) M11Debug.enter(this);

		if (M11Debug.Invocations) M11Debug.exit(this);

		return kComponentVersion;
	}


	/**
	 * Interface:		IDataSource
	 *
	 * @param theObjectId	- DataObject ID
	 *
	 * @return the result of the get; an error result if not running
	 */
	public GetResult
	get(ObjectId theObjectId)
		throws InvalidObjectIdException,
			   CommunicationException
	{
		if (M11Debug.Invocations) M11Debug.enter(this);

		GetResult theGetResult = new GetResult();

		// Only state 2 (running) forwards the request; stopped and suspended both yield an error
		// result, so callers must check the result rather than expect an exception.
		if (theState.getState() == 2)
		{
			// This overload always asks for device id 0.
			theGetResult = theIndependentPowerSource.get(theObjectId, 0);
		} else {
			if (M11Debug.Development) M11Debug.log("Get: PowerSource not Running");

			theGetResult.setError();
		}

		if (M11Debug.Invocations) M11Debug.exit(this);

		return theGetResult;
	}

	/**
	 *
	 * @param theObjectId	- DataObject ID
	 * @param theDevId		- passed on to the independent power source
	 *
	 * @return the result of the get; an error result if not running
	 */
	public GetResult
	get(ObjectId theObjectId, int theDevId)
		throws InvalidObjectIdException,
			   CommunicationException
	{
		if (M11Debug.Invocations) M11Debug.enter(this);

		GetResult theGetResult = new GetResult();

		if (theState.getState() == 2)
		{
			theGetResult = theIndependentPowerSource.get(theObjectId, theDevId);
		} else {
			if (M11Debug.Development) M11Debug.log("Get: PowerSource not Running");

			theGetResult.setError();
		}

		if (M11Debug.Invocations) M11Debug.exit(this);

		return theGetResult;
	}


	/**
	 *
	 * @param theObjectId		- DataObject ID
	 * @param theDataObject		- passed on to the independent power source
	 *
	 * @return the result of the get; an error result if not running
	 */
	public GetResult
	get(ObjectId theObjectId, Object theDataObject)
		throws InvalidObjectIdException,
			   CommunicationException
	{
		if (M11Debug.Invocations) M11Debug.enter(this);

		GetResult theGetResult = new GetResult();

		if (theState.getState() == 2)
		{
			theGetResult = theIndependentPowerSource.get(theObjectId, theDataObject);
		} else {
			if (M11Debug.Development) M11Debug.log("Get: PowerSource not Running");

			theGetResult.setError();
		}

		if (M11Debug.Invocations) M11Debug.exit(this);

		return theGetResult;
   	}

	/**
	 *
	 * @param theObjectId		- DataObject ID
	 * @param theDataObject		- value to set
	 *
	 * @return the result of the set; unsuccessful if not running
	 */
	public SetResult
	set(ObjectId theObjectId, Object theDataObject)
		throws InvalidValueException,
			   InvalidObjectIdException,
			   CommunicationException
	{
		if (M11Debug.Invocations) M11Debug.enter(this);

		SetResult theSetResult = new SetResult();

		if (theState.getState() == 2)
		{
			theSetResult = theIndependentPowerSource.set(theObjectId, theDataObject);
		} else {
			if (M11Debug.Development) M11Debug.log("Set: PowerSource not running");

			// A failed set is reported through the result's successful flag, not an exception.
			theSetResult.setSuccessful(false);	// Fail when not running
		}

		if (M11Debug.Invocations) M11Debug.exit(this);

		return theSetResult;
   	}

	/**
	 * Returns the Supported Tags for this DataSource.
	 *
	 * @return Enumeration of the supported object IDs
	 *
	 */
	public Enumeration
	getSupportedOids()
	{
		if (M11Debug.Invocations) M11Debug.enter(this);

		if (M11Debug.Invocations) M11Debug.exit(this);

        // No state check is made here, so this needs a prior successful init() and no stop()
        // since.
        return theIndependentPowerSource.getSupportedOids();
	}


	/**
	* <pre>
	* Interface:		EventConsumer
	* public method:	update
	*
	* pre-conditions:	none
	* post-conditions:	handle event info
	*
	* Starts, suspends or resumes communication depending on the event.
	* </pre>
	*/
	public void
	update(Event theEvent)
	{
		if (M11Debug.Invocations) M11Debug.enter(this);

		// Null or inactive events are ignored, and event ids other than the three consumed ones
		// are ignored too.
		if ((null != theEvent) && theEvent.isActive())
		{
			ObjectId theObjectId = theEvent.getObjectId();

			if (null != theObjectId)
			{
				if (AllComponentsStarted.kOid.equals(theObjectId))
				{
					// These calls do not check the component state; they rely on the independent
					// power source still existing, which fails after stop().
					theIndependentPowerSource.startCommunicating();
				} else
				if (OSPowerSuspend.kOid.equals(theObjectId))
				{
					theIndependentPowerSource.suspendCommunicating();
				} else
				if (OSPowerResume.kOid.equals(theObjectId))
				{
					theIndependentPowerSource.resumeCommunicating();
				}
			}
		}

		if (M11Debug.Invocations) M11Debug.exit(this);

		return;
	}
	

}
