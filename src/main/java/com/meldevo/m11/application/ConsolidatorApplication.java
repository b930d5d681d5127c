/*
 * Starts and hosts the whole application as a singleton that builds permanent storage, a data bus,
 * an event bus and a component manager, loads every component from the factory, starts them, and
 * then parks the startup thread until it is stopped. main() chooses the storage kind from the
 * command line and runs startup either on the calling thread or on a new daemon thread. run()
 * calls begin(), which does the build-up and waits on theSleepObject. stop(), called directly or
 * through dispatchSCMEvent, stops the components once and wakes that wait. The instance is also
 * registered as a component, answering get/set requests and consuming the final shutdown event.
 */
package com.meldevo.m11.application;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.RegistrationException;
import com.meldevo.m11.arch.application.Directory;
import com.meldevo.m11.arch.application.PermanentStorageFactory;
import com.meldevo.m11.arch.component.ComponentFailureException;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.DataBus;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.arch.event.EventBus;
import com.meldevo.m11.arch.event.IEventConsumer;
import com.meldevo.m11.arch.event.IEventProducer;
import com.meldevo.m11.arch.factory.ComponentFactory;
import com.meldevo.m11.arch.m11component.IM11Component;
import com.meldevo.m11.arch.m11component.M11ComponentManager;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.arch.storage.ITemporaryStorage;
import com.meldevo.m11.arch.storage.StorageEntryException;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.debug.util.ParameterDebugModel;
import com.meldevo.m11.debug.util.StackTraceDebugModel;
import com.meldevo.m11.ds.arch.application.Debug;
import com.meldevo.m11.ds.arch.application.Group;
import com.meldevo.m11.ds.arch.application.M11VersionNumber;
import com.meldevo.m11.ds.arch.application.Name;
import com.meldevo.m11.ds.arch.application.Terminate;
import com.meldevo.m11.ds.arch.interfaces.DataSource;
import com.meldevo.m11.ds.arch.interfaces.EventConsumer;
import com.meldevo.m11.ds.arch.interfaces.M11Component;
import com.meldevo.m11.ds.arch.m11component.Add;
import com.meldevo.m11.ds.arch.m11component.Listof;
import com.meldevo.m11.ds.arch.m11component.Remove;
import com.meldevo.m11.ds.events.internalEvents.application.AllComponentsStarted;
import com.meldevo.m11.ds.events.internalEvents.shutdown.FinalShutdown;
import com.meldevo.m11.ds.host.directory.ComponentDirectory;
import com.meldevo.m11.ds.host.directory.CurrentDirectory;
import com.meldevo.m11.ds.host.directory.ExeDirectory;

import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.Vector;

public class ConsolidatorApplication implements IDataSource, IM11Component, IEventConsumer, Runnable
{

	/**
	 * Lazily created by getInstance(); the static dispatchSCMEvent and isStartupComplete read it
	 * and do nothing useful while it is still null.
	 */
	private static ConsolidatorApplication theApplication = null;

	/**
	 * The only service-control event id that dispatchSCMEvent acts on.
	 */
	public static final int SERVICE_STOPPED = 1;

	/**
	 * Used both as the ComponentID group and as the key under which the name and debug settings
	 * are read from permanent storage.
	 */
	private final String kApplicationGroup = "Application";
	private final String kApplicationNameIdentifier = "Application_Name";
	/**
	 * Default name, kept when begin() finds no stored name entry.
	 */
	private String theApplicationName = "PowerChute Business Edition";

	/**
	 * Chosen by setStorageValue from the command line and passed to PermanentStorageFactory.Create
	 * in begin().
	 */
	private static String storageValue = new String ("");
	private final String kDebugTracingEnabledIdentifier = "Debug_Tracing";
	private final String kDebugLoggingEnabledIdentifier = "Debug_Logging";
	private final String kDebugLoggingFileName = "Debug_Logging_File_Name";

	private static final String kThreadName = "PCBE Server Main Thread";

	private Vector theSupportedOids;

	private M11ComponentManager theComponentManager;
	private ComponentFactory theComponentFactory;
	private DataBus theDataBus;
	private EventBus theEventBus;
	private IPermanentStorage thePermanentStorage;
	private Directory theDirectory;

	/**
	 * Lock and wait/notify monitor shared by begin(), which waits on it, and stop(), which
	 * notifies it.
	 */
	private Boolean theSleepObject = new Boolean(true);

	// To register for events
	private IEventProducer theEventProducer;

	private final String theComponentVersionNumber = "1.0.0";
	private final String theArchitectureVersion = "1.1.0";

	/**
	 * Set only at the end of startup, after the components were started and AllComponentsStarted
	 * was published.
	 */
	private boolean theAllStartedFlag = false;

	private final String kDefaultConfigFile = "m11.cfg";
	/**
	 * Static so main() can set it from a system property before run() falls back to the default
	 * file name.
	 */
	private static String theConfigFilePath;

	/**
	 * Makes stop() act only once, so components are not stopped twice by repeated SCM events.
	 */
	private boolean theAlreadyStopped = false;

	// Set under theSleepObject's lock once stop() has finished stopping the components.
	private boolean theStopNotified = false;

	/**
	 * Debug setup and the storage choice must happen before getInstance() and run(), because
	 * begin() reads storageValue to build storage.
	 */
	public static void main(String argc[]) {
		M11Debug.setupM11Debug(argc);

		if (M11Debug.Development)
		{
			M11Debug.log(M11Debug.kSeverityDevelopment, "Starting M11");
		}

		DEBUG.Trace("Application Starting");

		setStorageValue(argc);

		ConsolidatorApplication theApplication = getInstance();

		String mainThreadMode  = System.getProperty("picard.main.thread");
		theConfigFilePath = System.getProperty("picard.configpath");
		// In blocking mode startup and the whole wait happen on the caller's thread, so main()
		// does not return until the application stops.
		if (null != mainThreadMode  &&  mainThreadMode .equals("blocking"))	
		{
			theApplication.run();
		}
		else
		{
			Thread thread = new Thread(theApplication, kThreadName);
			// A daemon thread does not keep the JVM alive by itself, so in this mode the process
			// lifetime depends on other non-daemon threads.
			thread.setDaemon(true);
			thread.start();
		}
		
	} // static void main(String[] args)


	/**
	* getInstance
	* 
	* @return    the single application instance, created on first use.
	*/
	public static ConsolidatorApplication getInstance()
	{
		// Not synchronized; the first caller creates the instance and later callers get the same
		// object.
		if (null == theApplication)
		{
			DEBUG.Trace("creating new com.meldevo.m11.components.picard.Application");
			DEBUG.Log("creating new com.meldevo.m11.components.picard.Application");

			theApplication = new ConsolidatorApplication();
		}
		
		return theApplication;
	} // getInstance

	public void run()
	{
		DEBUG.Trace("Application Starting");

		// A null path means the config-path system property was not given.
		if (null == theConfigFilePath)
		{
			theConfigFilePath = kDefaultConfigFile;
		}

		try {
			begin(theConfigFilePath);
			DEBUG.Trace("");
			DEBUG.Trace("Application Exited");
			DEBUG.Trace("");
			DEBUG.Log("Application", "");
			DEBUG.Log("Application", " Application Exited ");
			DEBUG.Log("Application", "");
		}
		catch (Exception e) {
			DEBUG.Trace("");
			DEBUG.Trace("Application Start Failed");
			DEBUG.Trace("");
			DEBUG.Trace("Exception = ");
			DEBUG.Trace(e.toString());
			DEBUG.Trace("");
			DEBUG.Log("Application", "");
			DEBUG.Log("Application", " Application Start Failed ");
			DEBUG.Log("Application", "");
		}
	} // run

	public static void setStorageValue(String[] commandLine)
	{
        int index = 0;
		if (commandLine != null)
		{
			if (commandLine.length > 0)
			{
				// Same as index < length. Example: for {"-d", "XML"} index 1 matches, storageValue
				// becomes "XML", and index jumps to length + 1 so the loop ends at the first
				// match. With no match, storageValue keeps its earlier value.
				while (commandLine.length - index - 1 >= 0)
				{
					if (commandLine[index].equalsIgnoreCase("hash") ||
							commandLine[index].equalsIgnoreCase("xml"))
					{
						storageValue = commandLine[index];
						storageValue.trim();
						index = commandLine.length + 1;
					}
					index++;
				}
			}
		}
		else
		{
			storageValue ="";
		}
	}

	public static void dispatchSCMEvent(int eventId)
	{
		if (M11Debug.Development)
		{
			M11Debug.log( M11Debug.kSeverityDevelopment, 
				"Received SCM Event: " + eventId);
		}

		// Any other event id is only logged.
		if ( SERVICE_STOPPED == eventId )
		{
			if (M11Debug.Development)
			{
				M11Debug.log( M11Debug.kSeverityDevelopment, 
					"Received SERVICE_STOPPED Event");
			}

			if ( null != theApplication )
			{
				if (M11Debug.Development)
				{
					M11Debug.log( M11Debug.kSeverityDevelopment, 
						"Stopping theApplication");
				}
					
				try 
				{
					// stop() exceptions are swallowed and logged only when the Critical flag is
					// on, so the SCM caller never sees them.
					theApplication.stop();			
				}
				catch(Exception e) 
				{ 
					if (M11Debug.Critical)
					{
						M11Debug.log("Exception while stopping");
						M11Debug.log(e);
					}
				}

				if (M11Debug.Development)
				{
					M11Debug.log( M11Debug.kSeverityDevelopment, 
						"theApplication Stopped");
				}

			}
		}
	} // dispatchSCMEvent


	public static boolean isStartupComplete()
	{
		boolean retVal = false;
		
		DEBUG.Trace("isStartupComplete called");

		// Returns false when no instance exists yet or when begin() has not reached the end of its
		// startup sequence.
		if ( null != theApplication )
		{
			retVal = theApplication.theAllStartedFlag;
		}
		
		return retVal;
	} // isStartupComplete


	/**
	 * The application is added to the component manager as one of its own components, so these
	 * lifecycle calls arrive from the manager; the real build-up happens in begin().
	 */
	public void init(IPermanentStorage permanentStorage) throws ComponentFailureException
	{
	}


	public void start() throws ComponentFailureException
	{
	}


	public void start(ITemporaryStorage temporaryStorage) throws ComponentFailureException
	{
	}


	public void stop()
	{
		if (!theAlreadyStopped)
		{
			theAlreadyStopped = true;

			// Components are stopped before the waiting thread is woken, so begin() and run()
			// return only after shutdown of the components.
			theComponentManager.stopAllComponents();

			try
			{
				synchronized(theSleepObject)
				{
					// The flag is set under the lock before notify. If begin() has not yet reached
					// its wait, its loop sees the flag and skips waiting instead of missing the
					// notification.
					theStopNotified = true;
					theSleepObject.notify();
				}
			}
			catch (Exception e)
			{
				DEBUG.Log("Application", "Application.stop()", new StackTraceDebugModel(e));
			}
		}
	}


	public void stop(ITemporaryStorage temporaryStorage)
	{
	}


	public void suspend()
	{
	}


	public void resume()
	{
	}


	public ComponentID getComponentID()
	{
		return new ComponentID(kApplicationGroup);
	}


	public String getComponentName()
	{
		return "Application Component";
	}


	public String getComponentVersion()
	{
		return theComponentVersionNumber;
	}


	/**
	 * All three supported interface ids resolve to this same object; any other id throws.
	 */
	public Object getInterface(ObjectId anInterfaceId) throws InvalidObjectIdException
	{
		Object objectReference = null;

		if (anInterfaceId.equals(M11Component.kOid))
		{
			objectReference = this;
		}
		else if (anInterfaceId.equals(DataSource.kOid))
		{
			objectReference = this;
		}
		else if (anInterfaceId.equals(EventConsumer.kOid))
		{
			objectReference = this;
		}
		else
		{
			DEBUG.Log("Application", "getInterface: interface not supported (anInterfaceId)", new ParameterDebugModel(anInterfaceId));
			throw new InvalidObjectIdException("Interface Not Supported");
		}
		return objectReference;
	}


	/**
	* registerEventProducer
	*
	* Registers the producer of events that this consumer wishes to consume.
	*
	* @param    anEventProducer The producer of events to produce.
	*/
	public void registerEventProducer(IEventProducer anEventProducer) throws RegistrationException
	{
		theEventProducer = anEventProducer;
	}


	/**
	* unRegisterEventProducer
	*
	* Unregisters the producer of events that this consumer wishes to consume.
	*
	* @param    anEventProducer The producer of events to stop producing.
	*/
	public void unRegisterEventProducer(IEventProducer anEventProducer) throws RegistrationException
	{
		// Unregisters from the producer stored by registerEventProducer, not from the argument.
		theEventProducer.unRegisterEventConsumer(this);
	}


	/**
	* getConsumedEvents
	*
	* @return    a list of the events desired by this consumer.
	*/
	public Enumeration getConsumedEvents()
	{
		Vector anEvent;

		anEvent = new Vector();

		// FinalShutdown is the only event consumed, which matches the single case update()
		// handles.
		anEvent.addElement(FinalShutdown.kOid);
	
		return anEvent.elements();
	}


	/**
	* update
	*
	* Sends an event to the consumer to use.
	*
	* @param    anEvent The event for the consumer to consume.
	*/
	public void update(Event anEvent)
	{
		// Routes through set(Terminate), which stops the components but does not set
		// theStopNotified, so begin() stays blocked until stop() is called.
		if (anEvent.getObjectId().equals(FinalShutdown.kOid))
		{
			try
			{
				set(Terminate.kOid, new Object());
			}
			catch (Exception e)
			{
				DEBUG.Log("Application", "update: terminate set failed", new StackTraceDebugModel(e));
			}
		}
	} // update


	public SetResult set(ObjectId anOid, Object aValue) throws InvalidObjectIdException
	{
		SetResult aSetResult = new SetResult();

		if (anOid.equals(Terminate.kOid))
		{
			theComponentManager.stopAllComponents();
			aSetResult.setSuccessful(true);		
		}
		else if (anOid.equals(Debug.kOid))
		{
			try
			{
				// The three settings are applied in order, so if a later read fails, the settings
				// already applied stay in effect.
				DEBUG.SetLogging(((Boolean) (thePermanentStorage.readData(getComponentID(), kDebugLoggingEnabledIdentifier))).booleanValue());
				DEBUG.SetTracing(((Boolean) (thePermanentStorage.readData(getComponentID(), kDebugTracingEnabledIdentifier))).booleanValue());
				DEBUG.SetOutputStream(DEBUG.CreateFileOutputStream((String)(thePermanentStorage.readData(getComponentID(), kDebugLoggingFileName))));
			}
			catch (Exception e)
			{
				DEBUG.Log("Application", "Application could not get debug info from permanent storage");
			}
		}
		else
		{
			DEBUG.Log("Application", "set: Bad object ID.", new ParameterDebugModel(anOid));
			throw new InvalidObjectIdException();
		}
		
		return aSetResult;
	}

	
	public GetResult get(ObjectId anOid) throws InvalidObjectIdException, CommunicationException
	{
		GetResult aGetResult = new GetResult();
		// The component list comes from the component manager; the directory values come from the
		// Directory built in begin().
		if (anOid.equals(Listof.kOid))
		{
			aGetResult.setValue(theComponentManager.get(anOid));
		}
		else if (anOid.equals(CurrentDirectory.kOid))
		{
			aGetResult.setValue(theDirectory.getFullApplicationDirectory());
		}
		else if (anOid.equals(ComponentDirectory.kOid))
		{
			aGetResult.setValue(theDirectory.getFullComponentDirectory());
		}
		else if (anOid.equals(ExeDirectory.kOid))
		{
			aGetResult.setValue(theDirectory.getExeDirectory());
		}
		else if (anOid.equals(Name.kOid))
		{
			aGetResult.setValue(new String(theApplicationName));
		}
		else if (anOid.equals(M11VersionNumber.kOid))
		{
			// Reports the architecture version, not the component version that getComponentVersion
			// returns.
			aGetResult.setValue(new String(theArchitectureVersion));
		}
		else
		{
			DEBUG.Log("Application", "get: Bad object ID.", new ParameterDebugModel(anOid));
			throw new InvalidObjectIdException();
		}

		return aGetResult;
	}


	public GetResult get(ObjectId anOid, int aType) throws InvalidObjectIdException, CommunicationException
	{
		GetResult aGetResult = null;
		Availability theAvailability = null;

		// Kind of meta-data requested for the object id
		switch(aType)
		{
			case 0:
			{
				aGetResult = get(anOid);
			} break;

			case 1:
			{
				// Example: get(Add.kOid, 1) yields Availability(true), while get(Name.kOid, 1)
				// yields Availability(false).
				if (anOid.equals(Listof.kOid))
				{
					theAvailability = new Availability(true);
					aGetResult = new GetResult();
					aGetResult.setValue(theAvailability);
				}
				else if (anOid.equals(Add.kOid))
				{
					theAvailability = new Availability(true);
					aGetResult = new GetResult();
					aGetResult.setValue(theAvailability);
				}
				else if (anOid.equals(Remove.kOid))
				{
					theAvailability = new Availability(true);
					aGetResult = new GetResult();
					aGetResult.setValue(theAvailability);
				}
				else
				{
					theAvailability = new Availability(false);
					aGetResult = new GetResult();
					aGetResult.setValue(theAvailability);
				}
			} break;

			case 2:
			{
				aGetResult = new GetResult();
				aGetResult.setError();
			} break;

			case 3:
			{
				aGetResult = new GetResult();
				aGetResult.setError();
			} break;

			default:
			{
				DEBUG.Log("Application", "get: Bad object ID or type (anOid, type)",
					new ParameterDebugModel(anOid, new Integer(aType)));
				throw new InvalidObjectIdException();
			} 
		}

		return aGetResult;
	}


	public GetResult get(ObjectId anOid, Object aSelector) throws InvalidObjectIdException
	{
		// Selector-based reads are not offered for any id.
		throw new InvalidObjectIdException();
	}


	/**
	* getSupportedOids
	*
	* @return    a list of supported Oids.
	*/
	public Enumeration getSupportedOids()
	{
		// theSupportedOids is created only in begin(), so this must not be called before startup
		// has reached that point.
		return theSupportedOids.elements();
	} // getSupportedOids


	/**
	* ConsolidatorApplication
	*
	* Creates a new ConsolidatorApplication object.
	* Default constructor - private as Singleton
	*/
	private ConsolidatorApplication()
	{
		super();
	}


	private void begin(String configurationFileName) throws MissingResourceException
	{
		theSupportedOids = new Vector();
		theSupportedOids.addElement(Listof.kOid);
		theSupportedOids.addElement(Remove.kOid);
		theSupportedOids.addElement(Add.kOid);
		theSupportedOids.addElement(ComponentDirectory.kOid);
		theSupportedOids.addElement(CurrentDirectory.kOid);
		theSupportedOids.addElement(ExeDirectory.kOid);
		theSupportedOids.addElement(Group.kOid);
		theSupportedOids.addElement(Name.kOid);
		theSupportedOids.addElement(M11VersionNumber.kOid);

		try
		{
			// A failure here is only logged, and the steps below go on using thePermanentStorage.
			thePermanentStorage = PermanentStorageFactory.Create(storageValue);
		} 
		catch (Exception e) 
		{
			DEBUG.Log("Application.begin error: " + e.toString());
		}


		try
		{
			theApplicationName = (String)(thePermanentStorage.readData(this.getComponentID(), kApplicationNameIdentifier));
		}
		catch (StorageEntryException e)
		{
			DEBUG.Log("Application", "Application Name or copyright was not found - using default.");
		}

		try
		{
			DEBUG.SetLogging(((Boolean) (thePermanentStorage.readData(getComponentID(), kDebugLoggingEnabledIdentifier))).booleanValue());
			DEBUG.SetTracing(((Boolean) (thePermanentStorage.readData(getComponentID(), kDebugTracingEnabledIdentifier))).booleanValue());
			DEBUG.SetOutputStream(DEBUG.CreateFileOutputStream((String)(thePermanentStorage.readData(getComponentID(), kDebugLoggingFileName))));
		}
		catch (Exception e)
		{
			DEBUG.Log("Application", "Application could not get debug info from permanent storage");
		}

		theDirectory = new Directory(thePermanentStorage);
			
		DEBUG.Trace("Created thePermanentStorage");

		theDataBus = new DataBus();
		theEventBus = new EventBus();

		DEBUG.Trace("Created EventBus DataBus");

		// Create the M11ComponentManager
		theComponentManager = new M11ComponentManager();
		// The manager must be given the buses and storage before addM11Components and start().
		theComponentManager.init(theDataBus, theEventBus, thePermanentStorage);

		DEBUG.Trace("Created theComponentManager");

		// Create the component factory
		theComponentFactory = new ComponentFactory();

		Vector components = theComponentFactory.createAll();
		
		// The application itself is managed as one of the components
		components.addElement(this);

		
		// Get an enumeration to the components
		Enumeration enumerator = components.elements();
		Vector myComponents = new Vector();

		while (enumerator.hasMoreElements())
		{
			// Each element must implement IM11Component; otherwise the cast throws and startup
			// aborts.
			myComponents.addElement((IM11Component) enumerator.nextElement());
		}

		DEBUG.Trace("Created all components");

		theComponentManager.addM11Components(myComponents);

		// Application: All components received started call.
		theComponentManager.start();

		DEBUG.Trace(" ");
		DEBUG.Trace("Application:   All components have received started call. ");
		DEBUG.Trace(" ");

		// Published only after start() returns, so consumers of AllComponentsStarted can rely on
		// every component having started.
		theEventBus.update(new Event(AllComponentsStarted.kOid));

		theAllStartedFlag = true;

		try
		{
			synchronized(theSleepObject)
			{
				// Blocks the startup thread here until stop() notifies the same lock object, so
				// begin() and run() do not return while the components are running. If stop()
				// has already finished before this point, the wait is skipped.
				while (!theStopNotified)
				{
					theSleepObject.wait();
				}
			}
		}
		catch (Exception e)
		{
			// An interrupt while waiting lands here, after which begin() returns as if stopped.
			DEBUG.Log("Application", "Application Terminated", new StackTraceDebugModel(e));
		}

		DEBUG.Log("Application Terminated");

	} // begin
}
