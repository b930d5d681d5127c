/*
 * Exposes a UPS shutdown delay through a DataStore. Reads and availability checks first pass
 * isCommEstablished, then read key "SM" as a decimal number. Writes convert the value to hex and
 * send it under a separate control key.
 */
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

public class PowerSourceShutdownDelay implements IDataObject
{
	private DataStore theDataStore;

	public PowerSourceShutdownDelay(DataStore theDataStore)
	{
		this.theDataStore = theDataStore;
	}

	public Object getValue() throws CommunicationException
	{
		Object value = null;
		
		if(theDataStore != null && isCommEstablished() == true)
		{
			try {
				// Any failure in this try is caught below and rethrown as
				// CommunicationException(3), including the null check's own code 1 and a
				// NumberFormatException; for example "120" yields Integer 120, while "2a" ends as
				// code 3.
				String ShutdownDelay = (String)theDataStore.readValue("SM");
				if(ShutdownDelay == null) throw new CommunicationException(1);
				int delay = Integer.parseInt(ShutdownDelay, 10);
				value = new Integer(delay);
			} catch(Exception err){
				DEBUG.Log("StdPowerSource", "[PowerSourceShutdownDelay.getValue] " + err.toString());
				throw new CommunicationException(3);		// Received undefined response
			}
		} 
		else throw new CommunicationException(1);	
	
		return value;
	}
	
	/**  Set the value of the shutdown timer   */
	public void setValue(Object value, SetResult result) throws InvalidValueException, CommunicationException
		{
			String expirationValue = null;

			// Convert the value to hex string
			expirationValue = Integer.toHexString(new Integer(value.toString()));
			
			if(theDataStore != null && isCommEstablished() == true) 
			{
				// The result is set to true before writeValue runs, so an exception from the write
				// reaches the caller with the result already true.
				result.setSuccessful(true);
				theDataStore.writeValue("macontrol1_maxctrl_shutdown_1=", expirationValue);
			}
			else
			{
				result.setSuccessful(false);
			}
		}
	
	public IAvailability getAvailability()
	{
		Object value = null;
		Boolean valueAvail = false;

		Availability availability;

		if(theDataStore != null && isCommEstablished() == true)
		{
			try {				

				// Availability needs only a non-null "SM" reading; the text is not parsed, so a
				// reading that getValue would reject still reports available.
				String shutdownDelay = theDataStore.readValue("SM");
				if(shutdownDelay != null) valueAvail = true;
				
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

/** Query if we have established communication with the UPS */
	protected boolean isCommEstablished()
	{
		boolean isCommEstablished = false;
		
		try
		{
			// Callers check theDataStore for null first, since only the two declared exception
			// types are caught here; the link counts as up only when "UC" reads "1".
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
