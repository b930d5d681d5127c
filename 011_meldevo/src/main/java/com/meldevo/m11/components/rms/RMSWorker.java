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

/*
 * Processes queued RMS tasks (events, gets and sets) on its own thread.
 * Task descriptions are stored in the RMSTask object, and then processed by this object. 
 */
final class RMSWorker implements Runnable, DeviceCommandListener {
	private boolean theExitFlag;
	private IDataSource theDataSource;
	private Vector theTasks;
	private AssetManager theAssetManager;
	private	Registration theRegistration;
	private Thread theAssetManagerThread;	
	private	boolean theThreadActive;
	private RegistrationStore theRegistrationStore;
	private static final String kUnknown = "Unknown";
	/**
	 * This is compared with equals, so any empty serial number counts as blank.
	 */
	private static final String kBlankID = new String("");
	private static final int kRetryDelay = 2000; // 2 seconds to wait to update asset info.

	/*
	 * Creates a new RMSWorker. Initializes whether or not it
	 * should be active, but does not begin processing.
	 */
	RMSWorker(RegistrationStore theRegistrationStore, IDataSource theDataSource, Registration theRegistration, 
			  AssetManager theAssetManager) {
		if (M11Debug.Invocations)	{
			M11Debug.enter(this);
		}
		
		this.theDataSource = theDataSource;
		this.theRegistration = theRegistration;
		this.theAssetManager = theAssetManager;
		this.theRegistrationStore = theRegistrationStore;
		this.theAssetManager.setCommandListener(this);
		
		theTasks = new Vector();
		// The starting activation comes from the persisted store, so the worker resumes the last
		// saved state.
		theThreadActive = this.theRegistrationStore.getActivation();
		
		if (M11Debug.Invocations)	{
			M11Debug.exit(this);
		}
	}

	/*
	 * Begin processing the queue of tasks. This waits
	 * until something is added, then processes the queued
	 * tasks in order.
	 */
	public void run() {
		if (M11Debug.IO) {
			M11Debug.logThreadStart(this, "RMS Worker Thread");
		}
		if (M11Debug.Invocations)	{
			M11Debug.enter(this);
		}
		
			while (!theExitFlag) {
				try {
					// Try the register every loop until we are registered.
					if (theAssetManagerThread != null) {
						try {
							if (!theAssetManager.isRegistered() && isActive()) {
								theAssetManager.register();
							}
						} catch (AssetManagerException aExcept) {
						}
					}
					
					// The loop waits only when the queue is empty. Tasks added while it is busy
					// are taken by the inner loop without a wait.
					if (theTasks.isEmpty()) {
						sleepRMS();
					}
					// Process the tasks
					while (!theTasks.isEmpty() && !theExitFlag) {
						RMSTask tempTask = null;
						//Enter critical
						synchronized (theTasks) {
							// Tasks are taken from the front of the queue, so they are processed
							// in the order they were added.
							tempTask = (RMSTask)theTasks.remove(0);
						}
						// The task kind is decided by which field is set. Agent comes first, so an
						// event is never mistaken for a get or a set.
						if (tempTask != null && tempTask.getAgent() != null) { // if this is an event.
							processEvent(tempTask);
						} else if (tempTask != null && tempTask.getGetResult() != null) { // if this is a get
							processGet(tempTask);
						} else if (tempTask != null && tempTask.getSetResult() != null) { // if this is a set
							processSet(tempTask);
						} else {
							if (M11Debug.Critical) {
								M11Debug.log("Error retrieving task to complete");
							}
						}
					}
				} catch (Exception exception) {
					if (M11Debug.Critical) {
						M11Debug.log("An Error killed RMS thread" + exception);
					}
					if (M11Debug.Critical) {
						M11Debug.log(exception);
					}
				}
		}		
		if (M11Debug.Invocations)	{
			M11Debug.exit(this);
		}
	}
	
	/*
	 * Add a new task to be processed. Locks the queue of tasks and 
	 * adds on the end. This notifies the run function, and is thread-safe.
	 */
	void addTask(RMSTask aTask) {
		if (M11Debug.Invocations)	{
			M11Debug.enter(this);
		}
		
		// Once stop has been called, new tasks are silently dropped.
		if (!theExitFlag) {
			//Enter critical
			synchronized (theTasks) {
				theTasks.add(aTask);
				// This wakes the worker if it is waiting in sleepRMS.
				theTasks.notify();
			}
		}
		if (M11Debug.Invocations)	{
			M11Debug.exit(this);
		}
	}	
	
	/*
	 * Requests the thread to stop as soon as possible.
	 */
	void stop() {
		if (M11Debug.Invocations)	{
			M11Debug.enter(this);
		}
		
		theExitFlag = true;
		// The notify releases a worker blocked in wait so that it can see the exit flag.
		synchronized (theTasks) {
			theTasks.notify();
		}
		
		if (M11Debug.Invocations)	{
			M11Debug.exit(this);
		}
	}

	/*
	 * Process an event task taken from the queue by the run method.
	 */
	void processEvent(RMSTask aTask) {
		if (M11Debug.Invocations)	{
			M11Debug.enter(this);
		}
		
		// Both lookups query the device before any branching, even for events that do not use
		// their results.
		String theSerialNumber = getSerialNumber(aTask.getAgent());		
		ObjectId	theEventNumber = aTask.getEventNumber();
		String theModelName = getModelName(aTask.getAgent());
		
		try {
			if (theEventNumber.equals(ServerAddition.kOid)) {			
				if (isActive()) {
					theAssetManager.addAgent(aTask.getAgent(), theSerialNumber, theModelName);
				}
			} else if (theEventNumber.equals(ServerRemoval.kOid)) {
				if (isActive()) {
					theAssetManager.removeAgent(aTask.getAgent());
				}
			} else if (theEventNumber.equals(NetworkCommStatusChanged.kOid)) {
				// Only add when the serial number and model name are known.
				if (isActive() && !theSerialNumber.equals(kBlankID) &&
				   !theModelName.equals(RMSWorker.kUnknown)) {
					theAssetManager.addAgent(aTask.getAgent(), theSerialNumber, theModelName);
				}
			} else if (theEventNumber.equals(AllComponentsStarted.kOid)) {	
				// first start the thread, then the manager.
				// The manager is always initialized, but its
				// thread only runs when active.
				if (theThreadActive) {
					theAssetManagerThread = new Thread(theAssetManager, this.getClass().toString());
					theAssetManagerThread.start();
				}
				theAssetManager.initialize();
			} else if (theEventNumber.equals(CommunicationEstablished.kOid)) {
				if (isActive() && aTask.isActive()) {
					// The serial number is looked up once more after 2 seconds, and the device is
					// added whatever the second result is.
					if (theSerialNumber == null || theSerialNumber.equals(kBlankID)) {
						// attempt to resend one more time.
						try {
							Thread.sleep(kRetryDelay);
						} catch (Exception e) { }				
						theSerialNumber = getSerialNumber(aTask.getAgent());
					}
					theAssetManager.addAgent(aTask.getAgent(), theSerialNumber, theModelName);
				}
			} else {
				if (isActive()) {
					theAssetManager.sendEvent(aTask.getAgent(), theEventNumber, aTask.isActive());	
				}
			}
		} catch (AssetManagerException aExcept) {
			if (M11Debug.Development) {
				M11Debug.log(aExcept.toString());
			}
		}
		
		if (M11Debug.Invocations)	{
			M11Debug.exit(this);
		}
	}
	
	/*
	 *  Process the get requests from the data source
	 *  and pass the results back.
	 */
	void processGet(RMSTask aTask) {
		if (M11Debug.Invocations)	{
			M11Debug.enter(this);
		}
		
		ObjectId aRequest = aTask.getObjectId();

		GetResult aResult = aTask.getGetResult();
		Object aData = aTask.getGetData();
		
		// Get the registration data
		if (aRequest.equals(RegistrationData.kOid)) {
			aResult.setValue(theRegistration.getRmsRegistrationData());		
		} 
	
		// Get the IsActive status
		else if (aRequest.equals(IsActive.kOid)) {
			aResult.setValue(new Boolean(isActive()));
		}	
		
		// Get the Registration Response status
		else if (aRequest.equals(RegistrationResponse.kOid)) {
			// Retrieve the string response from the cache.
			aResult.setValue(RMSErrorCache.getMessage());
		}

		// Get the UserName	
		else if (aRequest.equals(RMSUserName.kOid)) {
			String tempString = theRegistrationStore.getUsername();
			if (tempString != null) {
				aResult.setValue(tempString);
			} 
			else {
				aResult.setError();
			}
		}

		// Login
		else if (aRequest.equals(LoginRMS.kOid)) {
			try {
				RMSDataLogin temp = (RMSDataLogin)aData;
				if (temp != null) {
					// login reports its outcome through RMSErrorCache, which is read right after
					// the call.
					theRegistration.login(temp);
					aResult.setValue(new Boolean(RMSErrorCache.getSuccessful()));
				} else {
					aResult.setError();
				}	
			} catch (RMSInvalidLoginException aException) {
				aResult.setError();
			}
		}
		
		if (M11Debug.Invocations)	{
			M11Debug.exit(this);
		}
	}


	/*
	 *  Process the set requests from the data source:
	 *  registration, registration update, registration
	 *  retrieval and the IsActive flag.
	 */	
	void processSet(RMSTask aTask) {
		if (M11Debug.Invocations)	{
			M11Debug.enter(this);
		}
		
		ObjectId aRequest = aTask.getObjectId();
		SetResult aResult = aTask.getSetResult();
		Object aData = aTask.getSetData();

		try {
			if (aRequest.equals(RegistrationData.kOid)) {
				
				// Each registration call records its success and message in RMSErrorCache. The
				// result is then copied from there, so the cache must be read after the call.
				theRegistration.register((RMSDataRegister)aData);
				aResult.setSuccessful(RMSErrorCache.getSuccessful(), RMSErrorCache.getMessage());
			}
			else if (aRequest.equals(UpdateRegistration.kOid)) {

				theRegistration.updateRegistration((RMSDataRegister)aData);
				aResult.setSuccessful(RMSErrorCache.getSuccessful(), RMSErrorCache.getMessage());
			}
			else if (aRequest.equals(GetRegistration.kOid)) {
				
				theRegistration.getRmsRegistration((RMSDataLogin)aData);
				aResult.setSuccessful(RMSErrorCache.getSuccessful(), RMSErrorCache.getMessage());
			}
			
			// set the IsActive flag
			else if (aRequest.equals(IsActive.kOid)) {
				boolean active = isActive();
				// "true" or "false" is matched without regard to case. A value equal to the
				// current state, or any other text, still reports success without changing
				// anything.
				if (aData.toString().equalsIgnoreCase("true") && !active) {
					setActivation(true);
					aResult.setSuccessful(true);
				} else if (aData.toString().equalsIgnoreCase("false") && active) {
					setActivation(false);
					aResult.setSuccessful(true);
				} else {
					// Pass even if an unknown value.
					aResult.setSuccessful(true);
				}
			}
			
			// Activate after a successful set other than IsActive.
			if ((!isActive()) && (!aRequest.equals(IsActive.kOid)) && (RMSErrorCache.getSuccessful())) {
				if (M11Debug.Development) {
					M11Debug.log("Activating because of a set");
				}
				setActivation(true);
			}
		}
		catch (RMSInvalidRegisterException aException) {
			if (M11Debug.Development) {
				M11Debug.log(aException.toString());
			}
			aResult.setSuccessful(false, aException.getMessage());					
		}
		catch (RMSInvalidUpdateException aException) {
			if (M11Debug.Development) {
				M11Debug.log(aException.toString());
			}
			aResult.setSuccessful(false, aException.getMessage());					
		}
		
		if (M11Debug.Invocations)	{
			M11Debug.exit(this);
		}
	}
	
	/*
	 * return the thread active flag.
	 */
	boolean isActive() {
		if (M11Debug.Invocations)	{
			M11Debug.enter(this);
		}
		
		if (M11Debug.Invocations)	{
			M11Debug.exit(this);
		}	
		
		return theThreadActive;
	}
	
	/*
	 * set the activation flag in this, the registration store
	 * and the asset manager, and restart the asset manager thread.
	 */
	void setActivation(boolean active) {
		if (M11Debug.Invocations)	{
			M11Debug.enter(this);
		}
		// The flag is persisted and passed to the asset manager before the thread is restarted.
		theThreadActive = active;
		theRegistrationStore.setActivation(theThreadActive);
		theAssetManager.setActivation(theThreadActive);
		
		// Stop the asset manager if it's running
		if (theAssetManagerThread != null) {
			// The old thread is interrupted, and a new one is started only when activating.
			// Deactivating leaves the old reference in place.
			theAssetManagerThread.interrupt();  // do a hard stop.
		}
		
		if (theThreadActive) {
			// start the asset manager
			theAssetManagerThread = new Thread(theAssetManager, this.getClass().toString());
			theAssetManagerThread.start();		
		} 
		
		if (M11Debug.Invocations)	{
			M11Debug.exit(this);
		}
	}
	
	/*
	 * Put the task thread to sleep until the addTask
	 * function is called, and uses the thread safe
	 * notify() mechanism to wakeup the thread.
	 */
	private void sleepRMS() {
		if (M11Debug.Invocations)	{
			M11Debug.enter(this);
		}
		
		synchronized (theTasks) {
			try {
				if (theTasks.isEmpty() && !theExitFlag) {
					theTasks.wait();
				}
			} catch (InterruptedException e) {
				// An interrupt while waiting is treated as a request to exit.
				theExitFlag = true;
			}
		}
		if (M11Debug.Invocations)	{
			M11Debug.exit(this);
		}
	}
	
	/*
	 * Request the serial number of the device at the given address.
	 * Returns a blank string if it could not be retrieved.
	 */
	private String getSerialNumber(InetAddress anAddress) {
		if (M11Debug.Invocations)	{
			M11Debug.enter(this);
		}
		
		String equipmentSN = kBlankID;
		
		AgentRequest theSNRequest = new AgentRequest();
		theSNRequest.setDestinationAddress(anAddress);
		theSNRequest.setObjectId(SerialNumber.kOid);
		// The same request shape is used for the model-name lookup.
		theSNRequest.setRequestType(1);
		// The current time is used as the request UID, so requests made within the same second
		// share a UID.
		theSNRequest.setRequestUID(new Date().toString());

		try {
			// Any failure, including a null value or a wrong type, leaves the blank serial.
			equipmentSN = (String)((AgentRequest)theDataSource.get(CommunicateToAgent.kOid, theSNRequest).getValue()).getValue();
		} catch (Exception anException) {
			 
		}
		
		if (M11Debug.Invocations)	{
			M11Debug.exit(this);
		}		
	
		return equipmentSN;
	}	
	
	/*
	 * Request the model name of the device at the given address.
	 * Returns "Unknown" if it could not be retrieved.
	 */
	private String getModelName(InetAddress anAddress) {
		if (M11Debug.Invocations)	{
			M11Debug.enter(this);
		}
		
		String equipmentMN = RMSWorker.kUnknown;
		
		// Without an address or a data source, "Unknown" is returned without a query.
		if (anAddress != null && theDataSource != null) {
			AgentRequest theMNRequest = new AgentRequest();
			theMNRequest.setDestinationAddress(anAddress);
			theMNRequest.setObjectId(ModelName.kOid);
			theMNRequest.setRequestType(1);
			theMNRequest.setRequestUID(new Date().toString());
		
			try {
				equipmentMN = (String)((AgentRequest)theDataSource.get(CommunicateToAgent.kOid, theMNRequest).getValue()).getValue();
			} catch (Exception anException) {
			 
			}
		} 

		if (M11Debug.Invocations)	{
			M11Debug.exit(this);
		}
		
		return equipmentMN;
	}	
	
	/*
	 * Called when a device command is received; a shutdown command
	 * for this device deactivates the manager.
	 */
	public void commandReceived(DeviceCommandEvent anEvent) {
		if (M11Debug.Invocations) {
			M11Debug.enter(this);
		}
		Device theDevice = anEvent.getDevice();
		if (M11Debug.Development) {
			M11Debug.log("Command Received for " + theDevice.getIdentifier());
		}
		
		// Only commands for this manager's own unique id are acted on.
		if (theDevice.getIdentifier().equals(theAssetManager.getUniqueId())) {
			DeviceCommand theCommand = anEvent.getCommand();
			if (M11Debug.Development) {
				M11Debug.log("Command is " + theCommand.getName());
			}
			
			if (theCommand.getName().equals("shutdown")) {
				if (M11Debug.Development) {
					M11Debug.log("Locking manager");
				}
				// Activation is persisted as false here and again inside setActivation.
				theRegistrationStore.setActivation(false);
				setActivation(false);
			}
		}		

		if (M11Debug.Invocations) {
			M11Debug.exit(this);
		}		
	}
}
