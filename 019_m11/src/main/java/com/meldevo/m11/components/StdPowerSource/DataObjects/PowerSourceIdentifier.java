package com.meldevo.m11.components.StdPowerSource.DataObjects;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.IAllowedValues;
import com.meldevo.m11.arch.datasource.IAvailability;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.StdPowerSource.DataStore;
import com.meldevo.m11.components.StdPowerSource.Formatters.StringFormatter;
import com.meldevo.m11.components.StdPowerSource.IDataObject;
import com.meldevo.m11.components.StdPowerSource.InvalidDataIdentifierException;
import com.meldevo.m11.debug.DEBUG;

/**
 * 	A get-only object that returns UPS Identifier string
 */
public class PowerSourceIdentifier implements IDataObject
{
	/** The DataStore instance that we will use to retrieve the UPS string ID   */
	private DataStore theDataStore;
		
	/** @param theDataStore - the data store that we will use to retrieve the UPS identifier   */
	public PowerSourceIdentifier(DataStore theDataStore)
	{
		this.theDataStore = theDataStore;
	}
	
	/**
	 * Read the UPS Identifier
	 * return - the result object
	 */
	public Object getValue() throws CommunicationException
	{
		Object value = null;

		// Both a data store and an established link ("UC" reading "1") are required; otherwise the
		// read fails with code 1.
		if(theDataStore != null && isCommEstablished() == true)
		{
			try {				

				String upsIdentifier = theDataStore.readValue("63");
				// A missing identifier is thrown here but caught below, so callers see code 3
				// rather than 1.
				if(upsIdentifier == null) throw new CommunicationException(1);
							
				value = upsIdentifier;
				
			} catch(Exception err){
				// Every failure inside the try, including a null identifier, is logged and
				// reported as code 3.
				DEBUG.Log("StdPowerSource", err.toString());
				throw new CommunicationException(3);		// Received undefined response
			}
		} 
		else throw new CommunicationException(1);	

		return value;
	}
	
	/**   The identifier cannot be changed.  */
	public void setValue(Object value, SetResult result) throws InvalidValueException, CommunicationException
	{
		result.setSuccessful(false);
		throw new InvalidValueException(3);
	}
	
	/**
	 * Determine if we can read the UPS Identifier
	 */
	public IAvailability getAvailability() 
	{
		Object value = null;
		Boolean valueAvail = false;

		Availability availability;

		// Availability mirrors getValue: true only when the link is up and "63" returns a non-null
		// string.
		if(theDataStore != null && isCommEstablished() == true)
		{
			try {				

				String upsIdentifier = theDataStore.readValue("63");
				if(upsIdentifier != null) valueAvail = true;
				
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
	public IFormatter getFormatter(){ return new StringFormatter(); }

	/** Check if communications have been established with the UPS
	 * @return isCommEstablished - true if comms established, false otherwise */
	protected boolean isCommEstablished()
	{
		boolean isCommEstablished = false;
		
		try
		{
			String commStatus = (String)theDataStore.readValue("UC");
	    		
	    		if(commStatus != null && commStatus.equalsIgnoreCase("1")) isCommEstablished = true;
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
