package com.meldevo.m11.components.rms;

import com.apc.rms.api.device.DataDateTime;
import com.apc.rms.api.device.DataDouble;
import com.apc.rms.api.device.DataLong;
import com.apc.rms.api.device.DataString;
import com.apc.rms.api.device.Device;
import com.apc.rms.api.device.DeviceCommandListener;
import com.apc.rms.api.device.DeviceException;
import com.apc.rms.api.device.Event;
import com.apc.rms.api.device.RMSDevice;
import com.apc.rms.api.registration.RMSRegistration;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.Consolidator.GUID;
import com.meldevo.m11.ds.Consolidator.ProductVersion;
import com.meldevo.m11.ds.Consolidator.Servers.CommunicateToAgent;
import com.meldevo.m11.ds.Consolidator.Servers.Config.ManagerServerList;
import com.meldevo.m11.ds.powersource.battery.BatteryCapacity;
import com.meldevo.m11.ds.powersource.battery.LastBatteryReplacementDate;
import com.meldevo.m11.ds.powersource.battery.RuntimeRemaining;
import com.meldevo.m11.ds.powersource.identification.ModelName;
import com.meldevo.m11.ds.powersource.identification.SerialNumber;
import com.meldevo.m11.ds.powersource.output.OutputLineLoad;
import com.meldevo.m11.ds.rms.AssetManagerException;
import com.meldevo.m11.ds.rms.RMSDataRegister;
import com.meldevo.m11.ds.rms.RMSFileException;
import com.meldevo.m11.ds.services.protocol.AgentRequest;

import java.net.InetAddress;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Owns the RMS link for this server and its agents. The run thread polls once an hour while
 * activation is on. It blocks on thePollingObject while not registered, and setActivation(true)
 * wakes it.
 */
final class AssetManager implements Runnable {

    // my keys for some of the older data items
    private final String kCleared = ".cleared";
    private final String kParentModel = "PCBE";
    private final long kPollInterval = 1000 * 60 * 60; // one hour
    private final long kOneMinuteSleep = 1000 * 60;

    // the data item names
    private final String kBatteryCapacity = "Battery Capacity";
    private final String kRuntimeRemaining = "Runtime Remaining";
    private final String kOutputLoad = "Output Load";
    private final String kBatteryReplaceDate = "Battery Replaced Date";
    private final String kVersion = "Version";
    /**
     * Compared with equals, so any empty string counts as blank.
     */
    private final String kBlankIdentifier = new String("");
    private final String kUnknownModel = "Unknown";
    
    // keep an instance of the RMS device field
    private RMSDevice theRMSDevice;

    // keep an instance of the RMS register
    private Device theRoot;
    private RMSRegistration theRegister;
    private DeviceCommandListener theListener;

    // data source for reading from the database
    private IDataSource theDataSource;

    // the pcbe version
    private String thePCBEVersion;

    // this object is used for syncing the polling
    private Object thePollingObject = new Object();

    // a reference to the registration store
    private RegistrationStore theRegistrationStore;

    // are we registered?
    private volatile boolean theManagerRegistered;

    // store serial numbers and hostnames
    private Hashtable theAgentNameList;

    // the table of events
    private Hashtable theEventTable;

    // the username for rms
    private String theUsername;

    // the password for rms
    private String thePassword;

    // the master location!
    private String theLocationGuid;

    // the PCBEs unique id
    private String theServerUniqueId;

    // a flag to do registration once
    private boolean theRegisteredFlag;

    // the activation flag
    private volatile boolean theActivationFlag;

    //*****************************************************************
    // Name:    AssetManager - CONSTRUCTOR
    // Purpose: constructor to create an instance of the Asset Manager
    //          singleton.
    //*****************************************************************
    AssetManager(RegistrationStore pRegStore) {

	// indicate invocation
	if (M11Debug.Invocations) {
	    M11Debug.enter(this);
	}
	
	// init class fields
	theRegistrationStore = pRegStore;
	// The stored list may be null, and an empty table keeps later get and put calls valid.
	theAgentNameList = theRegistrationStore.getAgentList();
	if (theAgentNameList == null) {
	    theAgentNameList = new Hashtable();
	}

	// indicate invocation
	if (M11Debug.Invocations) {
	    M11Debug.exit(this);
	}
    }

    //*****************************************************************
    // Name:    initialize
    // Purpose: initialize the object
    //*****************************************************************
    void initialize() {

	// indicate invocation
	if (M11Debug.Invocations) {
	    M11Debug.enter(this);
	}

	// get the servers unique id
	theServerUniqueId = getUniqueId();

	// getRegistrationStatus to determine if we were formerly registered
	try {
	    // see if we should activate by default
	    theActivationFlag = theRegistrationStore.getActivation();

	    if (theActivationFlag) {
		// try to register
		if (theRegistrationStore.isDeviceRegistered(theServerUniqueId)) {
		    // A prior registration is restored from the store, so polling can start without a
		    // fresh registration.
		    theManagerRegistered = true;
		}

		// (re) register all devices
		register();
	    }
	} catch (AssetManagerException pAme) {
	    if (M11Debug.Critical) {
		M11Debug.log("Exception initializing asset manager: " + pAme);
	    }
	}

	// indicate invocation
	if (M11Debug.Invocations) {
	    M11Debug.exit(this);
	}
    }

    //*****************************************************************
    // Name:    setDataSource
    // Purpose: set the data source for the asset manager
    //*****************************************************************
    void setDataSource(IDataSource pDataSource) {
	// indicate invocation
	if (M11Debug.Invocations) {
	    M11Debug.enter(this);
	}

	theDataSource = pDataSource;

	// indicate invocation
	if (M11Debug.Invocations) {
	    M11Debug.exit(this);
	}
    }

    //*****************************************************************
    // Name:    register
    // Purpose: register the PCBE as an RMS device
    //*****************************************************************
    synchronized void register() throws AssetManagerException {

	// indicate invocation
	if (M11Debug.Invocations) {
	    M11Debug.enter(this);
	}

	try {
	    // build the table of events the first time register is called
	    if (theEventTable == null) {
		// Built once and then reused by later register calls and by sendEvent.
		DataManager dm = new DataManager();
		theEventTable = dm.getEventsTable();
	    }

	    // setup info from config file and registration store
	    getConfigFileInfo();

	    // make sure we have all the info we need before we proceed
	    if (theUsername == null || thePassword == null | theLocationGuid == null) {
		// This exception is caught below and swallowed, so missing credentials or location make
		// register return quietly without error.
		throw new AssetManagerException("Not yet registered in RMS");
	    }

	    // register the PCBE in the devices pending file if necessary
	    if (!theRegistrationStore.isDeviceRegistered(theServerUniqueId)) {
		theRegistrationStore.registerDevice(theServerUniqueId);
	    }

	    // Register with Local RMS
	    theRegister = new RMSRegistration(theUsername, thePassword);
	    // The server itself is the parent asset, with model "PCBE", under the stored location.
	    theRegister.addAsset(kParentModel, theServerUniqueId, theLocationGuid);
	    try {
		// Failure is suppressed because the contact may already be attached.
		theRegister.addAssetContact(theServerUniqueId, theUsername, 1);
	    } catch (Exception e) {
		// suppress...the asset may already be attached
	    }

	    // get an instance of the RMS device
	    if (theRMSDevice == null) {
		theRMSDevice = RMSDevice.getRMSDevice();
	    }

	    // add the command listener as well
	    theRMSDevice.addDeviceCommandListener(theListener);

	    // now that we are registered, add the root device (our PCBE)
	    try {
		theRoot = new Device(theServerUniqueId, kParentModel);
		// A DeviceException here is only logged, and the data items below are still added under
		// the server id.
		theRMSDevice.addDevice(theRoot);
	    } catch (DeviceException pDex) {
		if (M11Debug.Development) {
		    M11Debug.log("Device Exception: " + pDex);
		}
	    }
	    // we will still do this, even if exception is thrown.  The root device
	    // and device which we send data items and events on may be the same,
	    // or it may be diff if the device structure is getting deeper


	    // add the pcbe version
	    String version = getPCBEVersion();
	    theRMSDevice.addDeviceDataItem(theServerUniqueId, kVersion);
	    theRMSDevice.updateDeviceDataItem(theServerUniqueId, kVersion, new DataString(version));
	    // The version is posted with interval 3. pollDataPoints refreshes its value.
	    theRMSDevice.setDeviceDataItemPostInterval(theServerUniqueId, kVersion, 3);

	    // add the device to the pending list
	    if (!theRegistrationStore.isDeviceRegistered(theServerUniqueId)) {
		theRegistrationStore.registerDevice(theServerUniqueId);
	    }

	    // set activation
	    setActivation(true);

	    // run down the line and make sure all registered devices are registered with RMS
	    registerAllDevices();

	} catch (RMSFileException rfe) {
	    if (M11Debug.Critical) {
		M11Debug.log("Error building table of events from rms.dat");
	    }
	    // A failure to read rms.dat is reported to the caller. The other failures are wrapped in a
	    // generic error.
	    throw new AssetManagerException("Error building table of events from rms.dat");
	} catch (AssetManagerException ame) {
	    // not registered yet, so there is nothing more to do
	} catch (Exception e) {
	    if (M11Debug.Critical) {
		M11Debug.log("Error registering RMS: " + e);
	    }
	    throw new AssetManagerException("Error registering RMS");
	}

	// indicate invocation
	if (M11Debug.Invocations) {
	    M11Debug.exit(this);
	}
    }

    //*****************************************************************
    // Name:    registerAllDevices
    // Purpose: to register all devices reporting to the PCBE
    //*****************************************************************
    void registerAllDevices() {

	// indicate invocation
	if (M11Debug.Invocations) {
	    M11Debug.enter(this);
	}

	// Serial numbers are only collected here. They are written to the registration store after the
	// whole list is walked, so the store marks only agents that addAgent was called for.
	Vector addedAgents = new Vector();
	try {
	    // get the local registration data object
	    RMSDataRegister localRegData = theRegistrationStore.getLocalRegistrationData();

	    // see if we are locally registered
	    if (localRegData != null) {
		// get a registration object with contact (username) and rms
		// (password)
		RMSRegistration localRegistration = new RMSRegistration(localRegData.getContactEmail(), localRegData.getPassword());

		// get the list of manager agents
		GetResult getResult = theDataSource.get(ManagerServerList.kOid);
		String list = null;
		if (getResult != null) {
		    list = (String) getResult.getValue();
		}

		// see if we have a list (it can be empty)
		if (list != null) {

		    // tokenize the list
		    StringTokenizer serverList = new StringTokenizer(list, ",");

		    // loop over the list
		    while (serverList.hasMoreTokens()) {

			// the next agent
			String nextAgent = serverList.nextToken();

			// add this agent to the device list!
			try {

			    // get the inetaddress
			    InetAddress address = InetAddress.getByName(nextAgent);

			    // get the serial number and model to confirm exceptions thrown
			    // before we make any changes to rms
			    String serialNumber = getSerialNumber(address);
			    // Both lookups happen before any RMS change. On failure getSerialNumber returns
			    // the blank identifier and getModelName returns "Unknown", so a failed lookup
			    // skips the agent here or makes addAgent throw.
			    String modelName = getModelName(address);


			    // but only addsomething not pending if it has a non blank 
			    // serial number
			    if (!serialNumber.equals(kBlankIdentifier) && !theRegistrationStore.isDeviceRegistered(serialNumber)) {

				// get to this activating the agent... addagent will add the agent
				// as a device in rms!
				addAgent(address, serialNumber, modelName);

				// keep track of the added agent
				addedAgents.addElement(serialNumber);

				// attach this new device to my contact
				try {
				    // Failure is expected when the asset is already attached to the contact, so it
				    // is only logged.
				    localRegistration.addAssetContact(serialNumber, theUsername, 1);
				} catch (Exception aex) {
				    if (M11Debug.Development) {
					M11Debug.log("Asset (" + serialNumber + ")" + "already attached. " + aex);
				    }
				}
			    }

			} catch (Exception e) {
			    // Per-agent failures are caught inside the loop, so one unreachable host does not
			    // stop the remaining agents.
			    if (M11Debug.Development) {
				M11Debug.log("Exception registering device: " + e);
			    }
			}
		    }
		}

		// now that we successfully added the devices, add each 
		// serial number to the to be registered devices
		Enumeration addedAssetList = addedAgents.elements();
		while (addedAssetList.hasMoreElements()) {
		    String serialNumber = (String) addedAssetList.nextElement();
		    theRegistrationStore.registerDevice(serialNumber);
		}
	    }
	} catch (Exception e) {
	    if (M11Debug.Development) {
		M11Debug.log("Exception registering devices: " + e);
	    }
	}

	// indicate invocation
	if (M11Debug.Invocations) {
	    M11Debug.exit(this);
	}

    }

    //*****************************************************************
    // Name:    unregisterAllDevices
    // Purpose: to unregister all devices reporting to the PCBE
    //*****************************************************************
    void unregisterAllDevices() {

	// indicate invocation
	if (M11Debug.Invocations) {
	    M11Debug.enter(this);
	}


	Vector removedAgents = new Vector();
	try {
	    // get the local registration data object
	    RMSDataRegister localRegData = theRegistrationStore.getLocalRegistrationData();

	    // see if we are locally registered
	    if (localRegData != null) {
		// build a registration object with contact (username) and rms
		// (password)
		new RMSRegistration(localRegData.getContactEmail(), localRegData.getPassword());

		// get the list of manager agents
		GetResult getResult = theDataSource.get(ManagerServerList.kOid);
		String list = null;
		if (getResult != null) {
		    list = (String) getResult.getValue();
		}

		// see if we have a list (it can be empty)
		if (list != null) {

		    // tokenize the list
		    StringTokenizer serverList = new StringTokenizer(list, ",");

		    // loop over the list
		    while (serverList.hasMoreTokens()) {

			// the next agent
			String nextAgent = serverList.nextToken();

			// remove this agent from the device list
			try {

			    // get the inetaddress
			    InetAddress address = InetAddress.getByName(nextAgent);

			    // get the serial number
			    String serialNumber = getSerialNumber(address);



			    // only remove it if it is registered
			    if (theRegistrationStore.isDeviceRegistered(serialNumber)) {

				// keep track of the removed agent
				removedAgents.add(serialNumber);

				// remove the agent as a device from rms
				removeAgent(address);


			    }

			} catch (Exception e) {
			    if (M11Debug.Development) {
				M11Debug.log("Exception registering device: " + e);
			    }
			}
		    }
		}

		// now that we removed the devices, unregister each 
		// serial number
		Enumeration removedAssetList = removedAgents.elements();
		while (removedAssetList.hasMoreElements()) {
		    String serialNumber = (String) removedAssetList.nextElement();
		    // Runs after the loop, so only agents that were registered when found are dropped from
		    // the store.
		    theRegistrationStore.unregisterDevice(serialNumber);
		}
	    }
	} catch (Exception e) {
	    if (M11Debug.Development) {
		M11Debug.log("Exception registering devices: " + e);
	    }
	}

	// indicate invocation
	if (M11Debug.Invocations) {
	    M11Debug.exit(this);
	}

    }

    //*****************************************************************
    // Name:    run
    // Purpose: run forever (well, for as long as we are active) and
    // poll devices once per hour or so
    //*****************************************************************
    @Override
    public void run() {

	// indicate invocation
	if (M11Debug.Invocations) {
	    M11Debug.enter(this);
	}

	try {

	    // start the loop
	    while (theActivationFlag) {

		// sleep for some portion of the time (a minute)
		Thread.sleep(kOneMinuteSleep);

		// now do some polling if we are registered
		if (theManagerRegistered) {

		    // run it once
		    pollDataPoints();

		    // go to sleep for some portion of the interval (an hour)
		    Thread.sleep(kPollInterval);
		// then we will do it again...

		} else {

		    // we aren't registered, so wait on the polling object
		    synchronized (thePollingObject) {
			// Blocks until setActivation(true) calls notify on this same object. Wait and notify
			// must both hold this monitor, or they throw IllegalMonitorStateException.
			if (!theManagerRegistered) {
			    thePollingObject.wait();
			}
		    }
		}
	    }
	} catch (InterruptedException e) {
	    // suppress
	}

	// indicate invocation
	if (M11Debug.Invocations) {
	    M11Debug.exit(this);
	}
    }

    //*****************************************************************
    // Name:    addAgent
    // Purpose: to add an agent as an RMS device
    //*****************************************************************
    synchronized void addAgent(InetAddress pAddress, String pSerialNumber, String pModelName) throws AssetManagerException {

	// indicate invocation
	if (M11Debug.Invocations) {
	    M11Debug.enter(this);
	}

	// the ip address is the key in the name list
	String ip = pAddress != null ? pAddress.getHostAddress() : null;

	// Validate the passed data
	if (pAddress == null || pSerialNumber == null || pModelName == null || pSerialNumber.equals(kBlankIdentifier) || pModelName.equals(kUnknownModel)) {
	    throw new AssetManagerException("Null or unknown parameter in Add Agent");
	}

	// see if we had it as something else
	String savedAgentValue = (String) theAgentNameList.get(ip);

	// now branch if we had already discovered the agent
	if (savedAgentValue != null) {

	    // if the same, no-op
	    if (!savedAgentValue.equals(pSerialNumber)) {

		// the saved agent does not match the serial number, so we need to 
		// remove the old device and add a new one with the new 
		// serial number
		theAgentNameList.remove(ip);
		// The old serial is dropped from the store before the new asset is registered. The stale
		// entry is removed from the list before the new one is put in below.
		theRegistrationStore.unregisterDevice(savedAgentValue);
		registerAsset(pSerialNumber, pModelName);
	    }
	} else {
	    // hey - we did not have the agent, so register it in the device list
	    registerAsset(pSerialNumber, pModelName);
	}

	// now that we are sure the new agent is a logged device, add the data points
	// to the RMS device!
	try {
	    // Data items and the name-list entry are added only when registered. Otherwise the agent
	    // is not remembered, and a later call treats it as new again.
	    if (theManagerRegistered) {

		// add the device to the rms device after it is registered with 
		// the registration mechanism local asset
		Device device = new Device(pSerialNumber, pModelName);

		// note the exception caught for this is only a log here, so
		// if we want to do something more severe, we will have to do 
		// add the exception to our throws...
		theRMSDevice.addDevice(device, theRoot);

		// now, add all the data points so were are ready to roll once we get data
		theRMSDevice.addDeviceDataItem(device.getIdentifier(), kRuntimeRemaining);
		theRMSDevice.addDeviceDataItem(device.getIdentifier(), kBatteryCapacity);
		theRMSDevice.addDeviceDataItem(device.getIdentifier(), kOutputLoad);
		theRMSDevice.addDeviceDataItem(device.getIdentifier(), kBatteryReplaceDate);

		// and setup the post intervals for the data points
		theRMSDevice.setDeviceDataItemPostInterval(device.getIdentifier(), kRuntimeRemaining, 2);
		theRMSDevice.setDeviceDataItemPostInterval(device.getIdentifier(), kBatteryCapacity, 2);
		theRMSDevice.setDeviceDataItemPostInterval(device.getIdentifier(), kOutputLoad, 2);
		theRMSDevice.setDeviceDataItemPostInterval(device.getIdentifier(), kBatteryReplaceDate, 3);

		// remember the agent we found in the agent hashtable
		theAgentNameList.put(ip, pSerialNumber);

		// store the new list
		theRegistrationStore.storeAgentList(theAgentNameList);
	    }

	} catch (DeviceException dex) {
	    if (M11Debug.Development) {
		M11Debug.log("Device error while adding child asset" + dex);
	    }
	} catch (Exception ex) {
	    if (M11Debug.Development) {
		M11Debug.log("Error while adding child asset" + ex);
	    }
	}

	// indicate invocation
	if (M11Debug.Invocations) {
	    M11Debug.exit(this);
	}

    }

    //*****************************************************************
    // Name:    removeAgent
    // Purpose: to remove an agent as a device from RMS
    //*****************************************************************
    void removeAgent(InetAddress pAddress) {

	// indicate invocation
	if (M11Debug.Invocations) {
	    M11Debug.enter(this);
	}

	// look up the serial number for this address
	String serialNumber = (String) theAgentNameList.get(pAddress.getHostAddress());


	// only delete from RMS if we know the agent
	if (serialNumber != null) {
	    try {
		// The list entry is removed only if removeDevice did not throw. A failed removal keeps the
		// mapping, so a later call can try again.
		theRMSDevice.removeDevice(serialNumber);
		// if successful, also remove from agent list
		// which happens after the remove the the device
		theAgentNameList.remove(pAddress.getHostAddress());
	    } catch (Exception e) {
		// suppress...could be an unregisterable device
	    }
	}

	// indicate invocation
	if (M11Debug.Invocations) {
	    M11Debug.exit(this);
	}

    }

    //*****************************************************************
    // Name:    setCommandListener
    // Purpose: set the command listener
    //*****************************************************************
    void setCommandListener(DeviceCommandListener pCommandListener) {

	// indicate invocation
	if (M11Debug.Invocations) {
	    M11Debug.enter(this);
	}

	// The listener may be set before the RMS device exists. register() and setActivation(true) add
	// it when they obtain the device.
	theListener = pCommandListener;

	if (theRMSDevice != null) {
	    theRMSDevice.addDeviceCommandListener(theListener);
	}

	// indicate invocation
	if (M11Debug.Invocations) {
	    M11Debug.exit(this);
	}
    }

    //*****************************************************************
    // Name:    setActivation
    // Purpose: set the activation of the reporting capability
    //*****************************************************************
    synchronized void setActivation(boolean pFlag) {

	// indicate invocation
	if (M11Debug.Invocations) {
	    M11Debug.enter(this);
	}

	if (M11Debug.Development) {
	    M11Debug.log("Setting activation: " + pFlag);
	}

	// save the flag in the registration store
	theRegistrationStore.setActivation(pFlag);

	// set the activation flag
	theActivationFlag = pFlag;

	// branch based on the new activation setting
	if (pFlag) {

	    // get an instance of the RMS device
	    theRMSDevice = RMSDevice.getRMSDevice();

	    try {
		// activate the manager devices
		theManagerRegistered = true;

		// Guards adding the listener and the root device so it happens once per activation cycle.
		// A repeat setActivation(true) still re-runs registerAllDevices.
		if (!theRegisteredFlag) {
		    theRMSDevice.addDeviceCommandListener(theListener);
		    // add the device (our PCBE)
		    Device pcbeDevice = new Device(theServerUniqueId, kParentModel);

		    try {
			theRMSDevice.addDevice(pcbeDevice);
		    } catch (DeviceException pDex) {
			if (M11Debug.Development) {
			    M11Debug.log("Device Exception in activate: " + pDex);
			}
		    }
		    theRegisteredFlag = true;
		}

		// now do all devices which will activate the ones pending
		registerAllDevices();
	    } catch (Exception e) {
		if (M11Debug.Development) {
		    M11Debug.log("Error adding/registering devices upon activation. " + e);
		}
	    }

	    // now that we are registered and active, wake the polling thread
	    synchronized (thePollingObject) {
		// Wakes a run thread parked in thePollingObject.wait(). Without this, a thread that
		// started unregistered would never poll.
		thePollingObject.notify();
	    }

	} else {

	    // don't reset the history flag...we will just unregister, which
	    // will only clear the pending file

	    // not we should deactivate
	    // deactivate the manager devices first
	    try {
		// Agents are removed first because removeAgent goes through theRMSDevice, which is shut
		// down and nulled below.
		unregisterAllDevices();
		// because contacts cant be removed and the contact used to send
		// data points and events from the sub devices is the same as 
		// the one which adds the root asset, we will leave the root
		// on the contact as it doesn't hurt to leave it on a contact
		theRMSDevice.removeDevice(theServerUniqueId);
		// Reset only if the root removal did not throw. It lets the next activation add the
		// listener and root device again.
		theRegisteredFlag = false;
	    } catch (Exception ex) {
		// supress
	    }
	    // Cleared even when removal throws, so polling and event sending stop in either case.
	    theManagerRegistered = false;

	    // also shutdown the RMS device
	    if (theRMSDevice != null) {
		// Nulled after shutdown. The next setActivation(true) always fetches a fresh instance, and
		// register() fetches one only when this is null.
		theRMSDevice.shutdown();
		theRMSDevice = null;
	    }
	}

	// indicate invocation
	if (M11Debug.Invocations) {
	    M11Debug.exit(this);
	}

    }

    //*****************************************************************
    // Name:    sendEvent
    // Purpose: to send an event to RMS
    //*****************************************************************
    synchronized void sendEvent(InetAddress pAddress, ObjectId pOid, boolean pActive) throws AssetManagerException {

	// indicate invocation
	if (M11Debug.Invocations) {
	    M11Debug.enter(this);
	}

	// Validate the passed data
	if (pAddress == null || pOid == null) {
	    throw new AssetManagerException("Null parameter in Send Event");
	}

	// get serial number
	String ip = pAddress.getHostAddress();
	String serialNumber = (String) theAgentNameList.get(ip);

	// send the event - if the is something one of our local RMS devices cares about
	try {
	    if (theEventTable != null) {
		// get the RMS event properties that corresponds to the passed Oid
		RMSDataEvent rmsEvent = (RMSDataEvent) theEventTable.get(pOid.toString());
		// Sent only when the oid maps to an RMS event, the manager is registered and the agent's
		// address has a known serial number. Otherwise the event is silently dropped.
		if (rmsEvent != null && theManagerRegistered && serialNumber != null) {
		    // send it to RMS
		    String eventName = rmsEvent.getEvent();

		    // if it wasn't active, if we are trying to send it, tack on the .cleared
		    if (!pActive) {
			// An inactive condition is reported as the same event name with ".cleared" appended,
			// e.g. "X" becomes "X.cleared".
			eventName = eventName + kCleared;
		    }

		    Event thisEvent = new Event(eventName, rmsEvent.getDescription(), rmsEvent.getSeverity());
		    if (M11Debug.Development) {
			M11Debug.log("Sending event to RMS: " + eventName + " " + rmsEvent.getDescription());
		    }
		    theRMSDevice.addDeviceEvent(serialNumber, thisEvent);
		}
	    } else {
		if (M11Debug.Development) {
		    M11Debug.log("Could not log event (" + pOid + ").  Event table null.");
		}
	    }

	} catch (Exception ex) {
	    if (M11Debug.Development) {
		M11Debug.log("Error occurred while sending event" + ex.getClass() + " " + ex.getMessage());
	    }
	}

	// indicate invocation
	if (M11Debug.Invocations) {
	    M11Debug.exit(this);
	}

    }

    //*******************************************************************
    // Name:    isRegistered
    // Purpose: find out if the PCBE is registered as an RMS device
    //*******************************************************************
    synchronized boolean isRegistered() {

	// indicate invocation
	if (M11Debug.Invocations) {
	    M11Debug.enter(this);
	}

	// indicate invocation
	if (M11Debug.Invocations) {
	    M11Debug.exit(this);
	}

	// Set by initialize, setActivation and the stored registration. It gates polling and event
	// sending.
	return theManagerRegistered;
    }

    //*******************************************************************
    // Name:    pollDataPoints
    // Purpose: to poll the data points from all of the agents
    //*******************************************************************
    private void pollDataPoints() {

	// indicate invocation
	if (M11Debug.Invocations) {
	    M11Debug.enter(this);
	}

	// poll agents for data
	Enumeration ipAddresses = theAgentNameList.keys();
	while (ipAddresses.hasMoreElements()) {

	    // get the agent
	    String nextAddress = (String) ipAddresses.nextElement();

	    // get the serial number
	    String serialNumber = (String) theAgentNameList.get(nextAddress);

	    try {
		// first update the PCBE dummy device with the pcbe version string
		String version = getPCBEVersion();
		// Refreshed inside the agent loop, so with no known agents the version item is not
		// updated.
		theRMSDevice.updateDeviceDataItem(theServerUniqueId, kVersion, new DataString(version));

		// build the data from each of the data item fields
		Integer runtime = (Integer) pollAgent(nextAddress, RuntimeRemaining.kOid);
		Float batteryCapacity = (Float) pollAgent(nextAddress, BatteryCapacity.kOid);
		Float outputLoad = (Float) pollAgent(nextAddress, OutputLineLoad.kOid);
		Date replaceDate = (Date) pollAgent(nextAddress, LastBatteryReplacementDate.kOid);
		// pollAgent returns null on failure. The exception that follows lands in the catch, so
		// nothing is posted for that agent.
		DataLong rteRemaining = new DataLong(runtime.intValue());
		// The float values widen to double for DataDouble.
		DataDouble batCapacity = new DataDouble(batteryCapacity.floatValue());
		DataDouble outLoad = new DataDouble(outputLoad.floatValue());
		Calendar replacedDate = new GregorianCalendar();
		replacedDate.setTime(replaceDate);
		DataDateTime repDate = new DataDateTime(replacedDate);

		// update them in RMS server
		theRMSDevice.updateDeviceDataItem(serialNumber, kRuntimeRemaining, rteRemaining);
		theRMSDevice.updateDeviceDataItem(serialNumber, kBatteryCapacity, batCapacity);
		theRMSDevice.updateDeviceDataItem(serialNumber, kOutputLoad, outLoad);
		theRMSDevice.updateDeviceDataItem(serialNumber, kBatteryReplaceDate, repDate);
	    } catch (Exception ex) {

		if (M11Debug.Critical) {
		    M11Debug.log("Error sending data points to RMS" + ex);
		}

		if (M11Debug.Critical) {
		    M11Debug.log(ex);
		}
	    }
	}

	// indicate invocation
	if (M11Debug.Invocations) {
	    M11Debug.exit(this);
	}

    }

    //*******************************************************************
    // Name: pollAgent
    // Purpose: to poll the specified data item from the specified agent
    //*******************************************************************
    private Object pollAgent(String pIpAddr, ObjectId oid) {

	// indicate invocation
	if (M11Debug.Invocations) {
	    M11Debug.enter(this);
	}

	// the object
	Object returnValue = null;

	// the agent request
	AgentRequest request = new AgentRequest();

	// set the destination 
	if (pIpAddr != null) {
	    try {
		request.setDestinationAddress(InetAddress.getByName(pIpAddr));
	    } catch (Exception e) {
		// suppress
	    }
	}

	// set the object id
	if (oid != null) {
	    request.setObjectId(oid);
	}

	// set the get flag
	request.setRequestType(1);

	// set the date as the UID
	request.setRequestUID(new Date().toString());

	// get it
	try {
	    GetResult result = null;
	    if (theDataSource != null) {
		result = theDataSource.get(CommunicateToAgent.kOid, request);
	    }
	    if (result != null) {
		// The data source returns the request object with the agent's value filled in.
		returnValue = ((AgentRequest) result.getValue()).getValue();
	    }
	} catch (Exception e) {
	    if (M11Debug.Development) {
		M11Debug.log("Error getting agent data");
	    }
	}

	// indicate invocation
	if (M11Debug.Invocations) {
	    M11Debug.exit(this);
	}

	// and return
	return returnValue;
    }

    //*****************************************************************
    // Name:    registerAsset
    // Purpose: register agent as an rms device
    //*****************************************************************
    private void registerAsset(String pSerialNumber, String pModelName) {

	// indicate invocation
	if (M11Debug.Invocations) {
	    M11Debug.enter(this);
	}

	// now try the local registration
	try {

	    // The agent becomes a child of this server's asset at the same location. A failure is only
	    // logged, so addAgent continues.
	    theRegister.addChildAsset(pModelName, pSerialNumber, theServerUniqueId, theLocationGuid);
	} catch (Exception ex) {
	    if (M11Debug.Development) {
		M11Debug.log("Error registering child asset" + ex);
	    }
	    if (M11Debug.Development) {
		M11Debug.log(ex);
	    }
	}

	// indicate invocation
	if (M11Debug.Invocations) {
	    M11Debug.exit(this);
	}

    }

    //*************************************************
    // Name:    getConfigFileInfo
    // Purpose: get the config file information
    //*************************************************
    private void getConfigFileInfo() {

	// indicate invocation
	if (M11Debug.Invocations) {
	    M11Debug.enter(this);
	}

	// The three values may be null. register() checks them before it uses them.
	theUsername = theRegistrationStore.getUsername();
	theLocationGuid = theRegistrationStore.getLocationGUID();
	thePassword = theRegistrationStore.getPassword();

	// indicate invocation
	if (M11Debug.Invocations) {
	    M11Debug.exit(this);
	}

    }

    //*****************************************************************
    // Name:    getUniqueId
    // Purpose: get the servers unique id
    //*****************************************************************
    String getUniqueId() {

	// indicate invocation
	if (M11Debug.Invocations) {
	    M11Debug.enter(this);
	}

	// the return value
	String retval = (String) doGet(GUID.kOid);

	if (M11Debug.Development) {
	    M11Debug.log("Server unique ID: " + retval);
	}

	// indicate invocation
	if (M11Debug.Invocations) {
	    M11Debug.exit(this);
	}

	// and return
	return retval;

    }

    //*****************************************************************
    // Name:    doGet
    // Purpose: coordinate the get
    //*****************************************************************
    private Object doGet(ObjectId pOid) {

	// indicate invocation
	if (M11Debug.Invocations) {
	    M11Debug.enter(this);
	}

	Object retval = null;

	try {
	    GetResult getResult = null;
	    if (theDataSource != null) {
		getResult = theDataSource.get(pOid);
	    }
	    if (getResult != null) {
		retval = getResult.getValue();
	    }
	} catch (Exception e) {
	    if (M11Debug.Critical) {
		M11Debug.log(e);
	    }
	}

	// indicate invocation
	if (M11Debug.Invocations) {
	    M11Debug.exit(this);
	}

	return retval;
    }

    //*****************************************************************
    // Name:    getPCBEVersion
    // Purpose: get the pcbe version 
    //*****************************************************************
    private String getPCBEVersion() {

	// indicate invocation
	if (M11Debug.Invocations) {
	    M11Debug.enter(this);
	}

	// see if we have it
	if (thePCBEVersion == null) {
	    // Cached once it is non-null. A null result is fetched again on the next call.
	    thePCBEVersion = (String) doGet(ProductVersion.kOid);
	}

	// indicate invocation
	if (M11Debug.Invocations) {
	    M11Debug.exit(this);
	}

	// return
	return thePCBEVersion;
    }

    //*****************************************************************
    // Name:    getSerialNumber
    // Purpose: get the serial number from an agent
    //*****************************************************************
    private String getSerialNumber(InetAddress pAddress) {

	// indicate invocation
	if (M11Debug.Invocations) {
	    M11Debug.enter(this);
	}

	// start with nothing!
	String serialNumber = kBlankIdentifier;

	// the agent request
	AgentRequest agRequest = new AgentRequest();

	// set the destination address
	agRequest.setDestinationAddress(pAddress);

	// set the Oid
	agRequest.setObjectId(SerialNumber.kOid);

	// set the get flag
	agRequest.setRequestType(1);

	// set the date as the UID
	agRequest.setRequestUID((new Date()).toString());

	// and send and get reply
	try {
	    // A null result or a failed request leaves the blank identifier, which callers treat as
	    // "no serial number".
	    AgentRequest agReply = (AgentRequest) (theDataSource.get(CommunicateToAgent.kOid, agRequest).getValue());
	    serialNumber = (String) agReply.getValue();
	} catch (Exception e) {
	    // suppress
	}

	// indicate invocation
	if (M11Debug.Invocations) {
	    M11Debug.exit(this);
	}

	// return the serial number
	return serialNumber;
    }

    //*****************************************************************
    // Name:    getModelName
    // Purpose: get the model name from an agent
    //*****************************************************************
    private String getModelName(InetAddress pAddress) {

	// indicate invocation
	if (M11Debug.Invocations) {
	    M11Debug.enter(this);
	}

	// start with nothing!
	String modelName = kUnknownModel;

	// Without an address or data source, "Unknown" is returned, and addAgent rejects that value.
	if (pAddress != null && theDataSource != null) {

	    // the agent request... the model name is the name of the asset
	    AgentRequest agRequest = new AgentRequest();

	    // set the destination address
	    agRequest.setDestinationAddress(pAddress);

	    // set the Oid
	    agRequest.setObjectId(ModelName.kOid);

	    // set the get flag
	    agRequest.setRequestType(1);

	    // set the date as the UID
	    agRequest.setRequestUID((new Date()).toString());

	    // and send and get reply
	    try {
		AgentRequest agReply = (AgentRequest) (theDataSource.get(CommunicateToAgent.kOid, agRequest).getValue());
		modelName = (String) agReply.getValue();
	    } catch (Exception e) {
		// suppress
	    }
	}

	// indicate invocation
	if (M11Debug.Invocations) {
	    M11Debug.exit(this);
	}

	// return the model name
	return modelName;
    }
}
