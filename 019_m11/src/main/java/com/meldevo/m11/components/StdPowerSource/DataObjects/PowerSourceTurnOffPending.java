package com.meldevo.m11.components.StdPowerSource.DataObjects;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.IAllowedValues;
import com.meldevo.m11.arch.datasource.IAvailability;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.StdPowerSource.DataStore;
import com.meldevo.m11.components.StdPowerSource.IDataObject;
import com.meldevo.m11.components.StdPowerSource.InvalidDataIdentifierException;
import com.meldevo.m11.debug.DEBUG;

/** Give whether or not a turn off timer has been set. This object is read-only.
 */
public class PowerSourceTurnOffPending implements IDataObject
{
	private DataStore theDataStore;

	public PowerSourceTurnOffPending(DataStore theDataStore)
	{
		this.theDataStore = theDataStore;
	}

	/** Determine if shutdown is pending. */
	public Object getValue() throws CommunicationException
	{
		Object value = null;
		Boolean shutdownPendingVal = null;
		
		// Both a data store and an established link are required; otherwise code 1 is thrown.
		if(theDataStore != null && isCommEstablished() == true)
		{
			try
			{
				// Get the Shutdown Pending flag from SD
				String shutdownDate = (String)theDataStore.readValue("SD");
				if(shutdownDate == null) throw new CommunicationException(1);

				// Determine the state of the shutdown flag.
				int shutdownFlag = Integer.parseInt(shutdownDate, 16);				
				if(shutdownFlag == 1) // Then shutdown is pending.
					shutdownPendingVal  = new Boolean(true);
				else
					shutdownPendingVal  = new Boolean(false);

				value = shutdownPendingVal;
			}
			catch(Exception exception){
				// Parse errors and a null "SD" both surface here as code 3.
				DEBUG.Log("StdPowerSource", "[PowerSourceTurnOffPending.getValue] " + exception.toString());
				throw new CommunicationException(3);		// Received undefined response
			}
		}
		else 
		{
			 throw new CommunicationException(1);	
		}
		
		return value;
	}
	
	/**  This data spec is read-only. No values can be written.
	 */
	public void setValue(Object value, SetResult result) throws InvalidValueException, CommunicationException
	{
		// The result is marked failed before throwing so callers inspecting it see the rejection.
		result.setSuccessful(false);
		throw new InvalidValueException(3);
	}
		
	/** True if the communication link to the UPS is established and a setting if found in the SD object. */
	public IAvailability getAvailability()
	{
		Object value = null;
		Boolean valueAvail = false;

		Availability availability;

		// Availability needs an established link and a non-null "SD" reply.
		if(theDataStore != null && isCommEstablished() == true)
		{
			try {				
				String shutdownDate = (String)theDataStore.readValue("SD");
				if(shutdownDate != null) 
					valueAvail = true;		// We got a shutdown result back... successful
				else
					valueAvail = false;

				availability = new Availability(valueAvail);
				
			} catch(Exception err){
				availability = new Availability(false);
			}
		}
		else
		{
			availability = new Availability(false);
		}
	
		return availability;
	}

	public IAllowedValues getAllowedValues(){ return null; }
	public IFormatter getFormatter(){ return null; }

	/** Return true if communications have been established thru the StdPowerSource module */
	protected boolean isCommEstablished()
	{
		boolean isCommEstablished = false;
		
		try
		{
			String commStatus = (String)theDataStore.readValue("UC");
	    		
	    		if(commStatus != null && commStatus.equalsIgnoreCase("1")) 
	    		{
	    			isCommEstablished = true;
	    		}
		}
		catch(CommunicationException err)
		{
			isCommEstablished = false;
		}
		catch(InvalidDataIdentifierException err)
		{
			isCommEstablished = false;
		}

		return isCommEstablished;
	}


}
