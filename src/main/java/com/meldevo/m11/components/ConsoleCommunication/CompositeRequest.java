package com.meldevo.m11.components.ConsoleCommunication;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.debug.M11Debug;

import java.util.HashMap;

/**
 * Data structure for holding a composite 
 * request.  This is a request with its 
 * associated results.
 */
public class CompositeRequest {

	/**
  	 * Data object that contains all the request data 
	 * for this request
	 */
	private ConsoleTransport theRequest = null;
	
	/**
  	 * List of all the results for this request
	 */
	private HashMap theResultList;

	/**
	 * Constructor for objects of type CompositeRequest.
	 *
	 * @param request
	 * @param results
	 */
	public CompositeRequest(ConsoleTransport request, HashMap results ) {
        // The given map is stored as is, not copied, so later changes by either side are shared.
        if (M11Debug.Invocations){M11Debug.enter(this);}
		theRequest = request;
		theResultList = results;
        if (M11Debug.Invocations){M11Debug.exit(this);}
	}

	/**
	 * Constructor for objects of type CompositeRequest.
	 * @param request
	 */
	public CompositeRequest(ConsoleTransport request) {
        if (M11Debug.Invocations){M11Debug.enter(this);}
		theRequest = request;
		// This constructor always starts with an empty map, so the result list is non-null unless
		// the caller passes null to the other constructor.
		theResultList = new HashMap();
        if (M11Debug.Invocations){M11Debug.exit(this);}
	}

	/**
	 * Accessor to get the request object.  This contains 
	 * all the request data for this request
	 */
	public ConsoleTransport getConsoleTransport() { 
        if (M11Debug.Invocations){M11Debug.enter(this);}
        if (M11Debug.Invocations){M11Debug.exit(this);}
		return theRequest;
	}

	/**
	 * Accessor to set the request object.  This contains 
	 * all the request data for this request
	 * @param request
	 */
	public void setConsoleTransport(ConsoleTransport request) {
        if (M11Debug.Invocations){M11Debug.enter(this);}
		theRequest = request;
        if (M11Debug.Invocations){M11Debug.exit(this);}
	}

	/**
	 * Accessor to get the list of results for this request.
	 */
	public HashMap getResultList() { 
        if (M11Debug.Invocations){M11Debug.enter(this);}
        if (M11Debug.Invocations){M11Debug.exit(this);}
		return theResultList;
	}

	/**
	 * Add a result to the result list, keyed by its object id
	 *
	 * @param     result
	 * @param     oid
	 */
	public void addResult(Object result, ObjectId oid) { 
        if (M11Debug.Invocations){M11Debug.enter(this);}
		// The map is created lazily because the two-argument constructor may have been given null.
		if ( theResultList == null ) { 
			theResultList = new HashMap(10);
		}
        if (M11Debug.Invocations){M11Debug.exit(this);}
		// Adding a result for an oid that is already present replaces the earlier result.
		theResultList.put(oid, result);
	}

	/**
	 * remove a result 
	 *
	 * @param     oid
	 */
	public Object removeResult(ObjectId oid) { 
        if (M11Debug.Invocations){M11Debug.enter(this);}
		Object result = null;
		// Returns null both when the list is missing and when no result exists for the oid.
		if ( theResultList != null ) { 
			result = theResultList.remove(oid);
		}
        if (M11Debug.Invocations){M11Debug.exit(this);}

		return result;
	}
}
