package com.meldevo.m11.components.SmartEventHandler.EventRules;

import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.arch.storage.IPermanentStorage;

import java.net.InetAddress;
import java.util.Hashtable;

/**
 * Shared base for event rules: keeps a per-server active flag in a Hashtable keyed by InetAddress,
 * which can be persisted to and reloaded from permanent storage.
 */
abstract class BaseEventRule
{
	// Name of this event.
	protected String theEventName; 
	
	// Permanent Storage object
	protected IPermanentStorage thePermanentStorage;
	
	// Storage name for serialized hashtable
	private final static String kEventActiveList = "EventActiveList";
	
	// Hashtable key=server address, value=activeFlag
	protected Hashtable theEventActiveList = new Hashtable(10);
	
	// Constructor
	public BaseEventRule(IPermanentStorage aPermanentStorage)
	{
		thePermanentStorage = aPermanentStorage;
	}
	
	// No-argument constructor
	public BaseEventRule() { ; }
	
	/**
	 *  Returns "ServerAddress|true/false" with the active status of this event for the given server.
	 */
	public Object getValue(ObjectId aId, InetAddress aServerName)
	{
		// Build expected return string
		String returnString = aServerName.getHostAddress() + "|";
		
		// The lookup key is the InetAddress, so the flag is found only when aServerName equals the
		// address used when the flag was put.
		Boolean returnStatus = (Boolean) theEventActiveList.get(aServerName);
		
		// A server with no entry reports false rather than failing, so the result always has the
		// form "address|true" or "address|false".
		if (returnStatus == null)
			returnStatus = new Boolean(false);
			
		returnString += returnStatus.toString();
		
		return returnString;
	}
	
	
	/**
	 * Setting is not supported by default.
	 * @throws InvalidObjectIdException always
	 */
	public Event setValue(ObjectId aObjectId, InetAddress aServerAddress) 
		throws InvalidObjectIdException, InvalidValueException 
	{
		throw new InvalidObjectIdException();
	}

	
	/**
	 *  Sets the active flag of the event for the server entered and stores the list.
	 * @return false if storing failed
	 */
	public boolean addEvent(ComponentID aComponentID, InetAddress aAddress, boolean anActive)
	{
		// assume success
		boolean returnStatus = true;

		try
		{
			// The flag is put in memory before the write, so it stays set even when the write
			// fails and false is returned.
			theEventActiveList.put(aAddress, new Boolean(anActive));
			thePermanentStorage.writeData(aComponentID, kEventActiveList, theEventActiveList);
		}
		catch (Exception e)
		{
			returnStatus = false;
		}
		
		return returnStatus;
	}

	/**
	 *  initializeEventActiveList reads the Hashtable of active ups events and loads it into local hashtable 
	 * @return false if reading failed
	 */
	public boolean initializeEventActiveList(ComponentID aComponentID)
	{
		// assume success
		boolean returnStatus = true;

		try
		{
			// On any failure the previous in-memory list is kept unchanged and only the return
			// value reports the problem.
			theEventActiveList = (Hashtable) thePermanentStorage.readData(aComponentID, kEventActiveList);
		}
		catch (Exception e)
		{
			returnStatus = false;
		}
		
		return returnStatus;
	}
}
