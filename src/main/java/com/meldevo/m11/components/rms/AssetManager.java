/*
 * Registers this server and the power-source agents it manages as assets with the RMS service,
 * then keeps their readings and events flowing to it. Credentials, the activation flag, registered
 * device ids and an address-to-id agent table come from the RegistrationStore, while the server
 * id, product version, managed server list and per-agent queries come through the IDataSource.
 * initialize reads the server id and, if activation was stored, calls register, which creates the
 * RMS registration, root device and version item and then activates, adding each managed agent as
 * a child device. The thread in run polls every mapped agent about hourly once the manager is
 * registered, and sendEvent forwards mapped events on demand. setActivation(false) removes the
 * agents and root device and shuts the RMS device down.
 */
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
 *
 * Handles RMS Asset registration and monitoring
 *
 */
final class AssetManager implements Runnable {

	//suffix for cleared events
	private final String kCleared = ".cleared";

	//rms data
	private final String kParentModel = "PCBE";

	/**
	 * Polling cadence: run sleeps kOneMinuteSleep before each check and kPollInterval after each
	 * poll, so with the manager registered a poll starts about every 60,000 + 3,600,000 ms,
	 * roughly 61 minutes plus the time the poll itself takes.
	 */
	private final long kPollInterval = 60*60*1000;	//1 hour
	private final long kOneMinuteSleep = 60*1000;	//1 minute

	//data points
	private final String kBatteryCapacity = "Battery Capacity";
	/**
	 * Data item names created per agent in addAgent and updated in pollDataPoints; both calls must
	 * use the same string for an update to reach its item.
	 */
	private final String kRuntimeRemaining = "Runtime Remaining";
	private final String kOutputLoad = "Output Load";
	private final String kBatteryReplaceDate = "Battery Replaced Date";
	/**
	 * Data item on the root device, created in register and refreshed during each polling pass.
	 */
	private final String kVersion = "Version";
	/**
	 * Returned by getSerialNumber when the agent query fails; registerAllDevices skips agents
	 * whose id equals it, and addAgent rejects it.
	 */
	private final String kBlankIdentifier = new String("");
	/**
	 * Model reported by getModelName when the lookup cannot run or fails; addAgent rejects it, so
	 * such agents are never added.
	 */
	private final String kUnknownModel = "Unknown";

	//RMS
	private RMSDevice theRMSDevice;
	/**
	 * Root device keyed by the server unique id; addAgent attaches each agent device beneath it.
	 */
	private Device theRoot;
	/**
	 * Created in register from the stored username and password; registerAsset uses it to add
	 * child assets.
	 */
	private RMSRegistration theRegister;
	/**
	 * Kept so register and setActivation can attach it to whichever RMSDevice instance is current.
	 */
	private DeviceCommandListener theListener;
	private IDataSource theDataSource;
	/**
	 * Product version cache filled by getPCBEVersion.
	 */
	private String thePCBEVersion;

	/**
	 * Monitor the polling thread waits on while the manager is unregistered; setActivation(true)
	 * notifies it.
	 */
	private Object thePollingObject;
	private RegistrationStore theRegistrationStore;
	/**
	 * Read by the polling thread without the object lock, hence volatile; set true on activation
	 * and false on deactivation.
	 */
	private volatile boolean theManagerRegistered;
	/**
	 * Maps an agent's host address string to its unique id; loaded from the store in the
	 * constructor and written back after each child device is added.
	 */
	private Hashtable theAgentNameList;
	/**
	 * Maps an object id string to an RMSDataEvent; built on the first register call and read by
	 * sendEvent.
	 */
	private Hashtable theEventTable;

	private String theUsername;
	private String thePassword;
	/**
	 * Location under which register and registerAsset file the server and its child assets.
	 */
	private String theLocationGuid;
	private String theServerUniqueId;
	/**
	 * Guards the one-time listener and root device setup in setActivation(true); cleared when
	 * deactivation removes the root device.
	 */
	private boolean theRegisteredFlag;
	/**
	 * Loop condition of run and the persisted activation state; volatile because setActivation
	 * writes it from other threads.
	 */
	private volatile boolean theActivationFlag;


	/**
	 * Creates a new AssetManager object.
	 *
	 * @param aRegistrationStore Persistent Storage
	 */
	AssetManager(RegistrationStore aRegistrationStore)
	{
		if (M11Debug.Invocations)
			M11Debug.enter(this);

		// initialize
		thePollingObject = new Object();
		theRegistrationStore = aRegistrationStore;

		// A missing stored agent table starts an empty one, so later lookups never see a null
		// table.
		theAgentNameList = theRegistrationStore.getAgentList();
		if (theAgentNameList == null)
			theAgentNameList = new Hashtable();

		if (M11Debug.Invocations)
			M11Debug.exit(this);
	}

	void initialize()
	{
		if (M11Debug.Invocations)
			M11Debug.enter(this);

		// initialize must follow setDataSource: doGet returns null when theDataSource is unset,
		// which leaves theServerUniqueId null for every later registration call.
		theServerUniqueId = getUniqueId();
		try
		{
			// Only a stored activation triggers registration at start-up; otherwise the manager
			// stays idle until setActivation(true) is called.
			theActivationFlag = theRegistrationStore.getActivation();
			if (theActivationFlag)
			{
				// Marks the manager registered up front when the store already knows this server
				// id.
				if (theRegistrationStore.isDeviceRegistered(theServerUniqueId))
					theManagerRegistered = true;
				register();
			}
		}
		catch (AssetManagerException ex)
		{
			// Failures here are only logged; register can still be called again later.
			if (M11Debug.Critical)
				M11Debug.log("Exception initializing asset manager: " + ex);
		}

		if (M11Debug.Invocations)
			M11Debug.exit(this);
	}

	/**
	 * Sets the DataSource for the Asset Manager
	 *
	 * @param aDataSource a datasource object
	 */
	void setDataSource(IDataSource aDataSource)
	{
		if (M11Debug.Invocations)
			M11Debug.enter(this);

		// save the source
		this.theDataSource = aDataSource;

		if (M11Debug.Invocations)
			M11Debug.exit(this);
	}

	/**
	 * Register from the RMS file data.
	 */
	synchronized void register() throws AssetManagerException
	{
		if (M11Debug.Invocations)
			M11Debug.enter(this);

		try
		{
			//get parameters from 'file' data.
			if (theEventTable == null)
				theEventTable = new DataManager().getEventsTable();
			// Reloads the three credentials from the store on every call, so changes saved since
			// the last attempt are picked up.
			getConfigFileInfo();

			// Registration needs all three stored values; the exception thrown here is absorbed by
			// the AssetManagerException handler at the end of this method, so the caller sees a
			// normal return with nothing set up.
			if ((theUsername == null) | (thePassword == null) |
				(theLocationGuid == null))
			{
				throw new AssetManagerException("Not yet registered in RMS");
			}

			//are we already registered?
			if (!theRegistrationStore.isDeviceRegistered(theServerUniqueId))
			{
				theRegistrationStore.registerDevice(theServerUniqueId);
			}

			//create registration
			theRegister = new RMSRegistration(theUsername, thePassword);

			//register asset and contact
			theRegister.addAsset("PCBE", theServerUniqueId,
								 theLocationGuid);
			// Contact attachment failures are ignored so registration continues.
			try
			{
				theRegister.addAssetContact(
					theServerUniqueId, theUsername,
					1);
			}
			catch (Exception e)
			{}

			// The RMSDevice is fetched only if none is held; setActivation(false) nulls it, so a
			// later register fetches a fresh one.
			if (theRMSDevice == null)
			{
				theRMSDevice = RMSDevice.getRMSDevice();
			}
			// setCommandListener should be called before this so a real listener is attached.
			theRMSDevice.addDeviceCommandListener(theListener);

			//register the root device
			try
			{
				// A DeviceException here, such as a root that already exists, is logged and
				// registration continues.
				theRoot = new Device(theServerUniqueId, kParentModel);
				theRMSDevice.addDevice(theRoot);
			}
			catch (DeviceException e)
			{
				if (M11Debug.Development)
					M11Debug.log("Device Exception: " + e);
			}

			// Publishes the product version on the root device under kVersion; pollDataPoints
			// refreshes the same item.
			String pcbeVersion = getPCBEVersion();
			theRMSDevice.addDeviceDataItem(theServerUniqueId, kVersion);
			DataString version = new DataString(pcbeVersion);
			theRMSDevice.updateDeviceDataItem(theServerUniqueId, kVersion,
											  version);
			theRMSDevice.setDeviceDataItemPostInterval(theServerUniqueId, kVersion, 3);

			if (!theRegistrationStore.isDeviceRegistered(theServerUniqueId))
			{
				theRegistrationStore.registerDevice(theServerUniqueId);
			}

			//set activation
			setActivation(true);

			// setActivation(true) has already run registerAllDevices; this second pass skips ids
			// the first pass stored as registered, so it only retries agents that failed then.
			registerAllDevices();
		}
		catch (RMSFileException aRFE)
		{
			if (M11Debug.Critical)
			{
				M11Debug.log("Error building table of events from " +
							 "rms.dat");
			}
			// An unreadable event table is reported to the caller as its own message; any other
			// exception becomes a generic AssetManagerException.
			throw new AssetManagerException("Error building table of " +
											"events from rms.dat");
		}
		catch (AssetManagerException aAME)
		{}
		catch (Exception aException)
		{
			if (M11Debug.Critical)
				M11Debug.log("Error registering RMS: " + aException);
			throw new AssetManagerException("Error registering RMS");
		}

		if (M11Debug.Invocations)
			M11Debug.exit(this);
	}

	/**
	 * Reads the comma-separated managed server list from the data source, resolves each entry and
	 * queries its serial number and model. Agents with a non-blank id not yet in the store are
	 * added with addAgent, linked to the contact and collected; the collected ids are stored as
	 * registered only after the whole list is walked. Each entry has its own try, so one
	 * unreachable agent does not stop the rest.
	 */
	void registerAllDevices()
	{
		if (M11Debug.Invocations)
			M11Debug.enter(this);

		Vector registeredAgents = new Vector();

		try
		{
			// gather datamanager information
			RMSDataRegister registrationData =
				theRegistrationStore.getLocalRegistrationData();
			if (registrationData != null)
			{
				// Built from the local registration data's contact email and password, separate
				// from theRegister, and used only for contact links.
				RMSRegistration register =
					new RMSRegistration(
						registrationData.getContactEmail(),
						registrationData.getPassword());

				//read the list of managed agents
				GetResult theResult = null;
				String agentList = null;
				theResult = theDataSource.get(ManagerServerList.kOid);
				if (theResult != null)
				{
					agentList =
						(String)theResult.getValue();
				}
				// With no list there is nothing to add and the method ends normally.
				if (agentList != null)
				{
					StringTokenizer tokens =
						new StringTokenizer(agentList, ",");
					InetAddress newAgent;
					while (tokens.hasMoreTokens())
					{
						String token = tokens.nextToken();
						try
						{
							newAgent = InetAddress.getByName(token);
							String uniqueId =
								getSerialNumber(newAgent);
							String modelName = getModelName(newAgent);
							// addAgent throws for an unknown model, which the per-entry catch
							// below logs; that id is then not collected and the agent is tried
							// again on the next call.
							if (!uniqueId.equals(kBlankIdentifier) &&
								!theRegistrationStore.isDeviceRegistered(uniqueId))
							{
								addAgent(newAgent, uniqueId, modelName);

								registeredAgents.addElement(uniqueId);
								try
								{
									register.addAssetContact(uniqueId,
										theUsername,
										1);
								}
								catch (Exception e)
								{
									if (M11Debug.Development)
										M11Debug.log(
											"Asset (" + uniqueId +
											")already attached. " + e);
								}
							}
						}
						catch (Exception E)
						{
							if (M11Debug.Development)
								M11Debug.log(
									"Exception registering device: " + E);
						}
					}
				}

				// Only ids that got through addAgent without an exception reach this loop.
				Enumeration agents = registeredAgents.elements();

				while (agents.hasMoreElements())
				{
					String uniqueId = (String)agents.nextElement();
					theRegistrationStore.registerDevice(uniqueId);
				}
			}
		}

			// catch add agent exceptions, not critical
		catch (Exception anException)
		{
			if (M11Debug.Development)
				M11Debug.log("Exception registering devices: " + anException);
		}

		if (M11Debug.Invocations)
			M11Debug.exit(this);
	}

	/**
	 * Mirror of registerAllDevices: for every listed agent whose serial number the store holds as
	 * registered, removes its device and address mapping, then unregisters the collected ids from
	 * the store. Only the in-memory agent table changes here; the stored agent list is not
	 * rewritten.
	 */
	void unregisterAllDevices()
	{
		if (M11Debug.Invocations)
			M11Debug.enter(this);

		Vector registeredAgents = new Vector();

		try
		{
			// gather datamanager information
			RMSDataRegister registrationData =
				theRegistrationStore.getLocalRegistrationData();
			if (registrationData != null)
			{
				RMSRegistration register =
					new RMSRegistration(
						registrationData.getContactEmail(),
						registrationData.getPassword());

				//read the list of managed agents
				GetResult theResult = null;
				String agentList = null;
				theResult = theDataSource.get(ManagerServerList.kOid);
				if (theResult != null)
				{
					agentList =
						(String)theResult.getValue();
				}
				if (agentList != null)
				{
					StringTokenizer tokens =
						new StringTokenizer(agentList, ",");
					InetAddress newAgent;
					while (tokens.hasMoreTokens())
					{
						String token = tokens.nextToken();
						try
						{
							newAgent = InetAddress.getByName(token);
							String uniqueId =
								getSerialNumber(newAgent);
							// Only ids the store already knows pass, so blank serial numbers fall
							// out here without a separate check.
							if (theRegistrationStore.isDeviceRegistered(uniqueId))
							{
								registeredAgents.add(uniqueId);
								removeAgent(newAgent);
							}
						}
						catch (Exception E)
						{
							if (M11Debug.Development)
								M11Debug.log(
									"Exception registering device: " + E);
						}
					}
				}

				Enumeration agents = registeredAgents.elements();

				while (agents.hasMoreElements())
				{
					String uniqueId = (String)agents.nextElement();
					theRegistrationStore.unregisterDevice(uniqueId);
				}
			}
		}

			// catch remove agent exceptions, not critical
		catch (Exception anException)
		{
			if (M11Debug.Development)
				M11Debug.log("Exception registering devices: " + anException);
		}

		if (M11Debug.Invocations)
			M11Debug.exit(this);
	}

	/**
	 * This method produces the actual RMS thread.
	 */
	public void run()
	{
		if (M11Debug.Invocations)
			M11Debug.enter(this);

		try
		{
			// The loop ends when activation is found cleared at the top of a pass or when the
			// thread is interrupted, which ends it silently.
			while(theActivationFlag)
			{
				// With the manager registered each pass sleeps 1 minute, polls, then sleeps 60
				// minutes, so theActivationFlag is rechecked about every 61 minutes.
				Thread.sleep(kOneMinuteSleep);

				if (theManagerRegistered)
				{
					pollDataPoints();
					Thread.sleep(kPollInterval);
				}
				else
				{
					synchronized(thePollingObject)
					{
						// Rechecked under the lock: setActivation(true) sets theManagerRegistered
						// before notifying on this same lock, so a registration landing between
						// the outer check and here skips the wait instead of missing the notify.
						if (!theManagerRegistered)
							thePollingObject.wait();
					}
				}
			}
		}
		catch (InterruptedException anInterrupt)
		{
		}

		if (M11Debug.Invocations)
			M11Debug.exit(this);
	}

	/**
	 * add an agent to the device tree
	 *
	 * @param anAddress the address of the agent
	 * @param aName the unique id of the agent
	 * @param aModelName the type of the agent
	 */
	synchronized void addAgent(InetAddress anAddress, String aName,
							   String aModelName)
		throws AssetManagerException
	{
		if (M11Debug.Invocations)
			M11Debug.enter(this);

		String address = anAddress.getHostAddress();

		//validate parameters
		if ( (anAddress == null) || (aName == null) || (aModelName == null) ||
			 (aName.equals(kBlankIdentifier)) ||
			 (aModelName.equals(kUnknownModel)) )
		{
			// Unknown models and blank ids are rejected with an exception, which
			// registerAllDevices catches per agent.
			throw new AssetManagerException(
				"Null or unknown parameter in Add Agent");
		}
		// determine if the agent is already added
		String name = (String)theAgentNameList.get(address);
		// An address already mapped to the same id skips asset registration; an address now
		// reporting a different id drops the old mapping, unregisters the old id from the store
		// and registers the new one as a child asset.
		if (name != null)
		{
			// if the uniqueId of the agent hasn't changed, put it to bed
			if (!name.equals(aName))
			{
				//remove the address from this mapping and unreg device
				theAgentNameList.remove(address);
				theRegistrationStore.unregisterDevice(name);
				registerAsset(aName, aModelName);
			}
		}
		else
		{
			registerAsset(aName, aModelName);
		}

		// add the child device to the device tree
		try
		{
			// The device, its data items and the address mapping are created only while the
			// manager is registered; otherwise the agent is not entered in the table and so is not
			// polled.
			if (theManagerRegistered)
			{
				Device agent = new Device(aName, aModelName);

				theRMSDevice.addDevice(agent, theRoot);

				// These four items must exist before pollDataPoints can update them.
				theRMSDevice.addDeviceDataItem(agent.getIdentifier(),
											   kRuntimeRemaining);
				theRMSDevice.addDeviceDataItem(agent.getIdentifier(),
											   kBatteryCapacity);
				theRMSDevice.addDeviceDataItem(agent.getIdentifier(),
											   kOutputLoad);
				theRMSDevice.addDeviceDataItem(agent.getIdentifier(),
											   kBatteryReplaceDate);

				theRMSDevice.setDeviceDataItemPostInterval(
					agent.getIdentifier(), kRuntimeRemaining,
					2);

				theRMSDevice.setDeviceDataItemPostInterval(
					agent.getIdentifier(), kBatteryCapacity,
					2);

				theRMSDevice.setDeviceDataItemPostInterval(
					agent.getIdentifier(), kOutputLoad,
					2);

				theRMSDevice.setDeviceDataItemPostInterval(
					agent.getIdentifier(), kBatteryReplaceDate,
					3);

				//synch locally and store
				theAgentNameList.put(address, aName);
				// Writes the whole table back after the in-memory put, so the constructor reloads
				// it on the next start.
				theRegistrationStore.storeAgentList(theAgentNameList);
			}
		}
		catch (DeviceException aDE)
		{
			if (M11Debug.Development)
				M11Debug.log("Device error while adding child asset" + aDE);
		}
		catch (Exception anException)
		{
			if (M11Debug.Development)
				M11Debug.log("Error while adding child asset" + anException);
		}

		if (M11Debug.Invocations)
			M11Debug.exit(this);
	}

	/**
	 * remove an agent device from the device tree
	 *
	 * @param anAddress the address of the agent
	 */
	void removeAgent(InetAddress anAddress)
	{
		if (M11Debug.Invocations)
			M11Debug.enter(this);

		// The device is looked up by host address; an address that was never mapped is ignored.
		String name = (String)theAgentNameList.get(anAddress.getHostAddress());
		if (name != null)
		{
			// remove the device from the device tree
			try
			{
				// If removal throws, the exception is ignored and the mapping stays, so the agent
				// is still in the polling table.
				theRMSDevice.removeDevice(name);

				//synch locally
				theAgentNameList.remove(anAddress.getHostAddress());
			}
			catch (Exception anException)
			{}
		}

		if (M11Debug.Invocations)
			M11Debug.exit(this);
	}

	/**
	 * set the device command listener
	 *
	 * @param aListener the command listener
	 */
	void setCommandListener(DeviceCommandListener aListener)
	{
		if (M11Debug.Invocations)
			M11Debug.enter(this);

		theListener = aListener;
		// A listener set before any RMSDevice exists is attached later by register or
		// setActivation.
		if (theRMSDevice != null)
		{
			theRMSDevice.addDeviceCommandListener(theListener);
		}

		if (M11Debug.Invocations)
			M11Debug.exit(this);
	}

	/**
	 * Persists the flag, then brings RMS up or tears it down. Activation marks the manager
	 * registered, adds the listener and root device once per activation cycle, registers all
	 * agents and wakes the polling thread. Deactivation removes the agents and root device, clears
	 * the registered state and shuts the RMSDevice down.
	 */
	synchronized void setActivation(boolean anActivation)
	{
		if (M11Debug.Invocations)
			M11Debug.enter(this);

		if (M11Debug.Development)
			M11Debug.log("Setting activation: " + anActivation);

		theRegistrationStore.setActivation(anActivation);
		theActivationFlag = anActivation;

		if (anActivation)
		{
			// Fetched on every activation, replacing any instance already held.
			theRMSDevice = RMSDevice.getRMSDevice();

			try
			{
				// Set before registerAllDevices so addAgent creates child devices during that
				// call.
				theManagerRegistered = true;

				if (!theRegisteredFlag)
				{
					theRMSDevice.addDeviceCommandListener(theListener);
					Device root  = new Device(theServerUniqueId, kParentModel);
					try
					{
						theRMSDevice.addDevice(root);
					}
					catch (DeviceException aDE)
					{
						if (M11Debug.Development)
							M11Debug.log("Device Exception in activate: " +
										 aDE);
					}
					theRegisteredFlag = true;
				}

				registerAllDevices();
			}
			catch (Exception E)
			{
				if (M11Debug.Development)
					M11Debug.log("Error adding/registering devices upon activation. " + E);
			}

			//wake up polling
			synchronized(thePollingObject)
			{
				// Wakes a polling thread blocked in run; with none waiting the notify has no
				// effect and the thread sees the flag on its next check.
				thePollingObject.notify();
			}
		}
		else
		{
			try
			{
				// Agents are removed before the root device they hang under; any failure is
				// ignored and teardown continues.
				unregisterAllDevices();
				theRMSDevice.removeDevice(theServerUniqueId);
				theRegisteredFlag = false;
			}
			catch (Exception e)
			{}

			theManagerRegistered = false;

			if (theRMSDevice != null)
			{
				// Nulled after shutdown so the next activation or register fetches a new
				// RMSDevice.
				theRMSDevice.shutdown();
				theRMSDevice = null;
			}
		}

		if (M11Debug.Invocations)
			M11Debug.exit(this);
	}

	/**
	 * Sends the event mapped to an object id to RMS for the agent at
	 * the given address.
	 *
	 * @param anInetAddress the address of the agent
	 * @param anId the object id of the event
	 * @param aRaisedFlag false to send the cleared form of the event
	 */
	synchronized void sendEvent(InetAddress anInetAddress, ObjectId anId,
								boolean aRaisedFlag)
		throws AssetManagerException
	{
		if (M11Debug.Invocations)
			M11Debug.enter(this);

		if ((anInetAddress == null) | (anId == null))
		{
			throw new AssetManagerException(
				"Null parameter in Send Event");
		}

		// Agents are known by host address; an unmapped address gives a null name and the event is
		// not sent.
		String name = (String)theAgentNameList.get(anInetAddress.getHostAddress());

		try
		{
 			if (theEventTable != null)
			{
				// Events are looked up by the object id's string form; ids with no entry are
				// ignored silently.
				RMSDataEvent event = (RMSDataEvent)theEventTable.get(anId.toString());

				if (event != null)
				{
   					if (theManagerRegistered && (name != null))
					{
						// clear event sends a diff name
						String eventName = event.getEvent();
						// A cleared event reuses the raised event's name with kCleared appended,
						// so "X" is sent as "X.cleared", with the same description and severity.
						if (!aRaisedFlag)
							eventName += kCleared;
						Event ev1 = new Event(
							eventName, event.getDescription(),
							event.getSeverity());

						if (M11Debug.Development)
						{
							M11Debug.log("Sending event to RMS: " +
										 eventName + " " +
										 event.getDescription());
						}
						// send to RMS
						theRMSDevice.addDeviceEvent(name, ev1);
					}
				}
			}
			else
			{
				if (M11Debug.Development)
				{
					M11Debug.log(
						"Could not log event (" + anId +
						").  Event table null.");
				}
			}
		}
		catch (Exception anException)
		{
			if (M11Debug.Development)
			{
				M11Debug.log("Error occurred while sending event" +
							 anException.getClass() + " " +
							 anException.getMessage());
			}
		}

		if (M11Debug.Invocations)
			M11Debug.exit(this);
	}

	/**
	 * Is this asset manager registered?
	 */
	synchronized boolean isRegistered()
	{
		if (M11Debug.Invocations)
			M11Debug.enter(this);

		if (M11Debug.Invocations)
			M11Debug.exit(this);

		// Read under the object lock, so it waits for any register, addAgent, setActivation or
		// sendEvent in progress.
		return theManagerRegistered;
	}

	/**
	 * Polls Agents Data Points and sends values to RMS.
	 */
	private void pollDataPoints()
	{
		if (M11Debug.Invocations)
			M11Debug.enter(this);

		// poll each agent for data
		Enumeration addresses = theAgentNameList.keys();

		// Each mapped agent is handled in its own try, so one failing agent does not stop the
		// others.
		while (addresses.hasMoreElements())
		{
			// get the name of the device
			String address = (String)addresses.nextElement();
			String name = (String)theAgentNameList.get(address);

			try
			{
				// and put it in the RMS package
				String pcbeVersion = getPCBEVersion();
				DataString version = new DataString(pcbeVersion);
				theRMSDevice.updateDeviceDataItem(theServerUniqueId,
												  kVersion, version);

				Integer runTime = (Integer)pollAgent(address,
					RuntimeRemaining.kOid);
				Float batteryCapacity = (Float)pollAgent(address,
					BatteryCapacity.kOid);
				Float outputLoad = (Float)pollAgent(address,
					OutputLineLoad.kOid);
				Date replaceDate = (Date)pollAgent(address,
					LastBatteryReplacementDate.kOid);

				// pollAgent returns null when the agent cannot be reached; unboxing null here
				// throws and the catch below logs it, so none of that agent's four items is
				// updated on this pass.
				DataLong runTimeData = new DataLong(runTime.intValue());
				DataDouble batteryCapData =
					new DataDouble(batteryCapacity.floatValue());
				DataDouble loadData = new DataDouble(outputLoad.floatValue());
				// The replacement date is wrapped in a GregorianCalendar in the default time zone
				// because DataDateTime takes a Calendar.
				Calendar cal = new GregorianCalendar();
				cal.setTime(replaceDate);
				DataDateTime repDate = new DataDateTime(cal);

				theRMSDevice.updateDeviceDataItem(name, kRuntimeRemaining,
												  runTimeData);
				theRMSDevice.updateDeviceDataItem(name, kBatteryCapacity,
												  batteryCapData);
				theRMSDevice.updateDeviceDataItem(name, kOutputLoad, loadData);
				theRMSDevice.updateDeviceDataItem(name, kBatteryReplaceDate,
												  repDate);
			}
			catch (Exception anException)
			{
				if (M11Debug.Critical)
				{
					M11Debug.log("Error sending data points to RMS" +
								 anException);
				}

				// also log the exception itself
				if (M11Debug.Critical)
					M11Debug.log(anException);
			}
		}

		if (M11Debug.Invocations)
			M11Debug.exit(this);
	}

	/**
	 * poll the agent for data points
	 */
	private Object pollAgent(String anAddress, ObjectId anID)
	{
		if (M11Debug.Invocations)
			M11Debug.enter(this);

		Object data = null;

		// construct the address of the agent
		AgentRequest request = new AgentRequest();

		// An address that cannot be resolved leaves the request without a destination; the request
		// is still sent.
		if (anAddress != null)
		{
			try
			{
				InetAddress inetAddress =
					InetAddress.getByName(anAddress);
				request.setDestinationAddress(inetAddress);
			}

			catch (Exception ugh)
			{}
		}

		if (anID != null)
			request.setObjectId(anID);

		// Same request type and date-string UID as the serial number and model queries.
		request.setRequestType(1);
		request.setRequestUID((new Date()).toString());

		try
		{
			GetResult theResult = null;

			if (theDataSource != null)
				theResult = theDataSource.get(CommunicateToAgent.kOid,
											  request);

			// Unwraps the reply AgentRequest; any failure, or a missing data source, returns null.
			if (theResult != null)
			{
				AgentRequest tmp = (AgentRequest)theResult.getValue();
				data = tmp.getValue();
			}
		}
		catch (Exception anException)
		{
			//An error occurred when communicating with the agent.
			if (M11Debug.Development)
				M11Debug.log("Error getting agent data");
		}

		if (M11Debug.Invocations)
			M11Debug.exit(this);

		return data;
	}

	/**
	 * add a rms child asset to the uip
	 */
	private void registerAsset(String aName, String aModelName)
	{
		if (M11Debug.Invocations)
			M11Debug.enter(this);

  		try
		{
			// Files the agent as a child of this server at the stored location; failures are only
			// logged, so addAgent still goes on to create the device.
			theRegister.addChildAsset(aModelName, aName, theServerUniqueId,
							theLocationGuid);
		}
		catch (Exception e)
		{
			if (M11Debug.Development)
				M11Debug.log("Error registering child asset" + e);

			//An exception occurred when trying to register asset in UIP
			if (M11Debug.Development)
				M11Debug.log(e);
		}

		if (M11Debug.Invocations)
			M11Debug.exit(this);
	}

	/**
	 *  set the contact information for the rms device from the registration store
	 */
	private void getConfigFileInfo()
	{
		if (M11Debug.Invocations)
			M11Debug.enter(this);

		//get all info from register file
		theUsername = theRegistrationStore.getUsername();
		// Any of these may be null; register checks all three before going on.
		theLocationGuid = theRegistrationStore.getLocationGUID();
		thePassword = theRegistrationStore.getPassword();

		if (M11Debug.Invocations)
			M11Debug.exit(this);
	}

	/**
	 * get the unique id for the device
	 */
	String getUniqueId()
	{
		if (M11Debug.Invocations)
			M11Debug.enter(this);

		String uniqueId = null;

		// The server id comes from the data source's GUID object; null if the source is unset or
		// the get fails.
		uniqueId = (String) doGet(GUID.kOid);

		if (M11Debug.Development)
			M11Debug.log("Server unique ID: " + uniqueId);

		if (M11Debug.Invocations)
			M11Debug.exit(this);

		return uniqueId;
	}

	/**
	 * Get an object and return the value
	 * @param anId the object Id
	 */
	private Object doGet(ObjectId anId)
	{
		if (M11Debug.Invocations)
			M11Debug.enter(this);

		Object result = null;

		try
		{
			GetResult theResult = null;

			// Every failure path, including a missing data source, returns null rather than
			// throwing, so callers must handle null.
			if (theDataSource != null)
			{
				theResult = theDataSource.get(anId);
			}

			if (theResult != null)
				result = theResult.getValue();
		}
		catch (Exception e)
		{
			if (M11Debug.Critical)
				M11Debug.log(e);
		}
		finally
		{
			if (M11Debug.Invocations)
				M11Debug.exit(this);
		}

		return result;
	}

	/**
	 * Caches the product version on first success; a null result is not cached, so the next call
	 * asks the data source again.
	 */
	private String getPCBEVersion()
	{
		if (M11Debug.Invocations)
			M11Debug.enter(this);

		if (thePCBEVersion == null)
			thePCBEVersion = (String)doGet(ProductVersion.kOid);

		if (M11Debug.Invocations)
			M11Debug.exit(this);

		return thePCBEVersion;
	}

	/**
	 * get the serial number of the agent
	 */
	private String getSerialNumber(InetAddress anAddress)
	{
		if (M11Debug.Invocations)
			M11Debug.enter(this);

		// construct the address of the agent
		String serialNumber = kBlankIdentifier;
		AgentRequest request = new AgentRequest();
		request.setDestinationAddress(anAddress);
		request.setObjectId(SerialNumber.kOid);
		request.setRequestType(1);
		request.setRequestUID((new Date()).toString());

		try
		{
			// Any failure, including a null result, leaves kBlankIdentifier, which
			// registerAllDevices treats as no agent.
			GetResult theResult =
				theDataSource.get(
					CommunicateToAgent.kOid, request);

			serialNumber = (String)
				((AgentRequest)theResult.getValue()).getValue();
		}
		catch (Exception anException)
		{}

		if (M11Debug.Invocations)
			M11Debug.exit(this);

		return serialNumber;
	}

	/**
	 * get the model name for the agent
	 */
	private String getModelName(InetAddress anAddress)
	{
		if (M11Debug.Invocations)
			M11Debug.enter(this);

		String model = kUnknownModel;

		// Without an address or data source the model stays kUnknownModel, which makes addAgent
		// reject the agent.
		if ((anAddress != null) && (theDataSource != null))
		{
			// construct the address of the agent
			AgentRequest request = new AgentRequest();
			request.setDestinationAddress(anAddress);
			request.setObjectId(ModelName.kOid);
			request.setRequestType(1);
			request.setRequestUID((new Date()).toString());

			try
			{
				GetResult theResult =
					theDataSource.get(
						CommunicateToAgent.kOid, request);

				// A failed query keeps kUnknownModel; a null reply value returns null, which
				// addAgent also rejects.
				model = (String)((AgentRequest)theResult.getValue()).getValue();
			}
			catch (Exception anException)
			{}
		}

		if (M11Debug.Invocations)
			M11Debug.exit(this);

		return model;
	}
}
