package com.meldevo.m11.components.rms;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.rms.RMSTaskException;

import java.net.InetAddress;

/**
 * One class carries three kinds of task. Which kind it is follows from which fields are set: an
 * agent address means an event, a GetResult means a get, and a SetResult means a set. The worker
 * checks them in that order.
 */
final class RMSTask {
	
	private InetAddress theIdentifier = null;  
	private ObjectId theEventNumber = null;
	private boolean theActive = false;
	private ObjectId theObjectId;  // OID for get or set
	private GetResult theGetResult; // GetResult
	private SetResult theSetResult; // SetResult
	private Object theGetData; 	  // Data For Get
	private Object theSetData;     // Data for Set

	
	/*
	 * Creates a new RMSTask which contains an event. 
	 */
	RMSTask(InetAddress anIP, ObjectId anEventNum, boolean anActiveFlag) throws RMSTaskException {
		if (M11Debug.Invocations)
		{
			M11Debug.enter(this);
		}
		// The agent is the marker for an event task, so it must not be null.
		if (anIP == null) {
			throw new RMSTaskException("Parameter InetAddress null");
		}
		
		if (anEventNum == null) {
			throw new RMSTaskException("Parameter EventNumber null");
		}
		
		theIdentifier = anIP;
		theEventNumber = anEventNum;
		theActive = anActiveFlag;
		if (M11Debug.Invocations)
		{
			M11Debug.exit(this);
		}
	}

	/*
	 * Creates a new RMSTask which contains a get.
	 */
	RMSTask(ObjectId anOID, GetResult aGetResult, Object anObj) throws RMSTaskException 
	{
		if (M11Debug.Invocations)
		{
			M11Debug.enter(this);
		}
		// The get constructor leaves the agent and event number null, so the worker never treats
		// it as an event.
		if (anOID == null) {
			throw new RMSTaskException("Parameter anOID null");
		}
		
		if (aGetResult == null) {
			throw new RMSTaskException("Parameter aGetResult null");
		}
		
		theObjectId = anOID;
		theGetResult = aGetResult;
		// Get data may be null; the receiving handler decides whether that is an error.
		theGetData = anObj;
		if (M11Debug.Invocations)
		{
			M11Debug.exit(this);
		}
	} 
	/*
	 * Creates a new RMSTask which contains a set.
	 */
	RMSTask(ObjectId anOID, SetResult aSetResult, Object anObj) throws RMSTaskException 
	{
		if (M11Debug.Invocations)
		{
			M11Debug.enter(this);
		}
		
		if (anOID == null) {
			throw new RMSTaskException("Parameter anOID null");
		}
		
		if (aSetResult == null) {
			throw new RMSTaskException("Parameter aSetResult null");
		}
		
		// Unlike a get, a set always needs data. The worker dereferences it, for example by
		// calling toString for IsActive.
		if (anObj == null) {
			throw new RMSTaskException("Parameter anObj null");
		}
	
		theObjectId = anOID;
		theSetResult = aSetResult;
		theSetData = anObj;
		if (M11Debug.Invocations)
		{
			M11Debug.exit(this);
		}
	}	
	
	/*
	 * Get the IP of the device generating the event.
	 */
	InetAddress getAgent() {
		if (M11Debug.Invocations)
		{
			M11Debug.enter(this);
		}
		
		if (M11Debug.Invocations)
		{
			M11Debug.exit(this);
		}
		// This is null for get and set tasks.
		return theIdentifier;
	}

	/*
	 * Get the event number for the event 
	 */
	ObjectId getEventNumber() {
		if (M11Debug.Invocations)
		{
			M11Debug.enter(this);
		}
		
		if (M11Debug.Invocations)
		{
			M11Debug.exit(this);
		}
		// This is null for get and set tasks.
		return theEventNumber;
	}
	
	/*
	 * Get the active flag for the event 
	 */
	boolean isActive() {
		if (M11Debug.Invocations)
		{
			M11Debug.enter(this);
		}
		
		if (M11Debug.Invocations)
		{
			M11Debug.exit(this);
		}
		// For get and set tasks this is always false.
		return theActive;
	}
	
	/*
	 * Returns ObjectId if a get or a set
	 */
	ObjectId getObjectId() {
		if (M11Debug.Invocations)
		{
			M11Debug.enter(this);
		}
		
		if (M11Debug.Invocations)
		{
			M11Debug.exit(this);
		}
		// This is null for event tasks.
		return theObjectId;
	}
	
	/*
	 * Returns the GetResult if this is a Get
	 */
	GetResult getGetResult() {
		if (M11Debug.Invocations)
		{
			M11Debug.enter(this);
		}
		
		if (M11Debug.Invocations)
		{
			M11Debug.exit(this);
		}
		return theGetResult;
	}
	
	/*
	 * Returns the SetResult if this is a Set
	 */
	SetResult getSetResult() {
		if (M11Debug.Invocations)
		{
			M11Debug.enter(this);
		}
		
		if (M11Debug.Invocations)
		{
			M11Debug.exit(this);
		}
		return theSetResult;
	}
	
	/*
	 * Returns the data of the Get.
	 */
	Object getGetData() {
		if (M11Debug.Invocations)
		{
			M11Debug.enter(this);
		}
		
		if (M11Debug.Invocations)
		{
			M11Debug.exit(this);
		}
		return theGetData;
	}
	
	/*
	 * Returns the data of the Set.
	 */
	
	Object getSetData() {
		if (M11Debug.Invocations)
		{
			M11Debug.enter(this);
		}
		
		if (M11Debug.Invocations)
		{
			M11Debug.exit(this);
		}
		return theSetData;
	}
}
