/*
 * Exposes a SQL shutdown helper as a component that other components can query and drive through
 * object IDs. init reads the saved settings from permanent storage, loads the native library and
 * asks it whether SQL is installed, then builds the list of supported OIDs. start reads the
 * shutdownerlet directory from the injected data source to build the name formatter, so
 * setDataSource must be called first. get reports settings and status, and set updates and
 * persists them. A set of the Shutdown OID launches the external shutdown program through a
 * DelayedExeRunner, which is kept so a later cancel request can stop it. The theComponentIsEnabled
 * flag gates every get and set and is switched by suspend, resume and start.
 */
package com.meldevo.m11.components.Shutdownerlets.SQLShutdownerlet;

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
import com.meldevo.m11.components.Shutdownerlets.SQLShutdownerlet.Formatters.SQLShutdownerletNameFormatter;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.arch.interfaces.DataConsumer;
import com.meldevo.m11.ds.arch.interfaces.DataSource;
import com.meldevo.m11.ds.arch.interfaces.M11Component;
import com.meldevo.m11.ds.host.operatingSystemGroup.OSShutdownType;
import com.meldevo.m11.ds.services.shutdownGroup.capabilitiesGroup.OSshutdown;
import com.meldevo.m11.ds.services.shutdownGroup.capabilitiesGroup.SQL;
import com.meldevo.m11.ds.services.shutdownGroup.shutdownerletGroup.AskConfigAgain;
import com.meldevo.m11.ds.services.shutdownGroup.shutdownerletGroup.Available;
import com.meldevo.m11.ds.services.shutdownGroup.shutdownerletGroup.CancelShutdownerletRun;
import com.meldevo.m11.ds.services.shutdownGroup.shutdownerletGroup.DelayBeforeExecuting;
import com.meldevo.m11.ds.services.shutdownGroup.shutdownerletGroup.Enabled;
import com.meldevo.m11.ds.services.shutdownGroup.shutdownerletGroup.ID;
import com.meldevo.m11.ds.services.shutdownGroup.shutdownerletGroup.Name;
import com.meldevo.m11.ds.services.shutdownGroup.shutdownerletGroup.RecommendConfig;
import com.meldevo.m11.ds.services.shutdownGroup.shutdownerletGroup.SQL.Group;
import com.meldevo.m11.ds.services.shutdownGroup.shutdownerletGroup.Shutdown;
import com.meldevo.m11.ds.services.shutdownGroup.shutdownerletGroup.ShutdownerletDirectory;
import com.meldevo.m11.ds.services.shutdownGroup.shutdownerletGroup.TimeToExecute;
import com.meldevo.util.OEMDebug.OEMDebug;
import com.meldevo.util.thread.DelayedExeRunner;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

/*

Description: Implementations for the following SQL Server objects for
     *  the Shutdownerlets group in the M11 data structure.
     *
     *             ID
     *             Name
     *             Enabled
     *             Available
     *             DelayBeforeExecuting
     *             TimeToExecute
     *             Shutdown()

*/

public class SQLShutdownerlet implements IComponent, IM11Component, IDataSource, IDataConsumer {
	/**
	 * Returned by getComponentName and as the value of the Name OID.
	 */
	static private final String 	kSQLShutdownerletName = "Microsoft SQL";
	/**
	 * Builds this component's storage ComponentID and is also passed to each DelayedExeRunner.
	 */
	static private final String kComponentId = "SQLShutdownerlet";
	private final String kComponentVersion = "1.0.0";
	/**
	 * While false, get and set refuse every request, and shutdowns are not launched.
	 */
	private boolean theComponentIsEnabled = true;
	
	/**
	 * Storage keys; kShutdownExe and kDLLPath are read under the shared Shutdownerlets component
	 * ID, the rest under this component's own ID.
	 */
	private static final String kTotalExecutionTime = "TotalExecutionTime";
	private static final String kExecutionDelay = "ExecutionDelay";
	private static final String kShutdownExe = "ShutdownExe";
	private static final String kEnabledState = "Enabled";
	private static final String kDLLName = "DLLName";
	private static final String kDLLPath = "DLLPath";
	private static final String kShutdownerletCompId = "Shutdownerlets";
	private static final String kAskAgain = "AskAgain";
	
	
	/**
	 * Held as a String and parsed by the Integer constructor, so the starting total time is 60.
	 */
	private final String kDefaultTotalTimeToExecute = "60";
	private final int kDefaultExecutionDelay = 0;
	private final boolean kDefaultAvailableState = false;
	private final boolean kDefaultEnabledState = false;
	private final String kDefaultShutdownExe = "appshut.exe";
	private final String kDefaultDLLName = "ShutdownSQL";
	private final boolean kDefaultAskAgain = true;

	// Private storage for this component's settings.
	private Integer  theTotalTimeToExecute = new Integer(kDefaultTotalTimeToExecute);
	/**
	 * Each setting starts at its default and keeps it unless init reads a stored value or set
	 * replaces it.
	 */
	private Integer theExecutionDelay = new Integer(kDefaultExecutionDelay);
	private Boolean theAvailableState = new Boolean(kDefaultAvailableState);
	private Boolean theEnabledState = new Boolean(kDefaultEnabledState);

	private String theExecutableName = kDefaultShutdownExe;
	private String theDLLName = kDefaultDLLName;
	/**
	 * Prepended directly to the library name when the shutdown command is built, with no separator
	 * inserted.
	 */
	private String theDLLPath = "";
	private Boolean theAskAgain = new Boolean(kDefaultAskAgain);	
	
	/**
	 * Filled only by init, so getSupportedOids relies on init having run.
	 */
	private Vector theSupportedOids;

	/**
	 * Injected by setDataSource and read once in start to find the shutdownerlet directory.
	 */
	private IDataSource theDataSource;
	/**
	 * Created in start and handed out by get type 3 for the Name OID; null until start succeeds.
	 */
	private SQLShutdownerletNameFormatter theSQLShutdownerletNameFormatter;
	/**
	 * Kept from init so that later set calls can persist the new values.
	 */
	private IPermanentStorage thePermanentStorage;
	/**
	 * Collects every runner started by a Shutdown set, so cancelShutdowns can walk them all.
	 */
	private Vector theDelayedExes = new Vector();

	// IM11Component interface methods:

	public Object getInstanceOf(ObjectId anObjectId) throws InvalidObjectIdException {
		// Only the M11Component OID resolves, and it resolves to this object; any other OID throws
		// InvalidObjectIdException.
		if (M11Debug.Invocations) M11Debug.enter(this);

		Object anInterfaceInstance = null;
	
		if (anObjectId.equals(M11Component.kOid)) {
			anInterfaceInstance = this;
		} else {
			if (M11Debug.Verbose) M11Debug.log(M11Debug.kSeverityVerbose, "Invalid anIntefaceID request");
			throw new InvalidObjectIdException();
		} // end if (anObjectId.equals(M11Component.kOid)) {

		if (M11Debug.Invocations) M11Debug.exit(this);
		return anInterfaceInstance;
		
	} // end getInstanceOf()

	/**
	 * Reads each setting in its own try block, so a missing or wrongly typed value keeps its
	 * current value and does not stop the reads after it.
	 */
	public void init(IPermanentStorage aPermanentStorage) {
		if (M11Debug.Invocations) M11Debug.enter(this);

		//retrieve data from  permanent storage 
		thePermanentStorage = aPermanentStorage;

		try {
			theTotalTimeToExecute = (Integer)thePermanentStorage.readData(getComponentID(),kTotalExecutionTime);
		} catch (Exception e) {
			if (M11Debug.Verbose)  M11Debug.log(M11Debug.kSeverityVerbose, "Could not read total execution time.  Using default of " + theTotalTimeToExecute);
		} // end try
		
		try {
			theExecutionDelay = (Integer) thePermanentStorage.readData(getComponentID(), kExecutionDelay);
		} catch (Exception e) {
			if (M11Debug.Verbose)  M11Debug.log(M11Debug.kSeverityVerbose, "Could not read execution delay.  Using default of " + theExecutionDelay);
		} // end try
		
		try {
			// The executable name is shared by shutdownerlets, so it is read under
			// getShutdownerletCompID rather than this component's ID.
			theExecutableName = (String) thePermanentStorage.readData(getShutdownerletCompID(), kShutdownExe);
		} catch (Exception e) {			
			if (M11Debug.Verbose)  M11Debug.log(M11Debug.kSeverityVerbose, "Could not read exe name.  Using default of " + theExecutableName);
		} // end try		
		
		try {
			theEnabledState = (Boolean) thePermanentStorage.readData(getComponentID(), kEnabledState);
		} catch (Exception e) {
			if (M11Debug.Verbose)  M11Debug.log(M11Debug.kSeverityVerbose, "Could not read enabled delay.  Using default of " + theEnabledState);
		} // end try		
		
		try {
			theAskAgain = (Boolean) thePermanentStorage.readData(getComponentID(), kAskAgain);
		} catch (Exception e) {			
			if (M11Debug.Verbose)  M11Debug.log(M11Debug.kSeverityVerbose, "Could not read Ask Again Value.  Using default of " + theAskAgain);
		} // end try		
		
		try {
			theDLLName = (String) thePermanentStorage.readData(getComponentID(), kDLLName);
		} catch (Exception e) {			
			if (M11Debug.Verbose)  M11Debug.log(M11Debug.kSeverityVerbose, "Could not read DLL Name.  Using default of " + theDLLName);
		} // end try		
		
		try {
			theDLLPath = (String) thePermanentStorage.readData(getShutdownerletCompID(), kDLLPath);
		} catch (Exception e) {			
			if (M11Debug.Verbose)  M11Debug.log(M11Debug.kSeverityVerbose, "Could not read DLL Path.  Using default of " + theDLLPath);
		} // end try		
		
		// The library must load before the native IsInstalled can be bound; if either step throws
		// UnsatisfiedLinkError, theAvailableState keeps its default of false.
		try
		{
			LoadDLL(theDLLName);
			boolean installStatus = IsInstalled();
			theAvailableState = new Boolean(installStatus);
			if (M11Debug.Verbose) M11Debug.log(M11Debug.kSeverityVerbose, "SQL available state is " + theAvailableState);
		} 
		catch (UnsatisfiedLinkError UE)
		{
			if (M11Debug.Development) M11Debug.log("Unable to determine install status for SQL.  Exception: " + UE);
			if (OEMDebug.OEM) OEMDebug.log("Unable to determine install status for SQL.  Exception: " + UE);
		}

		// init supported objects
		// fill Vector with supported implemented Oid's
		theSupportedOids = new Vector();
		// Lists ten OIDs, including ones such as Shutdown and Group that get does not answer with
		// a value.
		theSupportedOids.addElement(Available.kOid);
		theSupportedOids.addElement(DelayBeforeExecuting.kOid);
		theSupportedOids.addElement(Enabled.kOid);
		theSupportedOids.addElement(ID.kOid);
		theSupportedOids.addElement(Name.kOid);
		theSupportedOids.addElement(Shutdown.kOid);		
		theSupportedOids.addElement(TimeToExecute.kOid);
		theSupportedOids.addElement(RecommendConfig.kOid);
		theSupportedOids.addElement(OSShutdownType.kOid);
		theSupportedOids.addElement(Group.kOid);
		
		if (M11Debug.Invocations) M11Debug.exit(this);

	} // end init()

	/**
	 * Any failure, including a data source that was never set, becomes ComponentFailureException,
	 * and then the component is not re-enabled.
	 */
	public void start() throws ComponentFailureException {
		if (M11Debug.Invocations) M11Debug.enter(this);
		try
		{
			// The directory value is cast to String, so a value of another type also ends in the
			// failure path.
			String shutdownerletDirectory = (String)theDataSource.get(ShutdownerletDirectory.kOid).getValue();
			theSQLShutdownerletNameFormatter = new SQLShutdownerletNameFormatter(shutdownerletDirectory);
			
			theComponentIsEnabled = true;
			
	   	}
		catch(Exception e)
		{
		   if (M11Debug.Critical) M11Debug.log("Could not locate Shutdownerlet directory");
			if (OEMDebug.OEM) OEMDebug.log("Could not locate Shutdownerlet directory");
		   throw new ComponentFailureException(getComponentName());
	   	}
		
		if (M11Debug.Invocations) M11Debug.exit(this);
		
	} // end start()

	/**
	 * Restores the three values saved by stop(ITemporaryStorage), then runs the normal start to
	 * rebuild the formatter.
	 */
	public void start(ITemporaryStorage aTemporaryStorage) throws ComponentFailureException {
		if (M11Debug.Invocations) M11Debug.enter(this);
		try {
			Vector aRetrievedVector = aTemporaryStorage.getVector();
			// Indices 0..2 match the layout stop(ITemporaryStorage) saves; a cast mismatch becomes
			// ComponentFailureException, and a short vector throws an index exception that is not
			// caught here.
			theTotalTimeToExecute = (Integer) aRetrievedVector.elementAt(0);
			theExecutionDelay = (Integer) aRetrievedVector.elementAt(1);
			theEnabledState = (Boolean) aRetrievedVector.elementAt(2);
			start();
		} catch (ClassCastException e) {
			if (M11Debug.Critical) M11Debug.log("Could not restart the component");
			if (OEMDebug.OEM) OEMDebug.log("Could not restart the component");
			throw new ComponentFailureException(getComponentName());
		} // end catch ClassCastException

		if (M11Debug.Invocations) M11Debug.exit(this);
	} // end start()

	/**
	 * The same object serves as both the data source and the data consumer interface.
	 */
	public Object getInterface(ObjectId anInterfaceID) throws InvalidObjectIdException {
		if (M11Debug.Invocations) M11Debug.enter(this);
			
		Object returnObject = null;
		
		if (anInterfaceID.equals(DataSource.kOid)) {
			returnObject = this;
		} else if (anInterfaceID.equals(DataConsumer.kOid)) {
			returnObject = this;
		} else {
			if (M11Debug.Verbose) M11Debug.log(M11Debug.kSeverityVerbose, "Bad interface ID " + anInterfaceID);
			throw new InvalidObjectIdException("Interface Not Supported");
		}

		if (M11Debug.Invocations) M11Debug.exit(this);		
		return returnObject;
			
	} // end getInterface()

	/**
	 * Does nothing except debug tracing; delayed shutdown runners are left as they are.
	 */
	public void stop() {
		if (M11Debug.Invocations) {
			M11Debug.enter(this);
			M11Debug.exit(this);
		} // end debug
		
	} // end stop()

	/**
	 * Saves total time, delay and enabled state in this order; start(ITemporaryStorage) reads them
	 * back by the same indices.
	 */
	public void stop(ITemporaryStorage aTemporaryStorage) {
		if (M11Debug.Invocations) M11Debug.enter(this);
		
		Vector aVectorToBeStored = new Vector();
		aVectorToBeStored.addElement(theTotalTimeToExecute);
		aVectorToBeStored.addElement(theExecutionDelay);
		aVectorToBeStored.addElement(theEnabledState);
		aTemporaryStorage.saveVector(aVectorToBeStored);
		stop();
		
		if (M11Debug.Invocations) M11Debug.exit(this);
		
	} // end stop()

	/**
	 * Only clears the gate flag; runners already started keep running and stay in theDelayedExes.
	 */
	public void suspend() {
		if (M11Debug.Invocations) M11Debug.enter(this);
		theComponentIsEnabled = false;
		if (M11Debug.Invocations) M11Debug.exit(this);
			
	} // end suspend()

	public void resume() {
		if (M11Debug.Invocations) M11Debug.enter(this);
		theComponentIsEnabled = true;
		if (M11Debug.Invocations) M11Debug.exit(this);

	} // end resume()

	public String getComponentName() {
		if (M11Debug.Invocations) {
			M11Debug.enter(this);
			M11Debug.exit(this);
		} // end debug
		
		return kSQLShutdownerletName;
		
	} // end getComponentName()

	/**
	 * Builds a new ComponentID on each call; it is used as the permanent storage key for this
	 * component's own settings.
	 */
	public ComponentID getComponentID() {
		if (M11Debug.Invocations) {
			M11Debug.enter(this);
			M11Debug.exit(this);
		} // end debug
		
		return new ComponentID(kComponentId);
	} // end getComponentId()
	
	/**
	 * Key under which the executable name and library path shared by shutdownerlets are stored.
	 */
	public ComponentID getShutdownerletCompID(){
		return new ComponentID(kShutdownerletCompId);
	}// end getShutdownerletCompID()

	public String getComponentVersion() {
		if (M11Debug.Invocations) {
			M11Debug.enter(this);
			M11Debug.exit(this);
		} // end debug
		
		return kComponentVersion;
		
	} // end getComponentVersion()

	/**
	 * Type 0 delegates to get(ObjectId), type 1 always reports availability, type 2 returns an
	 * error result, type 3 returns the name formatter, and any other type throws. When the
	 * component is disabled, an empty GetResult is returned without the error flag set.
	 */
	public GetResult get(ObjectId anObjectId, int aGetType) throws InvalidObjectIdException {
		if (M11Debug.Invocations) M11Debug.enter(this);
		
		GetResult returnObject = new GetResult();
		if (theComponentIsEnabled) {
		
			switch (aGetType) {
				case 0:
					// Exceptions inside get(ObjectId) are caught there, so this case reports
					// failure through the result and does not throw.
					returnObject = get(anObjectId);
					break;
					
				case 1:
					// Assume validity.
					returnObject.setValue(new Availability(true));
					break;
					
				case 2:
					// Not Currently Supported
					// Return Error
					returnObject = new GetResult();
					returnObject.setError();
					break;
					
				case 3:
					if (anObjectId.equals(Name.kOid)) {
						// Only Name has a formatter; before start succeeds the value set here is
						// null.
						returnObject.setValue(theSQLShutdownerletNameFormatter);
					} else {
						throw new InvalidObjectIdException();
					} // end if (anObjectId.equals(Name.kOid)) {
					break;
					
				default:
					if (M11Debug.Verbose) M11Debug.log(M11Debug.kSeverityVerbose, "Invalid get type");
					throw new InvalidObjectIdException();				
					
			} // switch(aGetType)
		} // end if (theComponentIsEnabled)

		if (M11Debug.Invocations) M11Debug.exit(this);
				
		return returnObject;
		
	} // end get(ObjectId , int)

	@Override
	public GetResult get(ObjectId anObjectID) {
		if (M11Debug.Invocations) M11Debug.enter(this);
		
		GetResult returnObject = new GetResult();
		if (theComponentIsEnabled) {		
			try {
				// ID answers with the SQL capability OID, the OS shutdown type with the OS
				// shutdown capability OID.
				if (anObjectID.equals(ID.kOid)) {
					returnObject.setValue(SQL.kOid);
				} else if (anObjectID.equals(Name.kOid)) {
					returnObject.setValue(kSQLShutdownerletName);
				} else if (anObjectID.equals(Available.kOid)) {
					returnObject.setValue(theAvailableState);
				} else if (anObjectID.equals(Enabled.kOid)) {
					returnObject.setValue(theEnabledState);
				} else if (anObjectID.equals(DelayBeforeExecuting.kOid)) {
					returnObject.setValue(theExecutionDelay);
				} else if (anObjectID.equals(TimeToExecute.kOid)) {
					returnObject.setValue(theTotalTimeToExecute);					
				} else if (anObjectID.equals(OSShutdownType.kOid)) {
					returnObject.setValue(OSshutdown.kOid);
				} else if (anObjectID.equals(RecommendConfig.kOid)) {					
					// Computed on each call from the current available, enabled and ask-again
					// values, not stored.
					returnObject.setValue(getRecommendState());					
				} else {
					if (M11Debug.Development) M11Debug.log(M11Debug.kSeverityDevelopment, "Unsupported OID");
					throw new InvalidObjectIdException();
				} // if (anObjectID.equals(ID.kOid))
			} catch (Exception e) {
				if (M11Debug.Development) M11Debug.log(M11Debug.kSeverityDevelopment, "Get failed");
				returnObject.setError();
			} // catch Exception e
		} else {
			if (M11Debug.Development) M11Debug.log(M11Debug.kSeverityDevelopment, "Component not enabled");
			returnObject.setError();
		} // end if (theComponentIsEnabled) {

		if (M11Debug.Invocations) M11Debug.exit(this);
					
		return returnObject;
		
	} // end get()

	/**
	 * Filtered gets are not supported; this always throws.
	 */
	public GetResult get(ObjectId anObjectId, Object someFilters) throws InvalidObjectIdException {
		if (M11Debug.Invocations) {
			M11Debug.enter(this);
			M11Debug.exit(this);
		} // end debug
		throw new InvalidObjectIdException("Component does not support this method.");
		
	} // end get(ObjectId, Object)

	/**
	 * Each branch reports its outcome through setSuccessful and catches its own exceptions, so set
	 * never throws for a bad value or a storage failure.
	 */
	public SetResult set(ObjectId anObjectId, Object aValue) {
		if (M11Debug.Invocations) M11Debug.enter(this);
	
		SetResult returnObject = new SetResult();
		if (theComponentIsEnabled) {	
		
			if (anObjectId.equals(Shutdown.kOid)) {
				try {
					// When the shutdownerlet is disabled, no program is launched but the call
					// still reports success.
					if (theEnabledState.booleanValue())
					{
					   	// With the defaults, an empty path and name "ShutdownSQL" give
					   	// "ShutdownSQL.dll", and the command becomes {"appshut.exe",
					   	// "ShutdownSQL.dll"}.
					   	String dllFileStr = theDLLPath + theDLLName + ".dll";
					   	String[] cmdArr = new String[]{theExecutableName, dllFileStr};

						DelayedExeRunner delayedExeRunner = new DelayedExeRunner(cmdArr,
							theExecutionDelay.intValue(), kComponentId);
							
						delayedExeRunner.start();
						
						// Added only after start() returns, so a runner whose start throws is not
						// tracked for cancelling.
						theDelayedExes.add(delayedExeRunner);
					} 
					returnObject.setSuccessful(true);		
				} catch(Exception e) {
					if (M11Debug.Critical) M11Debug.log("Failed to initiate shutdown");
					if (OEMDebug.OEM) OEMDebug.log("Failed to initiate shutdown");
					returnObject.setSuccessful(false);
				} // end try
	
			} else if (anObjectId.equals(Enabled.kOid)) {
				try {
					//store Enabled
					theEnabledState = (Boolean)aValue;
					thePermanentStorage.writeData(getComponentID(),kEnabledState,theEnabledState);
					returnObject.setSuccessful(true);
				} catch(Exception e) {
					if (M11Debug.Critical) M11Debug.log("Could not write enabled state to permanent storage");
					if (OEMDebug.OEM) OEMDebug.log("Could not write enabled state to permanent storage");
					returnObject.setSuccessful(false);
				}// end try
				
			} else if (anObjectId.equals(DelayBeforeExecuting.kOid)) {
				try {
					// Same order as Enabled: the cast and assignment happen before the write, so a
					// write failure leaves memory and storage different.
					theExecutionDelay = (Integer)aValue;
					
					//store Delay
					thePermanentStorage.writeData(getComponentID(),kExecutionDelay,theExecutionDelay);
					returnObject.setSuccessful(true);
				} catch(Exception e) {
					if (M11Debug.Critical) M11Debug.log("Could not write execution delay to permanent storage");
					if (OEMDebug.OEM) OEMDebug.log("Could not write execution delay to permanent storage");
					returnObject.setSuccessful(false);
				}// end try

			} else if (anObjectId.equals(TimeToExecute.kOid)) {
				try {
					// Accepts any Integer; no range check is applied before storing.
					theTotalTimeToExecute = (Integer)aValue;
					thePermanentStorage.writeData(getComponentID(),kTotalExecutionTime,theTotalTimeToExecute);//store time
					returnObject.setSuccessful(true);
				} catch(Exception e) {
					if (M11Debug.Critical) M11Debug.log("Could not write execution time to permanent storage");
					if (OEMDebug.OEM) OEMDebug.log("Could not write execution time to permanent storage");
					returnObject.setSuccessful(false);
				}// end try
				
			} else if (anObjectId.equals(AskConfigAgain.kOid)) {
				try {
					// Feeds getRecommendState; a false value stops RecommendConfig from reporting
					// true.
					theAskAgain = (Boolean) aValue;
					thePermanentStorage.writeData(getComponentID(), kAskAgain, theAskAgain);
					
					returnObject.setSuccessful(true);				
				} catch (Exception e) {
					if (M11Debug.Development) M11Debug.log("Could not write Do not ask again value to permanent storage");
					returnObject.setSuccessful(false);
				} // end try
			} else if (anObjectId.equals(CancelShutdownerletRun.kOid)) {				
				// Success reflects whether every runner still running accepted the cancel.
				returnObject.setSuccessful(cancelShutdowns());				
			} else {
				if (M11Debug.Development) M11Debug.log(M11Debug.kSeverityDevelopment, "Received set for an unsupported oid: " + anObjectId);
				returnObject.setSuccessful(false);
			}
		} else {
			if (M11Debug.Development) M11Debug.log(M11Debug.kSeverityDevelopment, "Component not enabled");
			returnObject.setSuccessful(false);
		} // end if (theComponentIsEnabled)

		if (M11Debug.Invocations) M11Debug.exit(this);
					
		return returnObject;
		
	} // end set()

	/**
	 * Returns a fresh Enumeration over the list built in init.
	 */
	public Enumeration getSupportedOids() {
		if (M11Debug.Invocations) {
			M11Debug.enter(this);
			M11Debug.exit(this);
		} // end debug
		
		return theSupportedOids.elements();
		
	} // end getSupportedOids()

	// Methods from IDataConsumer:

	public void setDataSource(IDataSource aDataSource) {
		if (M11Debug.Invocations) {
			M11Debug.enter(this);
			M11Debug.exit(this);
		} // end debug
		
		theDataSource = aDataSource;
		
	} // end setDataSource()

	/**
	 * System.loadLibrary maps the bare name to the platform's library file name and searches the
	 * library path; it throws UnsatisfiedLinkError when nothing is found.
	 */
	private void LoadDLL (String dllFileName)  throws UnsatisfiedLinkError
	{
	    System.loadLibrary(dllFileName);
	} 

	/**
	 * Returns true only when SQL is available, the shutdownerlet is not enabled and asking again
	 * is allowed; for example available true, enabled false, ask again true gives true, and
	 * enabling it turns the result to false.
	 */
	private Boolean getRecommendState()	
	{
		Boolean stateValue = new Boolean(false);
		
		// Available, Not enabled, Ask Again
		if (theAvailableState.booleanValue() &&
		    !theEnabledState.booleanValue() &&
		    theAskAgain.booleanValue())
		{
			 stateValue = new Boolean(true);
		}
		
		return stateValue;
	}
	
	/**
	 * Runners that are no longer running are skipped and do not affect the result; with no runners
	 * the method returns true. A failed cancel makes the result false, but the loop still tries
	 * the remaining runners.
	 */
	private boolean cancelShutdowns()
	{
		boolean canceledSuccess = true;		
		Iterator i = theDelayedExes.iterator();
		
		while (i != null && i.hasNext())
		{
			DelayedExeRunner deRunner = (DelayedExeRunner)i.next();
			
			if (deRunner.isRunning())
			{
				if (!deRunner.cancelExe())
				{
					canceledSuccess = false;
				}
			}
		} // end while
		
		return canceledSuccess;
		
	} // end cancelShutdowns()
	
    /**
     * Implemented in the native library loaded by LoadDLL; calling it before the library loads
     * throws UnsatisfiedLinkError.
     */
    private native boolean IsInstalled();
	
} // end class SQLShutdownerlet{}
