/*
 * Hosts the RS232 power source as a component. init builds a Configuration from permanent storage,
 * picks a device translator from the SignalingType entry, and wires a state monitor and data
 * object manager around it. start opens the device and starts the manager, and stop shuts both
 * down. The fields set in init are used by start and getInterface, so init has to run first.
 * getInterface hands out the data object manager for the data source and event consumer ids and
 * the state monitor for the event producer id.
 */
package com.meldevo.m11.components.PowerSource;

import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.component.ComponentFailureException;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.component.IComponent;
import com.meldevo.m11.arch.m11component.IM11Component;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.arch.storage.ITemporaryStorage;
import com.meldevo.m11.arch.storage.StorageEntryException;
import com.meldevo.m11.components.PowerSource.Interfaces.IConfiguration;
import com.meldevo.m11.components.PowerSource.Interfaces.IDataObjectManager;
import com.meldevo.m11.components.PowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.PowerSource.Interfaces.IStateMonitor;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.arch.interfaces.DataSource;
import com.meldevo.m11.ds.arch.interfaces.EventConsumer;
import com.meldevo.m11.ds.arch.interfaces.EventProducer;
import com.meldevo.m11.ds.arch.interfaces.M11Component;

public class PowerSource implements IComponent, IM11Component
{
	//
	// Name of this component
	//
	private static final String	kComponentName = "RS232Power Source";
	/**
	 * getComponentID returns this shared id, which init passes both to readData and to the
	 * Configuration constructor.
	 */
	private static final ComponentID kComponentId = new ComponentID("RS232Power Source");
	private static final String	kComponentVersion = "1.0.0";
	public static final String kDebugGroupId = "RS232PowerSource";
    /**
     * Storage key read in init; only an exact match with kSmartSignaling selects DeviceTranslator.
     */
    private static final String kSignalingType = "SignalingType";
    private static final String kSmartSignaling = "Smart";
	private IPermanentStorage		thePermanentStorage;
	private IDeviceTranslator		theDeviceTranslator;
	private IStateMonitor			theStateMonitor;
	private IDataObjectManager		theDataObjectManager;
	private IConfiguration			theConfiguration;
	/**
	 * Starts false and is set once in stop and never cleared, so stop's teardown runs at most once
	 * per instance.
	 */
	private boolean					theQuitFlag;

	/**
	 * Shutdown hook that calls stop; because of theQuitFlag, a hook run after an explicit stop
	 * does nothing more.
	 */
	private static class ShutdownThread extends Thread {
	    
        /** shutdown thread for this component
         */
	    
	    private PowerSource thePowerSource;
	    
        public ShutdownThread (PowerSource thePowerSource) {
            if (M11Debug.Invocations) M11Debug.enter(this);
            this.thePowerSource = thePowerSource;
            if (M11Debug.Invocations) M11Debug.exit(this);
        }
        
        public void run() {
            if (M11Debug.Invocations) M11Debug.enter(this);
            if (M11Debug.Development) M11Debug.log(M11Debug.kSeverityDevelopment, "Shutting down PowerSource component");
            thePowerSource.stop();
            if (M11Debug.Invocations) M11Debug.exit(this);
        }
	}

	public PowerSource()
	{
		
	}


	
	/****************************************************************************************
	 * Implementation of IComponent Interface
	 ***************************************************************************************/
	/**
	 * Initialize the component.  Register a shutdown hook that calls stop(), create the
	 * configuration object, then set up the translator, the state monitor and the data
	 * object manager.
	 */
	public void init(IPermanentStorage pPermanentStorage) throws ComponentFailureException
	{
		String	theSignalingType = null;
		
		if(M11Debug.Invocations){M11Debug.enter(this);}

		// The hook is registered before the storage check, so it stays registered even when init
		// throws below; stop skips null fields, so that is harmless.
		ShutdownThread t = new ShutdownThread(this);
		Runtime.getRuntime().addShutdownHook(t);
		
		if (pPermanentStorage != null)
		{
			thePermanentStorage = pPermanentStorage;
		}
		else
		{
			if(M11Debug.Critical)M11Debug.log("PowerSource: Permanent Storage was null");
			throw(new ComponentFailureException());
		}
		
		theConfiguration = new Configuration(thePermanentStorage, getComponentID());
		if (theConfiguration == null)
		{
			if(M11Debug.Development)M11Debug.log("PowerSource: theConfiguration was null");
			throw(new ComponentFailureException());			
		}
		
        // A missing SignalingType entry falls back to smart signaling.
        try { 
            theSignalingType = (String)thePermanentStorage.readData(getComponentID(), kSignalingType);
        } catch(StorageEntryException see) {
            theSignalingType = kSmartSignaling; //if entry isn't found in the .cfg file assume smart signaling
        }

		try
		{
            // Case-sensitive equals: a value such as "smart" or "Simple" selects
            // SimpleSignalingDeviceTranslator.
            if (theSignalingType.equals(kSmartSignaling)) {
                theDeviceTranslator = new DeviceTranslator(theConfiguration);            
            } else {
                theDeviceTranslator = new SimpleSignalingDeviceTranslator(theConfiguration);            
            }
    		// The manager is built last because it takes the state monitor, translator and
    		// configuration.
    		theStateMonitor = new StateMonitor();
    		theDataObjectManager = new DataObjectManager(theStateMonitor, theDeviceTranslator, theConfiguration);
		}
		catch (Exception e)
		{
			// Any exception from the constructors, including storage reads in DeviceTranslator,
			// becomes a ComponentFailureException; its message is only logged.
			if(M11Debug.Critical)M11Debug.log("PowerSource Init FAILED " + e.getMessage());
			throw(new ComponentFailureException());
		}
		
		/*
		 * Do not start component in init
		 */

		if(M11Debug.Invocations){M11Debug.exit(this);}
	}


    
	

	
	/**
	 * Start the component.  Open the device, then call start() on the data object manager.
	 */
	public void start() throws ComponentFailureException
	{
		if(M11Debug.Invocations){M11Debug.enter(this);}
		
		 
		// A failure to open the port is logged, not thrown, so the manager still starts and start
		// returns normally with the device left closed.
		try {
		    theDeviceTranslator.openDevice();
		} catch (Exception e) {
			if(M11Debug.Critical)M11Debug.log("Power Source failed to open device" + e.getMessage());
		}
		
		theDataObjectManager.start();

		if(M11Debug.Invocations){M11Debug.exit(this);}
	}


	
	/**
	 * The temporary storage argument is ignored; this just delegates to start().
	 */
	public void start(ITemporaryStorage theTemporaryStorage) throws ComponentFailureException
	{
		
		if(M11Debug.Invocations){M11Debug.enter(this);}
		

		start();
		

		if(M11Debug.Invocations){M11Debug.exit(this);}
	}


	
	/**
	 * Stop the component.  Stop the data object manager, then close the translator
	 */
	public void stop()
	{
		if(M11Debug.Invocations){M11Debug.enter(this);}

		// Guard against double teardown when stop is called explicitly and again by the shutdown
		// hook.
		if (!theQuitFlag)
		{
			theQuitFlag = true;

			// The manager is stopped before the device is closed, and both references are dropped.
			if(theDataObjectManager!=null)
			{
				theDataObjectManager.stop();
				theDataObjectManager = null;
			}

			if (theDeviceTranslator!=null)
			{
				theDeviceTranslator.closeDevice();
				theDeviceTranslator = null;
			}
		}
		
		if(M11Debug.Invocations){M11Debug.exit(this);}
	}

	
	
	public void stop(ITemporaryStorage theTemporaryStorage)
	{
		
		if(M11Debug.Invocations){M11Debug.enter(this);}

		stop();
		
		if(M11Debug.Invocations){M11Debug.exit(this);}
	}
	
	
	
	/**
	 * Suspend and resume do nothing beyond debug tracing.
	 */
	public void suspend()
	{
		if(M11Debug.Invocations){M11Debug.enter(this);}
		
		if(M11Debug.Invocations){M11Debug.exit(this);}	
	}
	
	

	public void resume()
	{
		if(M11Debug.Invocations){M11Debug.enter(this);}
		

		
		if(M11Debug.Invocations){M11Debug.exit(this);}		
	}


	
	/**
	 * Allow clients to query the interfaces that we expose to them.
	 */
	public Object getInterface(ObjectId pObjectId) throws InvalidObjectIdException
	{

		if(M11Debug.Invocations){M11Debug.enter(this);}
		
		
		Object					theReturnValue = null;

		// Ids other than these three yield null rather than an exception, and all three yield null
		// before init.
		if (pObjectId.equals(DataSource.kOid))
		{
			theReturnValue = theDataObjectManager;
		}
		else if(pObjectId.equals(EventProducer.kOid))
		{
			theReturnValue = theStateMonitor;
		}
		else if(pObjectId.equals(EventConsumer.kOid))
		{
			theReturnValue = theDataObjectManager;
		}

		if(M11Debug.Invocations){M11Debug.exit(this);}
		
		return(theReturnValue);
	}
	
	
	
	/********************************************************************
	 * Implementation of IM11Component Interface
	 ********************************************************************/	
	
	public Object getInstanceOf(ObjectId pOid)
	{
		if(M11Debug.Invocations){M11Debug.enter(this);}
		
		PowerSource		thePowerSource=null;

		// Returns this component only for the M11Component id, otherwise null.
		if (pOid.equals(M11Component.kOid))
		{
			thePowerSource = this;
		}

		if(M11Debug.Invocations){M11Debug.exit(this);}
		
		return(thePowerSource);
	}
	
	
	/********************************************************************
	 * Component identification
	 ********************************************************************/	
	public String getComponentName()
	{
		if(M11Debug.Invocations){M11Debug.enter(this);}
		
		if(M11Debug.Invocations){M11Debug.exit(this);}
		
		return(kComponentName);
	}
	
	
	
	public ComponentID getComponentID()
	{
		if(M11Debug.Invocations){M11Debug.enter(this);}
		
		if(M11Debug.Invocations){M11Debug.exit(this);}
		
		return(kComponentId);
	}



	public String getComponentVersion()
	{
		if(M11Debug.Invocations){M11Debug.enter(this);}
		
		if(M11Debug.Invocations){M11Debug.exit(this);}
		
		return(kComponentVersion);
	}
	
}//end of PowerSource
