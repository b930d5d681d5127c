/*
 * Exposes a Siebel shutdown step as a component that other parts read and write by object id. init
 * loads each setting from permanent storage and falls back to the field's default when a read
 * fails. It unseals four DES-sealed string settings, loads a native library and asks it whether
 * Siebel is installed. start then reads the parent directory from the data source given to
 * setDataSource, so setDataSource must be called first. set stores changes and, for the shutdown
 * id, launches a delayed executable whose runner is kept for later cancellation. One enabled flag,
 * toggled by suspend and resume, gates both get and set.
 */
package com.meldevo.m11.components.Shutdownerlets.SiebelShutdownerlet;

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
import com.meldevo.m11.components.Shutdownerlets.SiebelShutdownerlet.Formatters.SiebelShutdownerletNameFormatter;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.arch.interfaces.DataConsumer;
import com.meldevo.m11.ds.arch.interfaces.DataSource;
import com.meldevo.m11.ds.arch.interfaces.M11Component;
import com.meldevo.m11.ds.host.operatingSystemGroup.OSShutdownType;
import com.meldevo.m11.ds.services.shutdownGroup.capabilitiesGroup.OSshutdown;
import com.meldevo.m11.ds.services.shutdownGroup.capabilitiesGroup.Siebel;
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
import com.meldevo.m11.ds.services.shutdownGroup.shutdownerletGroup.Siebel.EnterpriseServer;
import com.meldevo.m11.ds.services.shutdownGroup.shutdownerletGroup.Siebel.GatewayServer;
import com.meldevo.m11.ds.services.shutdownGroup.shutdownerletGroup.Siebel.Group;
import com.meldevo.m11.ds.services.shutdownGroup.shutdownerletGroup.Siebel.Password;
import com.meldevo.m11.ds.services.shutdownGroup.shutdownerletGroup.Siebel.Username;
import com.meldevo.m11.ds.services.shutdownGroup.shutdownerletGroup.TimeToExecute;
import com.meldevo.util.OEMDebug.OEMDebug;
import com.meldevo.util.thread.DelayedExeRunner;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.SealedObject;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * One object acts as the component, the data source and the data consumer. Its settings live in
 * fields, persisted per key, and only a subset is also carried across a restart through temporary
 * storage.
 */
public class SiebelShutdownerlet 
implements IComponent, IM11Component, IDataSource, IDataConsumer {

// Component descriptors...
	
	private static final String kSiebelShutdownerletName = "Siebel";
	/**
	 * Permanent storage reads and writes for this component use a ComponentID built from this
	 * string.
	 */
	private static final String kComponentId = "SiebelShutdownerlet";
	private final String kComponentVersion = "1.0.0";
	
// The component's permanent storage fields..
	
	private final String kTotalExecutionTime = "TotalExecutionTime";

	/**
	 * Storage key for the delay handed to DelayedExeRunner before the executable runs.
	 */
	private final String kExecutionDelay = "ExecutionDelay";

	/**
	 * Read under the shared Shutdownerlets id, not this component's own id, and never written by
	 * this class.
	 */
	private final String kShutdownExe = "ShutdownExe";

	private final String kEnabledState = "Enabled";
	
	/**
	 * Read under this component's own id, unlike the DLL path, which is read under the shared id.
	 */
	private static final String kDLLName = "DLLName";

	/**
	 * Read under the shared Shutdownerlets id, like the executable name.
	 */
	private static final String kDLLPath = "DLLPath";
	
	/**
	 * This key and the next three hold SealedObject values produced by encode, not plain strings.
	 */
	private final String kUsername = "Username";
	
	private final String kPassword = "Password";
	
	private final String kGateway = "Gateway";
	
	private final String kEnterprise = "Enterprise";
	
	/**
	 * Shared id under which the executable name and DLL path are read.
	 */
	private static final String kShutdownerletCompId = "Shutdownerlets";

	/**
	 * Storage key for the flag that feeds getRecommendState.
	 */
	private static final String kAskAgain = "AskAgain";

// The defaults for the Siebel Shutdownerlet fields...
	
	private final String kDefaultTotalTimeToExecute = "60";

	/**
	 * Used as the delay when storage holds no value.
	 */
	private final int kDefaultExecutionDelay = 0;

	/**
	 * Availability stays false unless the native IsInstalled call in init succeeds and reports
	 * true.
	 */
	private final boolean kDefaultAvailableState = false;
	
	private final boolean kDefaultEnabledState = false;

	private final String kDefaultShutdownExe = "appshut.exe";
	
	private final String kDefaultDLLName 	 = "ShutdownSiebel";

	/**
	 * The default of true lets getRecommendState recommend configuration until the user turns it
	 * off.
	 */
	private final boolean kDefaultAskAgain = true;

// The component enabled state...
	
	private boolean theComponentIsEnabled = true;

// The Siebel Shutdownerlet fields...
	
	private Integer theTotalTimeToExecute = new Integer(kDefaultTotalTimeToExecute);

	/**
	 * Replaced by init from storage, by start(ITemporaryStorage) from the saved vector, or by set.
	 */
	private Integer theExecutionDelay = new Integer(kDefaultExecutionDelay);

	private Boolean theAvailableState = new Boolean(kDefaultAvailableState);

	private Boolean theEnabledState = new Boolean(kDefaultEnabledState);

	private String theExecutableName = kDefaultShutdownExe;
	
	private String theDLLName = kDefaultDLLName;
	
	/**
	 * Concatenated directly in front of the DLL name in set, so a stored path must carry its own
	 * trailing separator. For example, a path of C:\s\ with ShutdownSiebel gives
	 * C:\s\ShutdownSiebel.dll.
	 */
	private String theDLLPath = "";

	private Boolean theAskAgain = new Boolean(kDefaultAskAgain);
	
	/**
	 * These four strings stay null until init unseals them or set assigns them; decode also leaves
	 * null when unsealing fails.
	 */
	private String theUsername;
	
	private String thePassword;
	
	private String theGatewayServer;
	
	private String theEnterpriseServer;

// The component own Set of supported oids...
	
	private Vector theSupportedOids;
		
// The outside world interfaces...
	
	private IDataSource theDataSource;
	
// The Siebel Shutdownerlet NameFormatter...

	private SiebelShutdownerletNameFormatter theSiebelShutdownerletNameFormatter;

// The component's permanent storage object...
	
	private IPermanentStorage thePermanentStorage;

// The vector for keeping track of our delayed executables...
    
    private Vector theDelayedExes = new Vector();

	/**
	 * Only M11Component.kOid maps to an interface, namely this object. Any other id is logged and
	 * rejected with InvalidObjectIdException, so the exit trace runs only on success.
	 */
	public Object getInstanceOf(ObjectId anInterfaceID)
		throws InvalidObjectIdException {
		if (M11Debug.Invocations)
			M11Debug.enter(this); 

		Object theInterface = null;

		if (anInterfaceID.equals(M11Component.kOid)) {
			theInterface = this;
		}
		else {
			if (M11Debug.Verbose)
				M11Debug.log(M11Debug.kSeverityVerbose, 
					         "Invalid anIntefaceID request");
				
			throw new InvalidObjectIdException();
		}
		
		if (M11Debug.Invocations)
			M11Debug.exit(this); 
			
		return theInterface;
	}
	
	/**
	 * Each storage read has its own try, so a missing value or a wrong type, which throws
	 * ClassCastException, leaves only that one field at its default while the rest still load. The
	 * native check and the id list come last.
	 */
	public void init(IPermanentStorage permanentStorageObject) {
		if (M11Debug.Invocations)
			M11Debug.enter(this); 
			
		// Standard stuff
			
		thePermanentStorage = permanentStorageObject;
		
		try {
			// The cast is what rejects a stored value of the wrong type; the catch then keeps the
			// default of 60.
			theTotalTimeToExecute = (Integer)
				thePermanentStorage.readData(this.getComponentID(), 
											 kTotalExecutionTime);
		}
		catch (Exception e) {
			if (M11Debug.Verbose)
				M11Debug.log(M11Debug.kSeverityVerbose,
							 "Could not read total execution time.  "+
							 "Using default of " +
							 theTotalTimeToExecute);
		}
		
		try {
			theExecutionDelay = (Integer) 
				thePermanentStorage.readData(this.getComponentID(), 
											 kExecutionDelay);
		}
		catch (Exception e) {
			if (M11Debug.Verbose) 
				M11Debug.log(M11Debug.kSeverityVerbose,
							 "Could not read execution delay.  "+
							 "Using default of " +
							 theExecutionDelay);
		}

		try {
			// The executable name comes from the shared Shutdownerlets id, so every component
			// reading that key sees the same value.
			theExecutableName = (String) 
				thePermanentStorage.readData(getShutdownerletCompID(), 
											 kShutdownExe);
		}
		catch (Exception e) {
			if (M11Debug.Verbose) 
				M11Debug.log(M11Debug.kSeverityVerbose,
							 "Could not read exe name.  "+
							 "Using default of " +
							 theExecutableName);
		}

		try {
			theEnabledState = (Boolean) 
				thePermanentStorage.readData(getComponentID(), 
											 kEnabledState);
		}
		catch (Exception e) {
			if (M11Debug.Verbose) 
				M11Debug.log(M11Debug.kSeverityVerbose,
							 "Could not read enabled delay.  "+
							 "Using default of " +
							 theEnabledState);
		}

		try {
			theAskAgain = (Boolean)
				thePermanentStorage.readData(getComponentID(), kAskAgain);
		}
		catch (Exception e) {
			if (M11Debug.Verbose)
				M11Debug.log(M11Debug.kSeverityVerbose,
							 "Could not read Ask Again Value.  "+
							 "Using default of " + 
							 theAskAgain);
		}
		
		try {
			// decode swallows its own failures and returns null, so a value that cannot be
			// unsealed leaves the field null with no log. Only a failed read or a failed cast
			// reaches this catch. The password, gateway and enterprise reads below work the same
			// way.
			theUsername = decode(
				(SealedObject)thePermanentStorage.readData(getComponentID(),
														   kUsername)); 
		}
		catch (Exception e) {
			if (M11Debug.Verbose)
				M11Debug.log(M11Debug.kSeverityVerbose,
							 "Could not read/decode the username."); 
		}
		
		try {
			thePassword = decode(
				(SealedObject)thePermanentStorage.readData(getComponentID(),
														   kPassword)); 
		}
		catch (Exception e) {
			if (M11Debug.Verbose)
				M11Debug.log(M11Debug.kSeverityVerbose,
							 "Could not read/decode the password."); 
		}
		
		try {
			theGatewayServer = decode(
				(SealedObject)thePermanentStorage.readData(getComponentID(),
														   kGateway)); 
		}
		catch (Exception e) {
			if (M11Debug.Verbose)
				M11Debug.log(M11Debug.kSeverityDevelopment,
							 "Could not read/decode the Gateway Server."); 
		}
		
		try {
			// Read before the DLL name. It is used only when set builds the full DLL path, not for
			// the loadLibrary call below.
			theDLLPath = (String) 
				thePermanentStorage.readData(getShutdownerletCompID(), kDLLPath);
		}
		catch (Exception e) {
			if (M11Debug.Verbose)
				M11Debug.log(M11Debug.kSeverityVerbose,
							 "Could not read DLL Path.  "+
							 "Using default of " +
							 theDLLPath); 
		}
		
		try {
			theEnterpriseServer = decode(
				(SealedObject)thePermanentStorage.readData(getComponentID(),
														   kEnterprise)); 
		}
		catch (Exception e) {
			if (M11Debug.Verbose)
				M11Debug.log(M11Debug.kSeverityDevelopment,
							 "Could not read/decode the Enterprise Server."); 
		}
		
		try {
			// This name is what LoadDLL hands to System.loadLibrary just after, so it must be the
			// bare library name.
			theDLLName = (String) 
				thePermanentStorage.readData(getComponentID(), kDLLName);
		}
		catch (Exception e) {
			if (M11Debug.Verbose)
				M11Debug.log(M11Debug.kSeverityVerbose,
							 "Could not read DLL Name.  "+
							 "Using default of " +
							 theDLLName); 
		}
		
		try {
			// The library must be loaded before IsInstalled, because that native method is bound
			// from it. If the load or the binding fails, UnsatisfiedLinkError is caught and
			// theAvailableState keeps its default of false.
			LoadDLL(theDLLName);
			boolean tempAvailableState = IsInstalled();
			theAvailableState = new Boolean(tempAvailableState);
			if (M11Debug.Verbose)
				M11Debug.log(M11Debug.kSeverityVerbose,
							 "Siebel available state is " +
							 theAvailableState);
		}
		catch (UnsatisfiedLinkError e) {
			if (M11Debug.Critical)
				M11Debug.log("Unable to determine install status " +
							 "for Siebel.  Exception: " + e);
			if (OEMDebug.OEM == true)
				OEMDebug.log("Unable to determine install status " +
							 "for Siebel.  Exception: " + e);
		}

		// Load up our supported ObjectIds...
		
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
		theSupportedOids.addElement(Group.kOid);
		
		if (M11Debug.Invocations)
			M11Debug.exit(this); 
	}

	/**
	 * Needs setDataSource to have run. Any failure, including a missing data source or an
	 * unreadable directory value, becomes a ComponentFailureException carrying the component name.
	 * On success it also re-enables a suspended component.
	 */
	public void start() throws ComponentFailureException {
		if (M11Debug.Invocations) 
			M11Debug.enter(this); 

		// Get our parent directory...
		
		try {
			String parentDirectory =
				(String) theDataSource.get(ShutdownerletDirectory.kOid).getValue();
			
			// Set the proper formatter...
			
			theSiebelShutdownerletNameFormatter = new SiebelShutdownerletNameFormatter(parentDirectory);
			
			// Flip on our component...
			
			theComponentIsEnabled = true;
		}
		catch (Exception e) {
			if (M11Debug.Critical)
				M11Debug.log("Could not locate Shutdownerlet directory");
				
			if (OEMDebug.OEM)
				OEMDebug.log("Could not locate Shutdownerlet directory");
				
			throw new ComponentFailureException(this.getComponentName());
		}
		
		if (M11Debug.Invocations)
			M11Debug.exit(this); 
	}
	
	/**
	 * Restores the three values in the order stop(ITemporaryStorage) saved them: index 0 is the
	 * total time, 1 the delay and 2 the enabled state. Only a wrong element type is mapped here,
	 * because failures inside start() already arrive as ComponentFailureException.
	 */
	public void start(ITemporaryStorage temporaryStorageObject) 
		throws ComponentFailureException {
			
		if (M11Debug.Invocations) 
			M11Debug.enter(this); 

		try {
			Vector temp = temporaryStorageObject.getVector();
			
			theTotalTimeToExecute = (Integer) temp.elementAt(0);
			theExecutionDelay = (Integer) temp.elementAt(1);
			theEnabledState = (Boolean) temp.elementAt(2);
			
			// Call start to get the ball rolling...
			
			start();
		}
		catch (ClassCastException e) {

			if (M11Debug.Critical)
				M11Debug.log("Could not restart the component");
				
			if (OEMDebug.OEM)
				OEMDebug.log("Could not restart the component");
				
			throw new ComponentFailureException(this.getComponentName());
		}
		
		if (M11Debug.Invocations)
			M11Debug.exit(this); 
	}

	/**
	 * The same object is returned for both the data source and the data consumer interfaces; any
	 * other id throws.
	 */
	public Object getInterface(ObjectId interfaceId)
		throws InvalidObjectIdException {
				 	
		if (M11Debug.Invocations)
			M11Debug.enter(this); 

		Object result = null;
		if (interfaceId.equals(DataSource.kOid))
			result = this;
		else if (interfaceId.equals(DataConsumer.kOid))
			result = this;
		else {
			if (M11Debug.Verbose)
				M11Debug.log(M11Debug.kSeverityVerbose,
							 "Bad interface ID " + interfaceId);
			throw new InvalidObjectIdException("Interface Not Supported");
		}
				
		if (M11Debug.Invocations)
			M11Debug.exit(this); 
		return result;
	}
	
	/**
	 * Runners already queued in theDelayedExes keep running; only a set of CancelShutdownerletRun
	 * stops them.
	 */
	public void stop() {
		if (M11Debug.Invocations) 
			M11Debug.enter(this); 
		
		// Nothing to do...

		if (M11Debug.Invocations) 
			M11Debug.exit(this);
	}

	/**
	 * The vector order must match the indices read back in start(ITemporaryStorage). The
	 * credentials, ask-again flag and DLL settings are not saved here and come back only through
	 * init.
	 */
	public void stop(ITemporaryStorage temporaryStorageObject) {
		if (M11Debug.Invocations) 
			M11Debug.enter(this); 
		
		// Set the temporary storage items for the restart...
		
		Vector itemsToSave = new Vector();
		
		itemsToSave.addElement(theTotalTimeToExecute);
		itemsToSave.addElement(theExecutionDelay);
		itemsToSave.addElement(theEnabledState);
		
		temporaryStorageObject.saveVector(itemsToSave);
		
		stop();
		
		if (M11Debug.Invocations) 
			M11Debug.exit(this); 
	}
	/**
	 * While the flag is false, get(ObjectId) returns an error result, get(ObjectId, int) returns
	 * an empty result and set reports failure.
	 */
	public void suspend() {
		if (M11Debug.Invocations)
			M11Debug.enter(this); 
			
		theComponentIsEnabled = false;
			
		if (M11Debug.Invocations)
			M11Debug.exit(this); 
	}
	
	public void resume() {
		if (M11Debug.Invocations)
			M11Debug.enter(this); 
			
		theComponentIsEnabled = true;
		
		if (M11Debug.Invocations)
			M11Debug.exit(this); 
	}
	
	/**
	 * This constant is both the Name value returned by get and the message of every
	 * ComponentFailureException raised here.
	 */
	public String getComponentName() { 
		String componentName = null;
		if (M11Debug.Invocations) {
			M11Debug.enter(this); 
			M11Debug.exit(this); 
		}
		
		componentName = kSiebelShutdownerletName;
		return componentName;
	}
	
	/**
	 * A new ComponentID is built on each call; storage keys off the id string rather than the
	 * object.
	 */
	public ComponentID getComponentID() { 
		if (M11Debug.Invocations) {
			M11Debug.enter(this); 
			M11Debug.exit(this); 
		}
		return new ComponentID(kComponentId);
	}
	
	public ComponentID getShutdownerletCompID() {
		return new ComponentID(kShutdownerletCompId);
	}
	
	public String getComponentVersion() { 
		if (M11Debug.Invocations) {
			M11Debug.enter(this); 
			M11Debug.exit(this); 
		}
		return kComponentVersion;
	}

	/**
	 * top selects the view. 0 delegates to get(ObjectId). 1 always reports available, whatever
	 * theAvailableState holds. 2 returns an error. 3 returns the name formatter only for
	 * Name.kOid. When disabled, it returns a result with neither a value nor an error set.
	 */
	public GetResult get(ObjectId anObjectId, int top) 
		throws InvalidObjectIdException {
		
		if (M11Debug.Invocations) 
			M11Debug.enter(this); 
			
		GetResult theResult = new GetResult();
		
		if (theComponentIsEnabled) {

			switch (top) {
				
				// Base...
			
				case 0 : {
					theResult = get(anObjectId);	
					break;	
				}
				
				// Available...
				
				case 1 : {
					// This is built from a constant true and never consults the native install
					// check.
					theResult.setValue(new Availability(true));
					break;
				}
				
				// Metrics...
				
				case 2 : {
					theResult = new GetResult();
					theResult.setError();
					break;
				}
				
				// Name...

				case 3 : {
					// The formatter is created in start, so before start this returns a null
					// value.
					if (anObjectId.equals(Name.kOid))
						theResult.setValue(theSiebelShutdownerletNameFormatter);
					else
						throw new InvalidObjectIdException();
					break;
				}
				
				// Invalid top...
				
				default : {
					if (M11Debug.Verbose)
						M11Debug.log(M11Debug.kSeverityVerbose, "Invalid get type");
					throw new InvalidObjectIdException();	
				}
			}
		}
		
		if (M11Debug.Invocations)
			M11Debug.exit(this); 
				
		return theResult;	
	}
	
	/**
	 * No failure escapes this method. An unsupported id throws internally, the catch below turns
	 * it into setError, and a disabled component also yields setError. The username and password
	 * come back as the unsealed strings held in memory.
	 */
	public GetResult get(ObjectId anObjectId) {
		if (M11Debug.Invocations) 
			M11Debug.enter(this); 

		GetResult theResult = new GetResult();
		
		if (theComponentIsEnabled) {
			try {
				// ID returns the Siebel capability id, and OSShutdownType returns the OSshutdown
				// capability id, both as constants.
				if (anObjectId.equals(ID.kOid))
					theResult.setValue(Siebel.kOid);
				else if (anObjectId.equals(Name.kOid))
					theResult.setValue(kSiebelShutdownerletName);
				else if (anObjectId.equals(Available.kOid))
					theResult.setValue(theAvailableState);
				else if (anObjectId.equals(Enabled.kOid))
					theResult.setValue(theEnabledState);
				else if (anObjectId.equals(DelayBeforeExecuting.kOid))
					theResult.setValue(theExecutionDelay);
				else if (anObjectId.equals(TimeToExecute.kOid))
					theResult.setValue(theTotalTimeToExecute);
				else if(anObjectId.equals(OSShutdownType.kOid))
					theResult.setValue(OSshutdown.kOid); 
				else if (anObjectId.equals(RecommendConfig.kOid))
					theResult.setValue(getRecommendState());
				else if (anObjectId.equals(Username.kOid))
					theResult.setValue(theUsername);
				else if (anObjectId.equals(Password.kOid))
					theResult.setValue(thePassword);
				else if (anObjectId.equals(GatewayServer.kOid))
					theResult.setValue(theGatewayServer);
				else if (anObjectId.equals(EnterpriseServer.kOid))
					theResult.setValue(theEnterpriseServer);
				else {
					if (M11Debug.Development) 
						M11Debug.log(M11Debug.kSeverityDevelopment, 
									 "Unsupported OID");
					throw new InvalidObjectIdException();
				}
			}
			catch (Exception e) {
				if (M11Debug.Development)
					M11Debug.log(M11Debug.kSeverityDevelopment,
								 "Get failed");
				// Reached by the unsupported-id throw above and by any exception from setValue.
				theResult.setError();
			}
		}
		else {
			if (M11Debug.Development) {
				M11Debug.log(M11Debug.kSeverityDevelopment,
							 "Component not enabled");
			}
			theResult.setError();
		}

		if (M11Debug.Invocations)
			M11Debug.exit(this); 

		return theResult;
	}

	/**
	 * Every call throws; this component has no argument-taking reads.
	 */
	public GetResult get(ObjectId anObjectId, Object arguments) 
		throws InvalidObjectIdException {
		if (M11Debug.Invocations) {
			M11Debug.enter(this); 
			M11Debug.exit(this); 
		}

		throw new InvalidObjectIdException("Component does not support this method.");
	}
	
	/**
	 * Each branch casts and assigns the in-memory field before writing to storage. A failed write
	 * therefore leaves the new value active until restart but reports failure. A wrong value type
	 * fails at the cast, before any assignment.
	 */
	public SetResult set(ObjectId anObjectId, Object theValue) {
		if (M11Debug.Invocations) 
			M11Debug.enter(this); 

		SetResult theResult = new SetResult();
		
		if (theComponentIsEnabled) {
			if (anObjectId.equals(Shutdown.kOid)) {
				try {
				    // With the enabled state false, a shutdown request does nothing and still
				    // reports success.
				    if (theEnabledState) {    
						// Make the full DLL Name...
						
						String dllFullName = theDLLPath + theDLLName + ".dll";
    					     
						// Set up the args...
						
						String[] exeInfo = {theExecutableName, dllFullName, 
											theUsername, thePassword, 
											theEnterpriseServer, 
											theGatewayServer};
    					        
						// The runner receives the array in the order executable, DLL path,
						// username, password, enterprise server, gateway server. That order is
						// what the executable is launched with. For example, with the defaults
						// this runs appshut.exe with ShutdownSiebel.dll after a delay of 0.
						DelayedExeRunner r = new DelayedExeRunner(exeInfo, 
												   	 theExecutionDelay, 
												   	 "SiebelShutdownerlet");
						r.start();
					
						// The runner is kept so cancelShutdowns can reach it. The list is emptied
						// only there, so finished runners stay in it until then.
						theDelayedExes.add(r);
					}
					theResult.setSuccessful(true);
				}
				catch (Exception e) {
					if (M11Debug.Critical)
						M11Debug.log("Failed to initiate shutdown");
						
					if (OEMDebug.OEM)
					    OEMDebug.log("Failed to initiate shutdown");
					    
					theResult.setSuccessful(false);
				}
			}
			else if (anObjectId.equals(Enabled.kOid)) {
				try {  
					// The new value is written under this component's own id, the same key init
					// reads.
					theEnabledState = (Boolean) theValue;
					
					thePermanentStorage.writeData(this.getComponentID(), 
												  kEnabledState, 
												  theEnabledState); 
					theResult.setSuccessful(true);
				}
				catch (Exception e) {
					if (M11Debug.Critical)
						M11Debug.log("Could not write enabled state to permanent storage");
						
					if (OEMDebug.OEM)
						OEMDebug.log("Could not write enabled state to permanent storage");
						
					theResult.setSuccessful(false);
				}
			}
			else if (anObjectId.equals(DelayBeforeExecuting.kOid)) {
				try {
					// The new value is written under the ExecutionDelay key and is used by the
					// next shutdown request.
					theExecutionDelay = (Integer) theValue;
					
					thePermanentStorage.writeData(this.getComponentID(),
												  kExecutionDelay,
												  theExecutionDelay);
					theResult.setSuccessful(true);
				}
				catch (Exception e) {
					if (M11Debug.Critical)
						M11Debug.log("Could not write execution delay to " +
									 "permanent storage");
									 
					if (OEMDebug.OEM)
					    OEMDebug.log("Could not write execution delay to " +
									  "permanent storage");
									 
					theResult.setSuccessful(false);
				}
			}
			else if (anObjectId.equals(TimeToExecute.kOid)) {
				try {
					// The new value is written under the TotalExecutionTime key and is what get
					// returns for TimeToExecute.
					theTotalTimeToExecute = (Integer) theValue;
					
					thePermanentStorage.writeData(this.getComponentID(),
												  kTotalExecutionTime,
												  theTotalTimeToExecute);
					theResult.setSuccessful(true);
				}
				catch (Exception e) {
					if (M11Debug.Critical)
						M11Debug.log("Could not write execution time to " +
									 "permanent storage");
					
					if (OEMDebug.OEM)
						OEMDebug.log("Could not write execution time to " +
									 "permanent storage");
					
					theResult.setSuccessful(false);
				}
			}
			else if (anObjectId.equals(Username.kOid)) {
				try {
					theUsername = (String) theValue;
					
					// encode returns null when sealing fails, and that null is what reaches
					// writeData. The password, gateway and enterprise branches below follow the
					// same path.
					SealedObject temp = encode(theUsername);
					
					thePermanentStorage.writeData(this.getComponentID(),
												  kUsername, temp);
					theResult.setSuccessful(true);
				}
				catch (Exception e) {
					if (M11Debug.Critical) 
						M11Debug.log("Could not write username to permanent " +
									 "storage");
					theResult.setSuccessful(false);
				}
			}
			else if (anObjectId.equals(Password.kOid)) {
				try {
					thePassword = (String) theValue;
					
					SealedObject temp = encode(thePassword);
					
					thePermanentStorage.writeData(this.getComponentID(),
												  kPassword, temp);
					theResult.setSuccessful(true);
				}
				catch (Exception e) {
					if (M11Debug.Critical) 
						M11Debug.log("Could not write password to permanent " +
									 "storage");
					theResult.setSuccessful(false);
				}
			}
			else if (anObjectId.equals(GatewayServer.kOid)) {
				try {
					theGatewayServer = (String) theValue;
					
					SealedObject temp = encode(theGatewayServer);
					
					thePermanentStorage.writeData(this.getComponentID(),
												  kGateway, temp);
					theResult.setSuccessful(true);
				}
				catch (Exception e) {
					if (M11Debug.Critical) 
						M11Debug.log("Could not write gateway server to " +
									 "permanent storage");
					theResult.setSuccessful(false);
				}
			}
			else if (anObjectId.equals(EnterpriseServer.kOid)) {
				try {
					theEnterpriseServer = (String) theValue;
					
					SealedObject temp = encode(theEnterpriseServer);
					
					thePermanentStorage.writeData(this.getComponentID(),
												  kEnterprise, temp);
					theResult.setSuccessful(true);
				}
				catch (Exception e) {
					if (M11Debug.Critical) 
						M11Debug.log("Could not write enterprise server to " +
									 "permanent storage");
					theResult.setSuccessful(false);
				}
			}
			else if (anObjectId.equals(AskConfigAgain.kOid)) {
				try {
					// Changing this flag alters what getRecommendState returns for RecommendConfig
					// from the next get onward.
					theAskAgain = (Boolean) theValue;
					
					thePermanentStorage.writeData(this.getComponentID(), 
												  kAskAgain, 
												  theAskAgain);
					theResult.setSuccessful(true);
				}
				catch (Exception e) {
					if (M11Debug.Development)
						M11Debug.log("Could not write Do not ask again value " +
									 "to permanent storage");
					theResult.setSuccessful(false);
				}
			}
            else if (anObjectId.equals(CancelShutdownerletRun.kOid)) {
			    // Success comes from cancelShutdowns: false if any still-running runner refused to
			    // cancel.
			    theResult.setSuccessful(cancelShutdowns());    
		    }
			else {
				if (M11Debug.Development) 
					M11Debug.log(M11Debug.kSeverityDevelopment,
								 "Received set for an unsupported oid: " +
								 anObjectId);
				// An unknown id is not an exception here; it simply reports failure.
				theResult.setSuccessful(false);
			}
		}
		else {
			if (M11Debug.Development) {
				M11Debug.log(M11Debug.kSeverityDevelopment,
							 "Component not enabled");
			}
			theResult.setSuccessful(false);
		}
				
		if (M11Debug.Invocations)
			M11Debug.exit(this); 
		return theResult;
	}
	
	/**
	 * theSupportedOids is created in init, so this must not be called before init.
	 */
	public Enumeration getSupportedOids() {
		if (M11Debug.Invocations) {
			M11Debug.enter(this); 
			M11Debug.exit(this); 
		}
		
		return theSupportedOids.elements();
	}
	
	/**
	 * start reads the shutdownerlet directory through this source.
	 */
	public void setDataSource(IDataSource dataSourceObject) {
		if (M11Debug.Invocations) {
			M11Debug.enter(this); 
			M11Debug.exit(this);
		}
			
		theDataSource = dataSourceObject;
	}

	// Native based methods...
	
	private void LoadDLL(String LibraryName) throws UnsatisfiedLinkError {
		// System.loadLibrary maps the bare name to the platform's file name, for example
		// ShutdownSiebel to ShutdownSiebel.dll on Windows, and searches java.library.path.
		System.loadLibrary(LibraryName);
	};
	
	/**
	 * Bound from the library loaded by LoadDLL; calling it without that library throws
	 * UnsatisfiedLinkError.
	 */
	private native boolean IsInstalled();
	
	// Others...
	
	private Boolean getRecommendState() {
		// Recommends configuration only when Siebel is available, the step is not yet enabled, and
		// the user has not declined further prompts. For example, available true, enabled false
		// and ask-again true gives true, while any other combination gives false.
		Boolean recommendState  = new Boolean(false);
		
		if (theAvailableState == true && 
			theEnabledState   == false &&
			theAskAgain       == true)
			recommendState = new Boolean(true);

		return recommendState;
	}
	
	/**
	 * Builds a DES key from a fixed 8-byte array on every call, the same bytes decode uses, so
	 * values sealed here can be unsealed there. Any exception is swallowed and null is returned.
	 */
	private SealedObject encode(String theString) {
		SealedObject temp = null;
		
		final byte keyBytes[] = {0x00, 0x00, 0x00, 0x00,
                                 0x00, 0x00, 0x00, 0x00};
                                        
		try { 
			DESKeySpec desKeySpec = new DESKeySpec(keyBytes);
				  									
			// Generate a key  
					
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");  
											
			SecretKey theKey = keyFactory.generateSecret(desKeySpec);
																		
			Cipher theCipher = Cipher.getInstance("DES");
    		// The transformation string is just "DES", so the provider's default mode and padding
    		// apply; decode must request the same string to match.
    		theCipher.init(Cipher.ENCRYPT_MODE, theKey);
	
			// Seal the Object... 		
	
	    	temp = new SealedObject(theString, theCipher);
		}
		catch (Exception err) { }
		
		return temp;
	}
	
	/**
	 * Mirrors encode with the same key bytes and algorithm. If getObject fails, for example
	 * because the stored value was sealed differently, the exception is swallowed and null is
	 * returned.
	 */
	private String decode(SealedObject theSealedObject) {
		String theString = null;
		
		final byte keyBytes[] = {0x00, 0x00, 0x00, 0x00,
                                 0x00, 0x00, 0x00, 0x00};
                                        
		try { 
			DESKeySpec desKeySpec = new DESKeySpec(keyBytes);
				  									
			// Generate a key  
					
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");  
											
			SecretKey theKey = keyFactory.generateSecret(desKeySpec);
																		
			Cipher theCipher = Cipher.getInstance("DES");
    		theCipher.init(Cipher.DECRYPT_MODE, theKey);
	
			// Unseal... 		
	
	    	theString = (String) theSealedObject.getObject(theCipher);
		}
		catch (Exception err) { }
		
		return theString;
	}
	
	/**
	 * Cancels only runners that are still running and skips finished ones. An empty list gives
	 * true.
	 */
	private boolean cancelShutdowns() {
	    boolean successful = true;
	    Iterator i = theDelayedExes.iterator();
	    
	    while (i != null && i.hasNext()) {
			DelayedExeRunner tempRunner = (DelayedExeRunner) i.next();
			
			if (tempRunner.isRunning()) {
				// One refusal makes the overall result false, but the loop goes on trying the
				// remaining runners.
				if (!tempRunner.cancelExe())
				    successful = false;
		    }    
		}

		// Every runner is dropped, even one whose cancel failed, so a second cancel request will
		// not retry it.
		theDelayedExes.removeAllElements();
		
		return successful;
	}
	
}
