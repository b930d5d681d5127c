/*
 * Wraps an IndependentPowerSource so the framework can use it as a component, a data source and an
 * event consumer. init reads the DeviceURL entry from permanent storage and then builds a
 * translator, a data object creator, a detector and the power source from it, in that order.
 * start, stop, suspend and resume change one shared state number, and get and set pass through to
 * the power source only while that number is 2. update turns the events listed by
 * getConsumedEvents into start, suspend and resume calls on the power source's communication. init
 * must succeed before events or data calls arrive, because those paths use
 * theIndependentPowerSource directly.
 */
package com.meldevo.m11.components.USBPowerSource;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.component.ComponentFailureException;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.component.IComponent;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.arch.event.IEventConsumer;
import com.meldevo.m11.arch.event.IEventProducer;
import com.meldevo.m11.arch.m11component.IM11Component;
import com.meldevo.m11.arch.m11component.M11ComponentSynchronizer;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.arch.storage.ITemporaryStorage;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IConfiguration;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IDataObjectCreator;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IDeviceDetector;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.arch.interfaces.DataSource;
import com.meldevo.m11.ds.arch.interfaces.EventConsumer;
import com.meldevo.m11.ds.arch.interfaces.EventProducer;
import com.meldevo.m11.ds.arch.interfaces.M11Component;
import com.meldevo.m11.ds.events.internalEvents.application.AllComponentsStarted;
import com.meldevo.m11.ds.events.internalEvents.application.OSPowerResume;
import com.meldevo.m11.ds.events.internalEvents.application.OSPowerSuspend;

import java.util.Enumeration;
import java.util.Vector;

public class USBPowerSource implements IComponent, IM11Component, IEventConsumer, IDataSource
{
	private static final String kComponentName = "USBPowerSource";
	private static final String kComponentVersion = "1.0.0";
	/**
	 * Built from the component name and used as the key for the DeviceURL read in init and for the
	 * Configuration, so renaming the component changes which stored settings are found.
	 */
	private static final ComponentID kComponentID = new ComponentID(kComponentName);

	// Event Producer Related Data
	private Vector theEventProducers = new Vector();

	// Component State (1 = offline, 2 = running, 3 = suspended)
	private M11ComponentSynchronizer theState;

	// Component Contained Objects
	private IPermanentStorage thePermanentStorage;
	private IConfiguration theConfiguration;
	/**
	 * Holds the object that does the device work. It is null before init and after stop, and
	 * getInterface hands it out as the EventProducer.
	 */
	private IndependentPowerSource theIndependentPowerSource;
	private IDataObjectCreator theDataObjectCreator;
	private IDeviceTranslator theDeviceTranslator;
	private IDeviceDetector theDeviceDetector;

	public USBPowerSource()
	{
		if(M11Debug.Invocations){ M11Debug.enter(this); }

 		if (M11Debug.Development)
		{
			M11Debug.log("USBPowerSource constructed");
		}

		// Create the state of this component, starting offline
		theState = new M11ComponentSynchronizer(1);

		if(M11Debug.Invocations){ M11Debug.exit(this); }
	}

	//
	// Methods implementations: IComponent
	//
	public Object getInstanceOf(ObjectId anInstanceID)
		throws InvalidObjectIdException
	{
		if(M11Debug.Invocations){ M11Debug.enter(this); }

		Object lComponent = null;

		// Only M11Component.kOid is accepted, and it returns this object; every other id throws
		// instead of returning null.
		if (anInstanceID.equals(M11Component.kOid))
		{
			lComponent = this;
		}
		else
		{
			throw new InvalidObjectIdException("getInstanceOf: Invalid Instance");
		}

		if(M11Debug.Invocations){ M11Debug.exit(this); }

		return lComponent;
	}


	/**
	 * Method init.
	 * @throws ComponentFailureException
	 */
	public void init(IPermanentStorage aPermanentStorage)
		throws ComponentFailureException
	{
		if(M11Debug.Invocations){ M11Debug.enter(this); }

		// Without storage, neither the Configuration nor the DeviceURL can be read, so init fails
		// at once.
		if(null == aPermanentStorage)
		{
			if (M11Debug.Development)
			{
				M11Debug.log("init: Permanent Storage was null");
			}

			throw new ComponentFailureException("init: Permanent Storage was null");
		}
		else
		{
			thePermanentStorage = aPermanentStorage;
			// This one Configuration is shared by the translator, the data object creator and the
			// power source built below.
			theConfiguration = new Configuration( thePermanentStorage, kComponentID );
		}

		// Get the device URL type
		String lDeviceURLString = "";
		// Any exception from the read, including a ClassCastException when the stored value is not
		// a String, becomes a ComponentFailureException and the original cause is dropped.
		try
		{
			Object lObject = thePermanentStorage.readData(kComponentID, "DeviceURL");
			lDeviceURLString = (String)lObject;
		}
		catch( Exception e )
		{
			if(M11Debug.Development)
			{
				M11Debug.log("init: Unable to determine device URL");
			}
			throw new ComponentFailureException("init: Unable to determine device URL");
		}

		// Create the pieces
		theDeviceTranslator = USBFactory.createDeviceTranslator( lDeviceURLString, theConfiguration );
		if( null != theDeviceTranslator )
		{
			theDataObjectCreator = USBFactory.createDataObjectCreator( lDeviceURLString, theConfiguration, theDeviceTranslator );
			if( null != theDataObjectCreator )
			{
				theDeviceDetector = USBFactory.createDeviceDetector( lDeviceURLString, theDeviceTranslator, theDataObjectCreator );
				if( null != theDeviceDetector )
				{
					// Any exception from building or initialising the power source is wrapped the
					// same way. Fields already set by the factory calls keep their values.
					try
					{
						theIndependentPowerSource = new IndependentPowerSource(theConfiguration, theDeviceTranslator, theDataObjectCreator, theDeviceDetector);
						theIndependentPowerSource.init();
					}
					catch( Exception e )
					{
						if(M11Debug.Development)
						{
							M11Debug.log("init: Independent PowerSource failure");
						}
						throw new ComponentFailureException("init: Independent PowerSource failure");
					}
				}
				else
				{
					if(M11Debug.Development)
					{
						M11Debug.log("init: Unable to create dev detector for "+lDeviceURLString);
					}
					throw new ComponentFailureException("init: Unable to create dev detector for "+lDeviceURLString);
				}
			}
			else
			{
				if(M11Debug.Development)
				{
					M11Debug.log("init: Unable to create DOC for "+lDeviceURLString);
				}
				throw new ComponentFailureException("init: Unable to create DOC for "+lDeviceURLString);
			}
		}
		else
		{
			if(M11Debug.Development)
			{
				M11Debug.log("init: Unable to create dev xlator for "+lDeviceURLString);
			}
			throw new ComponentFailureException("init: Unable to create dev xlator for "+lDeviceURLString);
		}
		

		if(M11Debug.Invocations){ M11Debug.exit(this); }
	}


	/**
	 * Method start.
	 * @throws ComponentFailureException
	 */
	public void start()
		throws ComponentFailureException
	{
		if(M11Debug.Invocations){ M11Debug.enter(this); }

		// Set the state of this component to running
		theState.setState(2);

		if(M11Debug.Invocations){ M11Debug.exit(this); }
	}

	/**
	 * Method start.
	 * @param aTemporaryStorage
	 * @throws ComponentFailureException
	 */
	public void start(ITemporaryStorage aTemporaryStorage)
		throws ComponentFailureException
	{
		if(M11Debug.Invocations){ M11Debug.enter(this); }

		// The temporary storage argument is ignored; this just runs the plain start.
		start();

		if(M11Debug.Invocations){ M11Debug.exit(this); }

	}


	public void stop( )
	{
		if(M11Debug.Invocations){ M11Debug.enter(this); }

		
		// Set the state of this component to offline
		theState.setState(1);

		// The null check covers stop called before a successful init, or called twice.
		if( null != theIndependentPowerSource )
		{
			theIndependentPowerSource.stopCommunicating( );
		}
		// With every piece released, only a new init rebuilds them; start alone would put the
		// state back to 2 but leave theIndependentPowerSource null.
		theIndependentPowerSource = null;
		theDataObjectCreator      = null;
		theDeviceTranslator       = null;
		theDeviceDetector         = null;

		if(M11Debug.Invocations){ M11Debug.exit(this); }

	}

	/**
	 * Method stop.
	 * @param aTemporaryStorage
	 */
	public void stop( ITemporaryStorage aTemporaryStorage )
	{
		if(M11Debug.Invocations){ M11Debug.enter(this); }

		stop();

		if(M11Debug.Invocations){ M11Debug.exit(this); }
	}

	public void suspend()
	{
		if(M11Debug.Invocations){ M11Debug.enter(this); }

		// State 3 makes get and set return errors. Device communication is only suspended by the
		// OSPowerSuspend event in update, not here.
		theState.setState(3);

		if(M11Debug.Invocations){ M11Debug.exit(this); }

	}

	public void resume()
	{
		if(M11Debug.Invocations){ M11Debug.enter(this); }

		// This only restores state 2; communication resumes through the OSPowerResume event.
		theState.setState(2);

		if(M11Debug.Invocations){ M11Debug.exit(this); }
	}

	public Object getInterface(ObjectId anInterfaceID) throws InvalidObjectIdException
	{
		if(M11Debug.Invocations){ M11Debug.enter(this); }

		Object lInterface;

		// The DataSource and EventConsumer ids return this object, but EventProducer returns the
		// inner power source, so events come from it; before init that value is null.
		if( anInterfaceID.equals(DataSource.kOid) )
		{
			lInterface = this;
		}
		else if( anInterfaceID.equals(EventProducer.kOid) )
		{
			lInterface = theIndependentPowerSource;
		}
		else if( anInterfaceID.equals(EventConsumer.kOid) )
		{
			lInterface = this;
		}
		else
		{
			if (M11Debug.Development)
			{
				M11Debug.log("getInterface: bad interfac ID (anInterfaceID:"+anInterfaceID.toString()+")");
			}

			throw new InvalidObjectIdException("Interface Not Supported");
		}

		if(M11Debug.Invocations){ M11Debug.exit(this); }

		return lInterface;

	}

	//
	//Event Producer Related Methods
	//
	public void registerEventProducer(IEventProducer anEventProducer)
	{
		if(M11Debug.Invocations){ M11Debug.enter(this); }

		// A null producer is ignored instead of being stored.
		if( anEventProducer != null )
	 	{
			theEventProducers.addElement(anEventProducer);
		}

		if(M11Debug.Invocations){ M11Debug.exit(this); }
	}

	public void unRegisterEventProducer(IEventProducer anEventProducer)
	{
		if(M11Debug.Invocations){ M11Debug.enter(this); }

		if( anEventProducer != null )
	 	{
			// Vector.removeElement removes only the first equal entry, so a producer registered
			// twice stays registered once.
			theEventProducers.removeElement(anEventProducer);
		}

		if(M11Debug.Invocations){ M11Debug.exit(this); }

	}

	//
	//Event Consumer Related Methods
	//
	public Enumeration getConsumedEvents()
	{
		if(M11Debug.Invocations){ M11Debug.enter(this); }

		// A new Vector is built on each call. These three ids are exactly the events that update
		// acts on.
		Vector lEvents = new Vector();

		lEvents.addElement(AllComponentsStarted.kOid);
		lEvents.addElement(OSPowerSuspend.kOid);
		lEvents.addElement(OSPowerResume.kOid);

		if(M11Debug.Invocations){ M11Debug.exit(this); }
 
		return lEvents.elements();
	}

	/**
	 * Method getComponentName.
	 * @return String
	 */
	public String getComponentName()
	{
		if(M11Debug.Invocations){ M11Debug.enter(this); }
		if(M11Debug.Invocations){ M11Debug.exit(this); }
		return kComponentName;
	}

	/**
	 * Method getComponentID.
	 * @return ComponentID
	 */
	public ComponentID getComponentID()
	{
		if(M11Debug.Invocations){ M11Debug.enter(this); }
		if(M11Debug.Invocations){ M11Debug.exit(this); }
		return kComponentID;
	}

	/**
	 * Method getComponentVersion.
	 * @return String
	 */
	public String getComponentVersion()
	{
		if(M11Debug.Invocations){ M11Debug.enter(this); }
		if(M11Debug.Invocations){ M11Debug.exit(this); }
		return kComponentVersion;
	}

	//
	//IDataSource Methods
	//
	public GetResult get(ObjectId aDsOid) throws InvalidObjectIdException,CommunicationException
	{
		if(M11Debug.Invocations){ M11Debug.enter(this); }

		GetResult lGetResult = new GetResult();

		// Only state 2 reaches the power source, with offset 0. In state 1 or 3 the caller gets a
		// fresh GetResult marked as an error rather than an exception.
		if((theState.getState() == 2))
		{
			lGetResult = theIndependentPowerSource.get(aDsOid,0);
		}
		else
		{
			if (M11Debug.Development)
			{
				M11Debug.log("Get: PowerSource not Running");
			}

			lGetResult.setError();
		}

		if(M11Debug.Invocations){ M11Debug.exit(this); }

		return lGetResult;
	}

	public GetResult get(ObjectId aDsOid,int anOffset) throws InvalidObjectIdException,CommunicationException
	{
		if(M11Debug.Invocations){ M11Debug.enter(this); }

		GetResult lGetResult = new GetResult();

		// Same state rule as above, but the caller's offset is passed through unchanged.
		if((theState.getState() == 2))
		{
			lGetResult = theIndependentPowerSource.get(aDsOid,anOffset);
		}
		else
		{
			if (M11Debug.Development)
			{
				M11Debug.log("Get: PowerSource not Running");
			}

			lGetResult.setError();
		}

		if(M11Debug.Invocations){ M11Debug.exit(this); }

		return lGetResult;
	}

	public GetResult get(ObjectId aDsOid,Object anIndexObject) throws InvalidObjectIdException,CommunicationException
	{
		if(M11Debug.Invocations){ M11Debug.enter(this); }

		GetResult lGetResult = new GetResult();

		if((theState.getState() == 2))
		{
			// Same state rule as above; the index object is handed to the power source as given.
			lGetResult = theIndependentPowerSource.get(aDsOid,anIndexObject);
		}
		else
		{
			if (M11Debug.Development)
			{
				M11Debug.log("Get: PowerSource not Running");
			}

			lGetResult.setError();
		}

		if(M11Debug.Invocations){ M11Debug.exit(this); }

		return lGetResult;
	}

	public SetResult set(ObjectId aDsOid,Object aValue)
		throws InvalidValueException,InvalidObjectIdException, CommunicationException
	{
		if(M11Debug.Invocations){ M11Debug.enter(this); }

		SetResult lSetResult = new SetResult();

		// When the state is not 2, nothing reaches the device and the result reports successful as
		// false.
		if((theState.getState() == 2))
		{
			lSetResult = theIndependentPowerSource.set(aDsOid,aValue);
		}
		else
		{
			if (M11Debug.Development)
			{
				M11Debug.log("Set: PowerSource not running");
			}

			lSetResult.setSuccessful(false);
		}

		if(M11Debug.Invocations){ M11Debug.exit(this); }

		return lSetResult;
	}

	public Enumeration getSupportedOids()
	{

		if(M11Debug.Invocations){ M11Debug.enter(this); }

		if(M11Debug.Invocations){ M11Debug.exit(this); }

 		// Unlike get and set, this has no state check and asks the power source directly.
 		return theIndependentPowerSource.getSupportedOids();
	}

	public void update(Event anEvent)
	{
		if(M11Debug.Invocations){ M11Debug.enter(this); }

		// Null events, inactive events and events with no object id are all ignored.
		if( (null!=anEvent)&&(anEvent.isActive()) )
		{
			ObjectId lEventOid = anEvent.getObjectId();

			if( null!=lEventOid )
			{
				// The state number is not consulted here, so these events reach the power source
				// whether or not start has run. Any other event id falls through and does nothing.
				if( AllComponentsStarted.kOid.equals(lEventOid) )
				{
					theIndependentPowerSource.startCommunicating( );
				}
				else if( OSPowerSuspend.kOid.equals(lEventOid) )
				{
					theIndependentPowerSource.suspendCommunicating( );
				}
				else if( OSPowerResume.kOid.equals(lEventOid) )
				{
					theIndependentPowerSource.resumeCommunicating( );
				}
			}
		}

		if(M11Debug.Invocations){ M11Debug.exit(this); }

	}
}
