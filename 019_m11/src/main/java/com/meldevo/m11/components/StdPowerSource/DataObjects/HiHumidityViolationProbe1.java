/*
 * Reports a Boolean flag from the decimal value under identifier "E2", which is true only when it
 * parses to 1. Its isCommEstablished differs from the "UC"-based objects: it needs
 * DataStore.isNetworkCommEstablished and then a raw "MC" value equal to
 * EnvironmentCommunicationStates.kCommEstablished. getAvailability applies the same gate and
 * checks only that "E2" returns a value.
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

public class HiHumidityViolationProbe1 implements IDataObject
{
	private DataStore theDataStore;

	public HiHumidityViolationProbe1(DataStore dataStore)
	{
		theDataStore = dataStore;	
	}
	public Object getValue() throws CommunicationException
	{
		String statusValue = null;		
		Boolean hiHumidityViolationProbe1 = null;
		int result	= 0;
		
		// The flag starts as false, so any successfully parsed value other than 1, such as 0 or 2,
		// returns false.
		hiHumidityViolationProbe1 = new Boolean(false);
		
		if(theDataStore != null && isCommEstablished())
		{
			try 
			{
				statusValue = theDataStore.readValue("E2");
				if (statusValue == null)
				{	
					throw new CommunicationException(1);
				}
				else
				{
					// A non-numeric value throws NumberFormatException here, and the catch below
					// turns it into code 3, just as it does the code-1 exception for a null value.
					result = Integer.valueOf(statusValue).intValue();
					if(result == 1)
						hiHumidityViolationProbe1 = new Boolean(true);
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
			
		return  hiHumidityViolationProbe1;
	}
	public void setValue(Object newValue, SetResult theSetStatus) throws InvalidValueException
	{
		// The set status is marked unsuccessful and then the exception is thrown, so the flag
		// cannot be written.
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
				statusValue = theDataStore.readValue("E2");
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
			// Without network communication, "MC" is never read and the result stays false.
			if (theDataStore.isNetworkCommEstablished())
			{	
				statusValue = theDataStore.readValue("MC");
				if (statusValue != null)
				{	
					// For example, "1" gives true, while "0" or "2" gives false. A non-numeric
					// "MC" value throws NumberFormatException, which neither catch handles, so it
					// propagates out of getValue or getAvailability.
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
