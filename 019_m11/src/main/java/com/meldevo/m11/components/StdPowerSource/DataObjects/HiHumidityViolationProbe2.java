/*
 * Reports a Boolean flag from the decimal value stored under identifier "E6", which is true only
 * when it parses to 1. Both getValue and getAvailability first pass the gate in isCommEstablished:
 * DataStore.isNetworkCommEstablished must hold and the raw "MC" value must equal
 * EnvironmentCommunicationStates.kCommEstablished. getAvailability then only checks that "E6"
 * returns a value.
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
import com.meldevo.m11.components.StdPowerSource.Formatters.IntegerFormatter;
import com.meldevo.m11.components.StdPowerSource.IDataObject;
import com.meldevo.m11.components.StdPowerSource.InvalidDataIdentifierException;
import com.meldevo.m11.debug.DEBUG;

public class HiHumidityViolationProbe2 implements IDataObject
{
	private DataStore theDataStore;
	
	public HiHumidityViolationProbe2(DataStore dataStore)
	{
		theDataStore = dataStore;	
	}
	public Object getValue() throws CommunicationException
	{
		String statusValue = null;		
		Boolean hiHumidityViolationProbe2 = null;
		int result	= 0;
	
		// The default is false, so a parsed value other than 1, such as 0 or 2, is reported as
		// false.
		hiHumidityViolationProbe2 = new Boolean(false);
		
		if(theDataStore != null && isCommEstablished())
		{
			try 
			{
				statusValue = theDataStore.readValue("E6");
				if (statusValue == null)
				{	
					throw new CommunicationException(1);
				}
				else
				{
					// A non-numeric value raises NumberFormatException, and the catch below
					// rethrows it as code 3; the code-1 exception for a null value is rethrown the
					// same way.
					result = Integer.valueOf(statusValue).intValue();
					if(result == 1)
						hiHumidityViolationProbe2 = new Boolean(true);
				}
				
			}
			catch (Exception  e)
			{	
				DEBUG.Log("StdPowerSource", e.toString());
				throw new CommunicationException(3);
			}
		}else
		{		
		 	throw new CommunicationException(1);
		}
			
		return  hiHumidityViolationProbe2;
	}
	public void setValue(Object newValue, SetResult theSetStatus) throws InvalidValueException
	{
		// The set status is marked unsuccessful before the throw, so writes always fail.
		theSetStatus.setSuccessful(false);
		throw new InvalidValueException(3);
	}
	public IAvailability getAvailability()
	{
		IAvailability theAvailability = null;			
		String statusValue = null;			

		if(theDataStore != null && isCommEstablished())
		{
			try
			{			
				statusValue = theDataStore.readValue("E6");
				if(statusValue != null)
				{
					theAvailability = new Availability(true);
				}
				else
				{
					theAvailability = new Availability(false);
				}
			}
			catch (Exception  e)
			{
				theAvailability = new Availability(false);
			}
		}else
		{		
			theAvailability = new Availability(false);
		}
		return theAvailability;	
	}
	public IAllowedValues getAllowedValues()
	{
		return null;
	}
	public IFormatter getFormatter()
	{
		IFormatter theFormatter = new IntegerFormatter();
		return theFormatter;
	}
	
	protected boolean isCommEstablished()
	{
		boolean returnVal = false;
		String statusValue = null;			
		try 
		{
			// When the network link is down, "MC" is not read and false is returned.
			if (theDataStore.isNetworkCommEstablished())
			{	
				statusValue = theDataStore.readValue("MC");
				if (statusValue != null)
				{	
					// For example, "1" gives true and "0" gives false. A non-numeric value throws
					// NumberFormatException, which is not caught here and leaves the calling
					// getValue or getAvailability.
					int temp = Integer.valueOf(statusValue).intValue();
					if(temp == EnvironmentCommunicationStates.kCommEstablished)
					{
						returnVal = true;
					}
				}
			}
		}
		catch (CommunicationException ce)
		{
			returnVal = false;
		}
		catch (InvalidDataIdentifierException ide)
		{
			returnVal = false;
		}
		return returnVal;
	}

}
