package com.meldevo.m11.components.rms;

import com.apc.rms.api.device.Device;
import com.apc.rms.api.device.DeviceCommand;
import com.apc.rms.api.device.DeviceCommandEvent;
import com.apc.rms.api.device.DeviceCommandListener;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.Consolidator.Servers.CommunicateToAgent;
import com.meldevo.m11.ds.events.consolidatorEvents.Communications.NetworkCommStatusChanged;
import com.meldevo.m11.ds.events.consolidatorEvents.DeviceList.ServerAddition;
import com.meldevo.m11.ds.events.consolidatorEvents.DeviceList.ServerRemoval;
import com.meldevo.m11.ds.events.flexEvents.powerSource.comm.CommunicationEstablished;
import com.meldevo.m11.ds.events.internalEvents.application.AllComponentsStarted;
import com.meldevo.m11.ds.powersource.identification.ModelName;
import com.meldevo.m11.ds.powersource.identification.SerialNumber;
import com.meldevo.m11.ds.rms.AssetManagerException;
import com.meldevo.m11.ds.rms.GetRegistration;
import com.meldevo.m11.ds.rms.IsActive;
import com.meldevo.m11.ds.rms.LoginRMS;
import com.meldevo.m11.ds.rms.RMSDataLogin;
import com.meldevo.m11.ds.rms.RMSDataRegister;
import com.meldevo.m11.ds.rms.RMSInvalidLoginException;
import com.meldevo.m11.ds.rms.RMSInvalidRegisterException;
import com.meldevo.m11.ds.rms.RMSInvalidUpdateException;
import com.meldevo.m11.ds.rms.RMSUserName;
import com.meldevo.m11.ds.rms.RegistrationData;
import com.meldevo.m11.ds.rms.RegistrationResponse;
import com.meldevo.m11.ds.rms.UpdateRegistration;
import com.meldevo.m11.ds.services.protocol.AgentRequest;

import java.net.InetAddress;
import java.util.Date;
import java.util.Vector;

final class RMSWorker implements Runnable, DeviceCommandListener {
	private boolean theExitFlag;

	/**
	 * The data source to get information from.
	 */
	private IDataSource theDataSource;

	// Work items to perform
	private Vector<RMSTask> theTasks;

	// Local object that did RMS work
	private AssetManager theAssetManager;

	/**
	 * The registration.
	 */
	private Registration theRegistration;

	/**
	 * The thread that the asset manager is running on.
	 */
	private Thread theAssetManagerThread;

	/**
	 * Indicates whether message consumption should be active.
	 */
	private boolean theThreadActive;

	/**
	 * The registration store.
	 */
	private RegistrationStore theRegistrationStore;

	// Constants
	private static final String kUnknown = "Unknown";
	private static final String kBlankID = new String("");
	private static final int kRetryDelay = 2 * 1000; // 2 seconds

	RMSWorker(RegistrationStore aRegistrationStore, IDataSource aDataSource,
			Registration aRegistration, AssetManager anAssetManager)
	{
		if (M11Debug.Invocations)
			M11Debug.enter(this);
		theDataSource = aDataSource;
		theRegistration = aRegistration;
		theAssetManager = anAssetManager;
		theRegistrationStore = aRegistrationStore;
		theAssetManager.setCommandListener(this);
		theTasks = new Vector<RMSTask>();
		theThreadActive = theRegistrationStore.getActivation();

		if (M11Debug.Invocations)
			M11Debug.exit(this);
	}

	/**
	 * Method implemented to set the RMS worker thread running
	 */
	public void run() {
		if (M11Debug.IO)
			M11Debug.logThreadStart(this, "RMS Worker Thread");
		if (M11Debug.Invocations)
			M11Debug.enter(this);

		while (!theExitFlag)
		{
			try
			{
				// Registration is retried on every pass while the asset manager thread exists and
				// RMS is active; a failed attempt is ignored and tried again on the next wake-up.
				if (theAssetManagerThread != null)
				{
					try
					{
						if (!(theAssetManager.isRegistered()) && (isActive()))
						{
							theAssetManager.register();
						}
					}
					catch (AssetManagerException e)
					{
					}
				}

				// sleepRMS checks again under the task lock, so a notify from addTask or stop that
				// lands after this check is not lost.
				if (theTasks.isEmpty())
				{
					/* This will block until requests show up */
					sleepRMS();
				}

				// Get all work
				while (!theTasks.isEmpty() && !theExitFlag)
				{
					RMSTask task = null;

					/**
					 * Need to synchronize access to vector to prevent potential traffic jams when tasks
					 * are requested/created faster than processed. This code simply removes first element
					 * in vector.
					 */
					synchronized (theTasks)
					{
						// Tasks are taken in arrival order; the lock keeps this removal from
						// interleaving with an append from addTask.
						task = theTasks.remove(0);
					}

					// A task is routed by the first of agent, get result or set result that is
					// present, so a task carrying an agent is always treated as an event even if
					// it also has a result.
					if (task != null && task.getAgent() != null)
					{
						processEvent(task);
					}
					else if (task != null && task.getGetResult() != null)
					{
						processGet(task);
					}
					else if (task != null && task.getSetResult() != null)
					{
						processSet(task);
					}
					else
					{
						if (M11Debug.Critical)
							M11Debug.log("Error retrieving task to complete");
					}
				}
			}
			catch (Exception e)
			{
				if (M11Debug.Critical)
					M11Debug.log("An Error killed RMS thread" + e);
				if (M11Debug.Critical)
					M11Debug.log(e);
			}
		}
		if (M11Debug.Invocations)
			M11Debug.exit(this);

	}

	/**
	 * Method implemented to add a task for this class to complete
	 */
	void addTask(RMSTask aTask) {
		if (M11Debug.Invocations)
			M11Debug.enter(this);

		if (!theExitFlag)
		{
			/**
			 * Need to synchronize access to vector to prevent potential traffic jams when tasks
			 * are requested/created faster than processed. This code appends the task and wakes
			 * the worker thread.
			 */
			synchronized (theTasks)
			{
				theTasks.add(aTask);
				theTasks.notify();
			}
		}

		if (M11Debug.Invocations)
			M11Debug.exit(this);
	}

	/**
	 * Method to stop this component and exit from thread
	 */
	void stop() {
		if (M11Debug.Invocations)
			M11Debug.enter(this);

		theExitFlag = true;
		synchronized (theTasks)
		{
			theTasks.notify();
		}

		if (M11Debug.Invocations)
			M11Debug.exit(this);
	}

	/**
	 * Method for doing event processing
	 */
	void processEvent(RMSTask aTask) {
		if (M11Debug.Invocations)
			M11Debug.enter(this);

		String serialNumber = getSerialNumber(aTask.getAgent());
		ObjectId id = aTask.getEventNumber();
		String model;

		model = getModelName(aTask.getAgent());

		try
		{
			if (id.equals(ServerAddition.kOid))
			{
				if (isActive())
				{
					theAssetManager.addAgent(aTask.getAgent(), serialNumber, model);
				}
			}
			else if (id.equals(ServerRemoval.kOid))
			{
				if (isActive())
				{
					theAssetManager.removeAgent(aTask.getAgent());
				}
			}
			else if (id.equals(NetworkCommStatusChanged.kOid))
			{
				// A comm status change only adds the agent when both lookups succeeded; the blank
				// and unknown defaults mean the agent could not be queried.
				if (isActive() && !serialNumber.equals(kBlankID) && !model.equals(kUnknown))
				{
					theAssetManager.addAgent(aTask.getAgent(), serialNumber, model);
				}
			}
			else if (id.equals(AllComponentsStarted.kOid))
			{
				// Save our info and get ready to do work. Setup up our Thread
				// can't start until this point.
				if (theThreadActive == true)
				{
					theAssetManagerThread = new Thread(theAssetManager);
					theAssetManagerThread.start();
				}
				theAssetManager.initialize();
			}
			else if (id.equals(CommunicationEstablished.kOid))
			{
				if (isActive() && aTask.isActive())
				{
					// If the serial number is not yet available right after communication is
					// established, this waits kRetryDelay (2000 ms) and asks once more; the agent
					// is added even if the second try is still blank. The sleep blocks the whole
					// task queue meanwhile.
					if (serialNumber == null || serialNumber.equals(kBlankID))
					{
						try
						{
							Thread.sleep(kRetryDelay);
						}
						catch (Exception e)
						{
						}
						serialNumber = getSerialNumber(aTask.getAgent());
					}
					theAssetManager.addAgent(aTask.getAgent(), serialNumber, model);
				}
			}
			else
			{
				if (isActive())
				{
					theAssetManager.sendEvent(aTask.getAgent(), id, aTask.isActive());
				}
			}
		}
		catch (AssetManagerException e)
		{
			if (M11Debug.Development)
				M11Debug.log(e.toString());
		}
		if (M11Debug.Invocations)
			M11Debug.exit(this);
	}

	/**
	 * Method for doing gets
	 */
	void processGet(RMSTask aTask) {
		if (M11Debug.Invocations)
			M11Debug.enter(this);

		ObjectId oid = aTask.getObjectId();
		GetResult aResult = aTask.getGetResult();
		Object aData = aTask.getGetData();
		// Ask for the registration info
		if (oid.equals(RegistrationData.kOid))
		{
			// Get results for registration, login and response all read state that the
			// registration calls leave in RMSErrorCache, so they depend on being run on this
			// single thread in order.
			aResult.setValue(theRegistration.getRmsRegistrationData());

		}
		// Ask if RMS is active
		else if (oid.equals(IsActive.kOid))
		{
			aResult.setValue(Boolean.valueOf(isActive()));
		}
		// Ask for registration response
		else if (oid.equals(RegistrationResponse.kOid))
		{
			aResult.setValue(RMSErrorCache.getMessage());
		}
		// Ask for the user name
		else if (oid.equals(RMSUserName.kOid))
		{
			String userName = theRegistrationStore.getUsername();
			if (userName != null)
			{
				aResult.setValue(userName);
			}
			else
			{
				aResult.setError();
			}
		}
		// Login to RMS
		// We return true/false via the response status.
		else if (oid.equals(LoginRMS.kOid))
		{
			try
			{
				RMSDataLogin userData = (RMSDataLogin) aData;
				if (userData != null)
				{
					// this call will set the RMSErrorObject properly.
					theRegistration.login(userData);
					aResult.setValue(Boolean.valueOf(RMSErrorCache.getSuccessful()));
				}
				else
				{
					aResult.setError();
				}
			}
			catch (RMSInvalidLoginException e)
			{
				aResult.setError();
			}

		}
		if (M11Debug.Invocations)
			M11Debug.exit(this);
	}

	/**
	 * Method for doing sets
	 */
	void processSet(RMSTask aTask) {
		if (M11Debug.Invocations)
			M11Debug.enter(this);

		ObjectId oid = aTask.getObjectId();
		SetResult aResult = aTask.getSetResult();
		Object aData = aTask.getSetData();

		try
		{

			if (oid.equals(RegistrationData.kOid))
			{
				RMSDataRegister theData = (RMSDataRegister) aData;
				// this will set the RMSErrorObject properly
				theRegistration.register(theData);
				aResult.setSuccessful(RMSErrorCache.getSuccessful(),
									  RMSErrorCache.getMessage());

			}
			else if (oid.equals(UpdateRegistration.kOid))
			{
				RMSDataRegister theData = (RMSDataRegister) aData;
				// this will set the RMSErrorObject properly
				theRegistration.updateRegistration(theData);
				aResult.setSuccessful(RMSErrorCache.getSuccessful(),
									  RMSErrorCache.getMessage());

			}
			else if (oid.equals(GetRegistration.kOid))
			{
				RMSDataLogin theLoginData = (RMSDataLogin) aData;
				// this will set the RMSErrorObject properly
				theRegistration.getRmsRegistration(theLoginData);
				aResult.setSuccessful(RMSErrorCache.getSuccessful(),
									  RMSErrorCache.getMessage());

			}
			else if (oid.equals(IsActive.kOid))
			{
				boolean activeState = isActive();
				// Start RMS
				if (aData.toString().equalsIgnoreCase("true") && !activeState)
				{
					setActivation(true);
					aResult.setSuccessful(true);
				}
				// Stop RMS
				else if (aData.toString().equalsIgnoreCase("false") && activeState)
				{
					setActivation(false);
					aResult.setSuccessful(true);
				}
				// Same as setting to what you already set it to
				else
				{
					aResult.setSuccessful(true);
				}
			}

			// Check if we've been asked to make RMS become active.
			// Check to make sure the outcome was successful as well.
			// Do not activate for IsActive SET; they'll send it again if that's
			// their intent.
			if (!isActive() && !oid.equals(IsActive.kOid)
				&& RMSErrorCache.getSuccessful())
			{
				if (M11Debug.Development)
					M11Debug.log("Activating because of a set");
				setActivation(true);
			}
		}
		catch (RMSInvalidRegisterException e)
		{
			if (M11Debug.Development)
				M11Debug.log(e.toString());
			aResult.setSuccessful(false, e.getMessage());
		}
		catch (RMSInvalidUpdateException e)
		{
			if (M11Debug.Development)
				M11Debug.log(e.toString());
			aResult.setSuccessful(false, e.getMessage());
		}

		if (M11Debug.Invocations)
			M11Debug.exit(this);
	}

	/**
	 * Returns the activity state.
	 *
	 * @return True if active, false otherwise.
	 */
	boolean isActive() {
		if (M11Debug.Invocations)
			M11Debug.enter(this);

		if (M11Debug.Invocations)
			M11Debug.exit(this);

		return theThreadActive;
	}

	/**
	 * Activates or deactivates the asset manager.
	 *
	 * @param aState
	 *            True if active, false otherwise.
	 */
	void setActivation(boolean aState) {
		if (M11Debug.Invocations)
			M11Debug.enter(this);

		theThreadActive = aState;

		// The stored activation, the asset manager's flag and this field are all set so they
		// agree, and the stored value decides whether the thread starts on the next
		// AllComponentsStarted.
		theRegistrationStore.setActivation(aState);

		theAssetManager.setActivation(aState);

		// Kill any current thread
		if (theAssetManagerThread != null)
		{
			// The old thread is only interrupted, not joined, so for a moment an old and a new
			// asset manager thread may run together.
			theAssetManagerThread.interrupt();
		}

		if (aState)
		{
			// initialize and run as new Thread's worker
			theAssetManagerThread = new Thread(theAssetManager);
			theAssetManagerThread.start();
		}

		if (M11Debug.Invocations)
			M11Debug.exit(this);

	}

	/**
	 * Causes the thread to put itself to sleep.
	 */
	private void sleepRMS() {

		if (M11Debug.Invocations)
			M11Debug.enter(this);
		// Waiting requires holding the task list's monitor
		synchronized (theTasks)
		{
			try
			{
				if (theTasks.isEmpty() && !theExitFlag)
					theTasks.wait();
			}
			catch (InterruptedException e)
			{
				// An interrupt while waiting is treated as a request to stop the worker.
				theExitFlag = true;
			}
		}
		if (M11Debug.Invocations)
			M11Debug.exit(this);
	}

	/**
	 * Returns the agent's serial number, or the blank ID on any failure, including a null host or
	 * data source, which surface as exceptions here.
	 */
	private String getSerialNumber(InetAddress aHostName) {
		if (M11Debug.Invocations)
			M11Debug.enter(this);
		String aNetBotID = kBlankID; // Default to blank
		AgentRequest aMessage;

		// Format the request to get the serial number from the specified
		// agent.
		aMessage = new AgentRequest();
		aMessage.setDestinationAddress(aHostName);
		aMessage.setObjectId(SerialNumber.kOid);
		// Request type 1 is used for both agent lookups in this class; the current time string
		// serves as the request UID.
		aMessage.setRequestType(1);
		aMessage.setRequestUID(new Date().toString());

		try
		{
			// Make the get request and retrieve the serial number of the agent.
			aNetBotID = (String) ((AgentRequest) theDataSource.get(CommunicateToAgent.kOid,
																   aMessage).getValue()).getValue();
		}
		// Do nothing on error and accept default
		catch (Exception e)
		{
		}

		if (M11Debug.Invocations)
			M11Debug.exit(this);

		return aNetBotID;
	}

	/**
	 * Returns the agent's model name, or "Unknown" when the host or data source is null or the
	 * request fails.
	 */
	private String getModelName(InetAddress aHostName) {
		if (M11Debug.Invocations)
			M11Debug.enter(this);

		String aModelName = kUnknown; // Default to kUnknown
		AgentRequest aMessage;
		if ((aHostName != null) && (theDataSource != null))
		{

			aMessage = new AgentRequest();
			aMessage.setDestinationAddress(aHostName);

			// Use ModelName -- model != type
			aMessage.setObjectId(ModelName.kOid);

			aMessage.setRequestType(1);
			aMessage.setRequestUID(new Date().toString());

			try
			{
				// Make the get request.
				aModelName = (String) ((AgentRequest) theDataSource.get(CommunicateToAgent.kOid,
																		aMessage).getValue()).getValue();
			}
			// Do nothing on error and use default
			catch (Exception e)
			{
			}
		}

		if (M11Debug.Invocations)
			M11Debug.exit(this);

		return aModelName;
	}

	public void commandReceived(DeviceCommandEvent aDeviceCommandEvent) {
		if (M11Debug.Invocations)
			M11Debug.enter(this);

		Device aDevice;
		DeviceCommand aDeviceCommand;

		aDevice = aDeviceCommandEvent.getDevice();
		if (M11Debug.Development)
			M11Debug.log("Command Received for " + aDevice.getIdentifier());

		// Only commands addressed to this asset manager's own unique id are acted on; others are
		// ignored.
		if (aDevice.getIdentifier().equals(theAssetManager.getUniqueId()))
		{

			aDeviceCommand = aDeviceCommandEvent.getCommand();
			if (M11Debug.Development)
				M11Debug.log("Command is " + aDeviceCommand.getName());

			if (aDeviceCommand.getName().equals("shutdown"))
			{

				if (M11Debug.Development)
					M11Debug.log("Locking manager");

				// This write is repeated by setActivation(false) below, which also stops the asset
				// manager thread.
				theRegistrationStore.setActivation(false);
				setActivation(false);
			}
		}
		if (M11Debug.Invocations)
			M11Debug.exit(this);
	}
}
