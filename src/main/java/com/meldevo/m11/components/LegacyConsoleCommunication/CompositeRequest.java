/*
 * Holds one console transport together with a map of results keyed by ObjectId, so a request and
 * the values gathered for it travel as one object. The map is supplied by the caller or created
 * empty, and addResult creates it if it was passed as null.
 */
package com.meldevo.m11.components.LegacyConsoleCommunication;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.debug.M11Debug;

import java.util.HashMap;

public class CompositeRequest
{
	private ConsoleTransport	theRequest;
	/**
	 * Maps ObjectId keys to result objects; it can be null only when the first constructor
	 * receives null.
	 */
	private HashMap				theResultList;
	
	
	/**
	 * Keeps the given map itself rather than a copy, so the caller and this object see each
	 * other's later changes.
	 */
	public CompositeRequest(ConsoleTransport inRequest, HashMap inResultList)
	{
		if (M11Debug.Invocations) M11Debug.enter(this);
		
		theRequest		= inRequest;
		theResultList	= inResultList;
		
		if (M11Debug.Invocations) M11Debug.exit(this);
	} // End CompositeRequest()




	public CompositeRequest(ConsoleTransport inRequest)
	{
		if (M11Debug.Invocations) M11Debug.enter(this);
		
		theRequest		= inRequest;
		theResultList	= new HashMap();
		
		if (M11Debug.Invocations) M11Debug.exit(this);
	} // End CompositeRequest()




	public ConsoleTransport getConsoleTransport()
	{
		if (M11Debug.Invocations)
		{
			M11Debug.enter(this);
			M11Debug.exit(this);
		}
		
		return theRequest;
	} // End getConsoleTransport()




	public void setConsoleTransport(ConsoleTransport inRequest)
	{
		if (M11Debug.Invocations) M11Debug.enter(this);
		
		theRequest = inRequest;
		
		if (M11Debug.Invocations) M11Debug.exit(this);
	} // End setConsoleTransport()




	public HashMap getResultList()
	{
		if (M11Debug.Invocations)
		{
			M11Debug.enter(this);
			M11Debug.exit(this);
		}
		
		return theResultList;	
	} // End getResultList()
	
	
	
	
	/**
	 * A second result for the same ObjectId replaces the first, since HashMap.put overwrites an
	 * existing key.
	 */
	public void addResult(Object inResult, ObjectId inOid)
	{
		if (M11Debug.Invocations) M11Debug.enter(this);
		
		if (theResultList == null)
		{
			theResultList = new HashMap(10);
		}
		
		if (M11Debug.Invocations) M11Debug.exit(this);
		
		theResultList.put(inOid, inResult);		
	} // End addResult()
		
	
	/**
	 * Returns null both when no map exists and when the ObjectId has no entry, so callers cannot
	 * tell the two apart.
	 */
	public Object removeResult(ObjectId inOid)
	{
		if (M11Debug.Invocations) M11Debug.enter(this);
		
		Object	oReturn = null;
		if (theResultList != null)
		{
			oReturn = theResultList.remove(inOid);	
		}
		
		if (M11Debug.Invocations) M11Debug.exit(this);
		
		return oReturn;
	} // End removeResult()
}
