/*
 * Exposes a shutdown step as a component driven by object IDs: init reads saved settings from
 * permanent storage, loads a native library and asks it whether the target service is installed,
 * then builds the list of supported OIDs. start reads the shutdownerlet directory from the data
 * source given to setDataSource, so setDataSource has to be called before start. get answers with
 * the current settings and a derived recommendation. set updates and persists settings, or on the
 * Shutdown OID launches the configured executable through a DelayedExeRunner that a later cancel
 * request can stop. stop and start with temporary storage carry three state values across a
 * restart in a fixed order, and suspend and resume flip a flag that gates every get and set.
 */
package com.meldevo.m11.components.Shutdownerlets.IISShutdownerlet;

import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.component.ComponentFailureException;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.component.IComponent;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IDataConsumer;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.arch.m11component.IM11Component;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.arch.storage.ITemporaryStorage;
import com.meldevo.m11.components.Shutdownerlets.IISShutdownerlet.Formatters.IISShutdownerletNameFormatter;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.arch.interfaces.DataConsumer;
import com.meldevo.m11.ds.arch.interfaces.DataSource;
import com.meldevo.m11.ds.arch.interfaces.M11Component;
import com.meldevo.m11.ds.host.operatingSystemGroup.OSShutdownType;
import com.meldevo.m11.ds.services.shutdownGroup.capabilitiesGroup.IIS;
import com.meldevo.m11.ds.services.shutdownGroup.capabilitiesGroup.OSshutdown;
import com.meldevo.m11.ds.services.shutdownGroup.shutdownerletGroup.AskConfigAgain;
import com.meldevo.m11.ds.services.shutdownGroup.shutdownerletGroup.Available;
import com.meldevo.m11.ds.services.shutdownGroup.shutdownerletGroup.CancelShutdownerletRun;
import com.meldevo.m11.ds.services.shutdownGroup.shutdownerletGroup.DelayBeforeExecuting;
import com.meldevo.m11.ds.services.shutdownGroup.shutdownerletGroup.Enabled;
import com.meldevo.m11.ds.services.shutdownGroup.shutdownerletGroup.ID;
import com.meldevo.m11.ds.services.shutdownGroup.shutdownerletGroup.Name;
import com.meldevo.m11.ds.services.shutdownGroup.shutdownerletGroup.RecommendConfig;
import com.meldevo.m11.ds.services.shutdownGroup.shutdownerletGroup.Shutdown;
import com.meldevo.m11.ds.services.shutdownGroup.shutdownerletGroup.ShutdownerletDirectory;
import com.meldevo.m11.ds.services.shutdownGroup.shutdownerletGroup.TimeToExecute;
import com.meldevo.util.OEMDebug.OEMDebug;
import com.meldevo.util.thread.DelayedExeRunner;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

/**
 *  Handles M11 shutdown activation and status information for the M11 component
 *  of the IISShutdownerlet.
 */

public class IISShutdownerlet implements IComponent, IM11Component, IDataSource, IDataConsumer
{
	/**
	 * Display name, returned by getComponentName and by get for the Name OID.
	 */
	private static final String kIISShutdownerletName = "Microsoft IIS";
	/**
	 * Key for this component's own settings in permanent storage; getComponentID wraps it in a new
	 * ComponentID on each call.
	 */
	private static final String kComponentId = "IISShutdownerlet";
	private final String kComponentVersion = "1.0.0";
	
	/**
	 * Gate checked by get and set; suspend clears it, resume and start set it again.
	 */
	private boolean theComponentIsEnabled = true;
	
	//Permanent Storage Data IDs
	private static final String kTotalExecutionTime = "TotalExecutionTime";
	/**
	 * Keys for permanent storage: the exe name and the DLL path are read under the shutdownerlet
	 * ID built from kShutdownerletCompId, and every other key under this component's own ID.
	 */
	private static final String kExecutionDelay = "ExecutionDelay";
	private static final String kShutdownExe = "ShutdownExe";
	private static final String kEnabledState = "Enabled";
	private static final String kDLLName = "DLLName";
	private static final String kDLLPath = "DLLPath";
	private static final String kShutdownerletCompId = "Shutdownerlets";
	private static final String kAskAgain = "AskAgain";
	
	//Defaults for permanent storage
	private final String kDefaultTotalTimeToExecute = "60";
	/**
	 * Fallback values; each field below starts from one of these and keeps it when the matching
	 * storage read in init fails.
	 */
	private final int kDefaultExecutionDelay = 0;
	private final boolean kDefaultAvailableState = false;
	private final boolean kDefaultEnabledState = false;
	private final String kDefaultShutdownExe = "appshut.exe";
	private final String kDefaultDLLName = "ShutdownIIS";
	private final boolean kDefaultAskAgain = true;
	
	//State Information
	private Integer theTotalTimeToExecute = new Integer(kDefaultTotalTimeToExecute);
	/**
	 * Current state, first filled from the defaults, then replaced by init from storage and by
	 * start(ITemporaryStorage) from a saved vector.
	 */
	private Integer theExecutionDelay = new Integer(kDefaultExecutionDelay);
	private Boolean theAvailableState = new Boolean(kDefaultAvailableState);
	private Boolean theEnabledState = new Boolean(kDefaultEnabledState);
	private String theExecutableName = kDefaultShutdownExe;
	private String theDLLName = kDefaultDLLName;
	/**
	 * Prefix joined directly to the DLL name when the shutdown command is built; left empty, the
	 * argument is just the file name, for example "ShutdownIIS.dll" with the defaults.
	 */
	private String theDLLPath = "";
	private Boolean theAskAgain = new Boolean(kDefaultAskAgain);
		
	//Communication Information
	private Vector theSupportedOids;
	/**
	 * Set through setDataSource and read only in start, to look up the shutdownerlet directory.
	 */
	private IDataSource theDataSource;
	
	//Names and Paths
	private IISShutdownerletNameFormatter theIISShutdownerletNameFormatter;
	
	//Permanent Storage 
	private IPermanentStorage thePermanentStorage;
	
	//Keep track of delayed exe's
	private Vector theDelayedExes = new Vector();
	
    /**
	 * 
	 * @param anInterfaceID
	 * @return aComponent
	 * @throws InvalidObjectIdException
	 */   


	public Object getInstanceOf(ObjectId anInterfaceID) throws InvalidObjectIdException
	{
		if (M11Debug.Invocations)
		{
			M11Debug.enter(this);
		}
		
		Object aComponent = null;
		
		// Only the M11Component OID yields a component, and the object returned is this instance
		// itself; every other ID is logged and rejected with InvalidObjectIdException.
		if (anInterfaceID.equals(M11Component.kOid))
		{
			aComponent = this;
			
			if (M11Debug.Invocations)
			{
				M11Debug.exit(this);
			}
			
			return aComponent;
		}
		
		if (M11Debug.Verbose) M11Debug.log(M11Debug.kSeverityVerbose, "Invalid anIntefaceID request");
		
		throw new InvalidObjectIdException();
	}

	/**
	 * Each stored value is read in its own try block, so a missing value or one of the wrong type
	 * keeps only that field at its default while the other values still load. The DLL name must be
	 * read before LoadDLL uses it, and the OID list is built last.
	 */
	public void init(IPermanentStorage aPermanentStorage)
	{
		if (M11Debug.Invocations)
		{
			M11Debug.enter(this);
		}
		
		thePermanentStorage = aPermanentStorage;
		
		//See if there's Total Execution time in data store
		try
		{
			// Both storage errors and a ClassCastException from a stored value of another type end
			// in the catch below, leaving the default in place.
			theTotalTimeToExecute = (Integer) thePermanentStorage.readData(getComponentID(), kTotalExecutionTime);
		}
		catch (Exception e)
		{
			// Stays at default value
			if (M11Debug.Verbose) M11Debug.log(M11Debug.kSeverityVerbose, 
					"Could not read total execution time.  Using default of " + theTotalTimeToExecute);
		}
		
		//See if there's DELAY BEFORE EXECUTING in data store		
		try
		{
			theExecutionDelay = (Integer) thePermanentStorage.readData(getComponentID(), kExecutionDelay);
		}
		catch (Exception e)
		{
			// Stays at default value
			if (M11Debug.Verbose) M11Debug.log(M11Debug.kSeverityVerbose, 
					"Could not read execution delay.  Using default of " + theExecutionDelay);
		}
		
		//See if there's SHUTDOWN EXECUTABLE NAME in data store
		try
		{
			// Read under the shutdownerlet ID, not this component's ID, unlike most settings here.
			theExecutableName = (String) thePermanentStorage.readData(getShutdownerletCompID(), kShutdownExe);
		}
		catch (Exception e)
		{
			// Stays at default value
			if (M11Debug.Verbose) M11Debug.log(M11Debug.kSeverityVerbose, 
					"Could not read exe name.  Using default of " + theExecutableName);
		}
		
		//See if there's ENABLE_STATE in data store
		try
		{
			theEnabledState = (Boolean) thePermanentStorage.readData(getComponentID(),kEnabledState);
		}
		catch (Exception e)
		{
			// Stays at default value
			if (M11Debug.Verbose) M11Debug.log(M11Debug.kSeverityVerbose, 
					"Could not read enabled delay.  Using default of " + theEnabledState);
		}
		
		// See if there's ASK_AGAIN Boolean in data store
		try
		{
			theAskAgain = (Boolean) thePermanentStorage.readData(getComponentID(),kAskAgain);
		}
		catch (Exception e)
		{
			// Stays at default value
			if (M11Debug.Verbose) M11Debug.log(M11Debug.kSeverityVerbose, 
					"Could not read Ask Again Value.  Using default of " + theAskAgain);
		}
		
		//See if there's DLL name in data store
		try
		{
			theDLLName = (String) thePermanentStorage.readData(getComponentID(), kDLLName);
		}
		catch (Exception e)
		{
			// Stays at default value
			if (M11Debug.Verbose) M11Debug.log(M11Debug.kSeverityVerbose, 
					"Could not read DLL Name.  Using default of " + theDLLName);
		}
		
		//See if there's DLL path in data store
		try
		{
			// Like the exe name, the DLL path comes from the shutdownerlet ID.
			theDLLPath = (String) thePermanentStorage.readData(getShutdownerletCompID(), kDLLPath);
		}
		catch (Exception e)
		{
			// Stays at default value
			if (M11Debug.Verbose) M11Debug.log(M11Debug.kSeverityVerbose, 
					"Could not read DLL Path.  Using default of " + theDLLPath);
		}
		
		//Now try DLL... 
		//Now make sure that the DLL is actually installed..
		try
		{
			//Load DLL
			
			LoadDLL(theDLLName);
			
			//Now determine whether or not the shutdown service is installed.
			boolean IsEnabled = IsInstalled();
			
			// Availability changes only if loading the library and the native query both succeed;
			// an UnsatisfiedLinkError from either leaves it at false. No other error type is
			// caught here.
			theAvailableState = new Boolean(IsEnabled);
			if (M11Debug.Verbose) M11Debug.log(M11Debug.kSeverityVerbose,"IIS available state is " + theAvailableState);
		}
		catch (UnsatisfiedLinkError e)
		{
		    // Stays at default value
			if (M11Debug.Critical) M11Debug.log( "Unable to determine install status for IIS.  Exception: " + e);
			if (OEMDebug.OEM) OEMDebug.log( "Unable to determine install status for IIS.  Exception: " + e);
		}
		
		// Rebuilt on every init call. set also accepts AskConfigAgain and CancelShutdownerletRun,
		// which are not in this list.
		theSupportedOids = new Vector();
		theSupportedOids.addElement(Available.kOid);
		theSupportedOids.addElement(DelayBeforeExecuting.kOid);
		theSupportedOids.addElement(Enabled.kOid);
		theSupportedOids.addElement(ID.kOid);
		theSupportedOids.addElement(Name.kOid);
		theSupportedOids.addElement(Shutdown.kOid);
		theSupportedOids.addElement(TimeToExecute.kOid);
		theSupportedOids.addElement(RecommendConfig.kOid);
		theSupportedOids.addElement(OSShutdownType.kOid);
		
		if (M11Debug.Invocations)
		{
			M11Debug.exit(this);
		}
	}
	
	/**
	 * Must run after setDataSource and init, because it needs the data source to build the name
	 * formatter that get type 3 returns.
	 */
	public void start()	throws ComponentFailureException
	{
		if (M11Debug.Invocations)
		{
			M11Debug.enter(this);
		}
		
		// Locate the Shutdownerlet directory and set up the name formatter.
		try
		{
			// Any failure here, including an unset data source or a null value, ends in
			// ComponentFailureException carrying the component name.
			String shutdownDirectory = (String) theDataSource.get(ShutdownerletDirectory.kOid).getValue();
			theIISShutdownerletNameFormatter = new IISShutdownerletNameFormatter(shutdownDirectory);
			
			// Re-enables the component, so a start after suspend also undoes the suspend.
			theComponentIsEnabled = true;
		}
		catch (Exception e)
		{
			if (M11Debug.Critical) M11Debug.log("Could not locate Shutdownerlet directory");
			if (OEMDebug.OEM) OEMDebug.log("Could not locate Shutdownerlet directory");
			
			throw new ComponentFailureException(getComponentName());
		}
		
		if (M11Debug.Invocations)
		{
			M11Debug.exit(this);
		}
	}
	
	/**
	 * Restores the three values saved by stop(ITemporaryStorage), then runs the plain start.
	 */
	public void start(ITemporaryStorage aTempStorage) throws ComponentFailureException 
	{
		if (M11Debug.Invocations)
		{
			M11Debug.enter(this);
		}
		
		try
		{
			// Recover execution delay and execution time and enable state
			Vector stateData = aTempStorage.getVector();
			
			// The state is read from positions 0, 1 and 2 of the restored vector. A value of the
			// wrong type raises ClassCastException, which is turned into a component failure.
			theTotalTimeToExecute = (Integer) stateData.elementAt(0);
			// Index 1 holds the delay and index 2 the enabled state; this order has to match the
			// order of addElement calls in stop(ITemporaryStorage). Only ClassCastException is
			// converted to a component failure here.
			theExecutionDelay = (Integer) stateData.elementAt(1);
			theEnabledState = (Boolean) stateData.elementAt(2);
			
			// Startup the server
			start();
		}
		catch (ClassCastException e)
		{
			if (M11Debug.Critical) M11Debug.log("Could not restart the component");
			if (OEMDebug.OEM) OEMDebug.log("Could not restart the component");
			
			throw new ComponentFailureException(getComponentName());
		}
                
		if (M11Debug.Invocations)
		{
			M11Debug.exit(this);
		}
	}
	
	/**
	 * The same object serves as both the data source and the data consumer; any other ID throws
	 * InvalidObjectIdException.
	 */
	public Object getInterface(ObjectId anInterfaceID) throws InvalidObjectIdException 
	{
        if (M11Debug.Invocations)
        {
            M11Debug.enter(this);
        }
        
		Object theInterface = null;
		
		if (anInterfaceID.equals(DataSource.kOid))
		{
			theInterface = (Object) this;
		}
		else if (anInterfaceID.equals(DataConsumer.kOid))
		{
			theInterface = (Object) this;
		}
		else
		{
			if (M11Debug.Verbose) M11Debug.log(M11Debug.kSeverityVerbose, "Bad interface ID " + anInterfaceID);
			throw new InvalidObjectIdException("Interface Not Supported");
		}
		
        if (M11Debug.Invocations)
        {
            M11Debug.exit(this);
        }
		
		return theInterface;
    }

	/**
	 * Only traces; delayed runners that are still pending are neither cancelled nor cleared here.
	 */
	public void stop()
	{	
        if (M11Debug.Invocations)
        {
            M11Debug.enter(this);
            M11Debug.exit(this);
        }
	}
	
	/**
	 * Saves state for a later start(ITemporaryStorage) before calling the plain stop.
	 */
	public void stop(ITemporaryStorage aTempStorage)
	{
        if (M11Debug.Invocations)
        {
            M11Debug.enter(this);
        }
        
		// Save execution delay and execution time and enable state
		Vector stateData = new Vector();
		
		// Position 0 is total time, 1 is delay, 2 is enabled state, the order
		// start(ITemporaryStorage) reads back.
		stateData.addElement(theTotalTimeToExecute);
		stateData.addElement(theExecutionDelay);
		stateData.addElement(theEnabledState);
		
		aTempStorage.saveVector(stateData);
		
		stop();
		
        if (M11Debug.Invocations)
        {
            M11Debug.exit(this);
        }
	}
	
	public void suspend()
	{
        if (M11Debug.Invocations)
        {
            M11Debug.enter(this);
        }
		
		// While the flag is clear, get(ObjectId) returns an error result and set reports failure;
		// the stored settings themselves stay unchanged.
		theComponentIsEnabled = false;
		
        if (M11Debug.Invocations)
        {
            M11Debug.exit(this);
        }
	}	
	
	public void resume()
	{
        if (M11Debug.Invocations)
        {
            M11Debug.enter(this);
        }
		
		theComponentIsEnabled = true;
		
        if (M11Debug.Invocations)
        {
            M11Debug.exit(this);
        }
	}
	
	public String getComponentName()
	{
        if (M11Debug.Invocations)
        {
            M11Debug.enter(this);
            M11Debug.exit(this);
        }
		
		return kIISShutdownerletName;
	}
	
	public ComponentID getComponentID()
	{
         if (M11Debug.Invocations)
        {
            M11Debug.enter(this);
            M11Debug.exit(this);
        }
		
		// A new ComponentID is built on every call, and init and set use it as the storage key for
		// this component's settings.
		return new ComponentID(kComponentId);
	}
	
	public ComponentID getShutdownerletCompID()
	{	
		// Same as getComponentID but for the shutdownerlet ID, and without invocation tracing.
		return new ComponentID(kShutdownerletCompId);
	}
	
	public String getComponentVersion()
	{
        if (M11Debug.Invocations)
        {
            M11Debug.enter(this);
            M11Debug.exit(this);
        }
		
		return kComponentVersion;
	}

	/**
	 * The type selects the kind of answer: 0 delegates to get(ObjectId), 1 reports availability, 2
	 * returns an error result, 3 serves only the Name OID, and any other type throws. When the
	 * component is suspended, a new GetResult is returned with nothing set on it, instead of the
	 * error result that get(ObjectId) gives.
	 */
	public GetResult get(ObjectId anObjectID, int aGetType) throws InvalidObjectIdException
	{
        if (M11Debug.Invocations)
        {
            M11Debug.enter(this);
        }
		
		GetResult theReturnedData;
		
		//If enabled, perform the get indicated by the type
		if (theComponentIsEnabled)
		{
		
			switch (aGetType)
			{
				case 0: // normal
					theReturnedData = get(anObjectID);
					break;
				case 1: // availability
					theReturnedData = new GetResult();
					// Availability is reported as true whatever theAvailableState holds.
					theReturnedData.setValue(new Availability(true));
					break;
				case 2: // support
					theReturnedData = new GetResult();
					theReturnedData.setError();
					break;
				case 3: // static data only
					if (anObjectID.equals(Name.kOid))
					{
						theReturnedData = new GetResult();
						// For static data the value is the name formatter object from start, not
						// the name string that get(ObjectId) returns.
						theReturnedData.setValue(theIISShutdownerletNameFormatter);
						break;
					}
					else
					{
						throw new InvalidObjectIdException();
					}
					
				default:
					if (M11Debug.Verbose) M11Debug.log(M11Debug.kSeverityVerbose, "Invalid get type");
					throw new InvalidObjectIdException();
			}
		}
		else
		{
			theReturnedData = new GetResult();
		}
		
        if (M11Debug.Invocations)
        {
            M11Debug.exit(this);
        }		
		
		return theReturnedData;
		
	}
	
	/**
	 * No exception leaves this method: an unsupported OID is thrown inside the try and turned into
	 * an error result. Shutdown is in the supported list but has no branch here, so a get on it
	 * also yields an error.
	 */
	public GetResult get(ObjectId anObjectID) 
	{
        if (M11Debug.Invocations)
        {
            M11Debug.enter(this);
        }
		
		GetResult theReturnedData = new GetResult();
		
		//If enabled, perform the get indicated by the Object ID
		if (theComponentIsEnabled)
		{
			try
			{
				if (anObjectID.equals(ID.kOid))
				{
					// The ID OID answers with the capability OID from the IIS class, not with a
					// string.
					theReturnedData.setValue(IIS.kOid);
				}
				else if (anObjectID.equals(Name.kOid))
				{
					theReturnedData.setValue(kIISShutdownerletName);
				}
				else if (anObjectID.equals(Available.kOid))
				{
					theReturnedData.setValue(theAvailableState);
				}
				else if (anObjectID.equals(Enabled.kOid))
				{
					theReturnedData.setValue(theEnabledState);
				}
				else if (anObjectID.equals(DelayBeforeExecuting.kOid))
				{
					theReturnedData.setValue(theExecutionDelay);
				}
				else if (anObjectID.equals(TimeToExecute.kOid))
				{
					theReturnedData.setValue(theTotalTimeToExecute);
				}
				else if (anObjectID.equals(OSShutdownType.kOid))
				{
					// The OS shutdown type is fixed and always reports the OSshutdown OID.
					theReturnedData.setValue(OSshutdown.kOid);
				}
				else if (anObjectID.equals(RecommendConfig.kOid))
				{
					// Derived from three flags at call time, not stored.
					theReturnedData.setValue(getRecommendState());
				}
				else
				{
					//Unsupported OID
					if (M11Debug.Development) M11Debug.log(M11Debug.kSeverityDevelopment, "Unsupported OID");
					throw new InvalidObjectIdException();
				}
			}
			catch (Exception e)
			{
				// Catch errors while getting data
				if (M11Debug.Development) M11Debug.log(M11Debug.kSeverityDevelopment, "Get failed");
				theReturnedData.setError();
			}
		}
		else
		{
			// Component is not enabled
			if (M11Debug.Development) M11Debug.log(M11Debug.kSeverityDevelopment, "Component not enabled");
			theReturnedData.setError();
		}
		
        if (M11Debug.Invocations)
        {
            M11Debug.exit(this);
        }		
		
		return theReturnedData;
	}
	
	/**
	 * Gets that take input are not offered; every call throws.
	 */
	public GetResult get(ObjectId anObjectID, Object anInputData) throws InvalidObjectIdException	
	{
        if (M11Debug.Invocations)
        {
            M11Debug.enter(this);
            M11Debug.exit(this);
        }
		
		// This component does not support this method
		throw new InvalidObjectIdException("Component does not support this method.");		
	}

	/**
	 * Returns a SetResult whose success flag reports the outcome; exceptions from casts or storage
	 * writes are caught per branch and never leave the method.
	 */
	public SetResult set(ObjectId anObjectID, Object anInputData)
	{
        if (M11Debug.Invocations)
        {
            M11Debug.enter(this);
        }
		
		SetResult theReturnedData = new SetResult();
		
		//If enabled, perform the Set indicated by the Object ID
		if (theComponentIsEnabled)
		{	
			// When the enabled setting is false, the request is still reported as successful but
			// nothing is run.
			if (anObjectID.equals(Shutdown.kOid))
			{
				try
				{
					if (theEnabledState.booleanValue())
					{
						//Full path of the DLL, passed as an argument to the executable
						String DLLRole = theDLLPath + theDLLName + ".dll";
						
						//Execute the shutdown with a delay based on the 'DELAY BEFORE EXECUTING' saved value.
						String[] exeCmd = {theExecutableName, DLLRole};
						
						// The command is the executable followed by the DLL path; with the
						// defaults it is {"appshut.exe", "ShutdownIIS.dll"}, delayed by the stored
						// execution delay and labelled with the component ID.
						DelayedExeRunner delayedExe = new DelayedExeRunner(exeCmd, theExecutionDelay, "IISShutdownerlet");
						delayedExe.start();
						// Kept so cancelShutdowns can reach it; the list only grows until a cancel
						// clears it.
						theDelayedExes.add(delayedExe);
					}
					// Success means the runner was started, not that the executable has run or
					// finished.
					theReturnedData.setSuccessful(true);
				}
				catch (Exception e)
				{
					if (M11Debug.Critical) M11Debug.log("Failed to initiate shutdown");
					if (OEMDebug.OEM) OEMDebug.log("Failed to initiate shutdown");
					
					theReturnedData.setSuccessful(false);
				}
			}
			else if (anObjectID.equals(Enabled.kOid))
			{
				try
				{
					// A value of the wrong type fails the cast before the assignment, so the field
					// keeps its old value. If the storage write fails instead, the new value stays
					// in memory even though the result reports failure.
					theEnabledState = (Boolean) anInputData;
					
					thePermanentStorage.writeData(getComponentID(), kEnabledState, theEnabledState);
					
					theReturnedData.setSuccessful(true);
				}
				catch (Exception e)
				{
					if (M11Debug.Critical) M11Debug.log("Could not write enabled state to permanent storage");
					if (OEMDebug.OEM) OEMDebug.log("Could not write enabled state to permanent storage");
					theReturnedData.setSuccessful(false);
				}
			}
			else if (anObjectID.equals(DelayBeforeExecuting.kOid))
			{
				try
				{
					// Same pattern as the enabled state: cast first, then persist under the
					// execution delay key.
					theExecutionDelay = (Integer) anInputData;
					
					thePermanentStorage.writeData(getComponentID(), kExecutionDelay, theExecutionDelay);
					
					theReturnedData.setSuccessful(true);
				}
				catch (Exception e)
				{
					if (M11Debug.Critical) M11Debug.log("Could not write execution delay to permanent storage");
					if (OEMDebug.OEM) OEMDebug.log("Could not write execution delay to permanent storage");
					theReturnedData.setSuccessful(false);
				}
			}
			else if (anObjectID.equals(TimeToExecute.kOid))
			{
				try
				{
					// Stored under the total execution time key; within this code the value is
					// only saved, restored and returned by get.
					theTotalTimeToExecute = (Integer) anInputData;
					
					thePermanentStorage.writeData(getComponentID(), kTotalExecutionTime, theTotalTimeToExecute);
					
					theReturnedData.setSuccessful(true);
				}
				catch (Exception e)
				{
					if (M11Debug.Critical) M11Debug.log("Could not write execution time to permanent storage");
					if (OEMDebug.OEM) OEMDebug.log("Could not write execution time to permanent storage");
					theReturnedData.setSuccessful(false);
				}
			}
			else if (anObjectID.equals(AskConfigAgain.kOid))
			{
				try
				{
					// The ask-again flag feeds getRecommendState, so setting it to false stops the
					// recommendation.
					theAskAgain = (Boolean) anInputData;
					
					thePermanentStorage.writeData(getComponentID(), kAskAgain, theAskAgain);
					
					theReturnedData.setSuccessful(true);
				}
				catch (Exception e)
				{
					if (M11Debug.Development) M11Debug.log("Could not write Do not ask again value to permanent storage");
					theReturnedData.setSuccessful(false);
				}
			}
			else if (anObjectID.equals(CancelShutdownerletRun.kOid))
			{
				// Success reflects whether every still-running delayed exe accepted cancellation.
				theReturnedData.setSuccessful(cancelShutdowns());
			}
			else
			{
				//Unsupported OID
				if (M11Debug.Development) M11Debug.log(M11Debug.kSeverityDevelopment, "Received set for an unsupported oid: " + anObjectID);
				// Any other OID, including ones that get answers such as Name, is refused.
				theReturnedData.setSuccessful(false);
			}
		}
		else
		{
			// Component is not enabled
			if (M11Debug.Development) M11Debug.log(M11Debug.kSeverityDevelopment, "Component not enabled");
			theReturnedData.setSuccessful(false);
		}
		
        if (M11Debug.Invocations)
        {
            M11Debug.exit(this);
        }		
		
		return theReturnedData;
	}

	public Enumeration getSupportedOids()
	{
        if (M11Debug.Invocations)
        {
            M11Debug.enter(this);
            M11Debug.exit(this);
        }
		
		// Fails with a NullPointerException if called before init has created the vector.
		return theSupportedOids.elements();
	}

	public void setDataSource(IDataSource aDataSource)
	{
        if (M11Debug.Invocations)
        {
            M11Debug.enter(this);
            M11Debug.exit(this);
        }
		
		// Must be called before start, which reads the shutdownerlet directory from this source.
		theDataSource = aDataSource;
	}
	
	// Native declarations
	/**
	 * Loads the IIS DLL
	 */
	private void LoadDLL(String aDLLName)			throws UnsatisfiedLinkError
	{
		// Now load the DLL!
		System.loadLibrary(aDLLName);
	}
	
	/**
	 * Asks the native library whether IIS is installed
	 */
	private native boolean IsInstalled();
	
	/**
	 * Recommends configuring only when the service is available, not yet enabled, and asking again
	 * is still allowed; for example available true, enabled false and ask-again true gives true,
	 * while enabled true gives false.
	 */
	private Boolean getRecommendState()
	{
		Boolean recommend = new Boolean(false);
		//Determine install state
		if (theAvailableState.booleanValue())
		{
			//Determine enable state
			if (!theEnabledState.booleanValue())
			{
				//If ask again is true, return true
				if (theAskAgain.booleanValue())
				{
					recommend = new Boolean(true);
				}
			}
		}
		
		return recommend;
	}
	
	/**
	 * Returns false if any runner that is still running refuses to cancel; runners that have
	 * already finished are skipped. The list is cleared in every case, so a second call finds
	 * nothing and returns true.
	 */
	private boolean cancelShutdowns()
	{
		//loop through the vector of delayed exe's and cancel them.  
		boolean returnflag = true;
		
		// Loop through the iterator
		Iterator anIterator = theDelayedExes.iterator();
		while (anIterator != null && anIterator.hasNext())
		{
			DelayedExeRunner aDelayedExe = (DelayedExeRunner)anIterator.next();
						
			//Cancel Shutdown
			if (aDelayedExe.isRunning())
			{
				// One refusal marks the overall result false, but the loop goes on so the
				// remaining runners are still cancelled.
				if (!aDelayedExe.cancelExe())
				{
					returnflag = false;
				}
			}
		}
		
		//Removes all elements - still allows cleanup, but also keeps from trying to
		//cancel twice
		theDelayedExes.removeAllElements();
		
		return returnflag;
	}
	
}
