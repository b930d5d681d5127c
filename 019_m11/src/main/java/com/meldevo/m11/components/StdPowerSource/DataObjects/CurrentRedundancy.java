/*
 * Reads a read-only Integer from the single character at index 6 of the "04" status string in the
 * DataStore. isCommEstablished checks "UC" first, and only then is "04" read. getAvailability only
 * tests that "04" returns a value, and setValue always refuses a write.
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

public class CurrentRedundancy implements IDataObject
{
	private DataStore theDataStore;
	/**
	 * The start is inclusive and the end exclusive, so exactly one character is taken, at index 6;
	 * for example, '2' there yields 2, while a non-digit fails to parse.
	 */
	private static final int kFaultToleranceFieldStart = 6;
	private static final int kFaultToleranceFieldEnd = 7;

	public CurrentRedundancy(DataStore dataStore)
	{
		theDataStore = dataStore;	
	}

	public Object getValue() throws CommunicationException
	{
		String statusValue = null;
		Integer currentRedundancy = null;
				
		if(theDataStore != null && isCommEstablished())
		{
			try
			{
				statusValue = theDataStore.readValue("04");
				if( statusValue == null)
				{
					throw new CommunicationException(1);
				}
				try
				{
					currentRedundancy = Integer.valueOf(statusValue.substring(kFaultToleranceFieldStart, kFaultToleranceFieldEnd));
				}
				catch (NumberFormatException nfe)
				{
					DEBUG.Log("StdPowerSource", nfe.toString());
				 	throw new CommunicationException(1);
				}
			}
			catch (Exception  e)
			{	
				// The null check and the NumberFormatException path throw code 1, but this outer
				// catch takes every Exception, so the caller sees code 3. A string shorter than 7
				// characters also ends here.
				DEBUG.Log("StdPowerSource", e.toString());
				throw new CommunicationException(3);
			}
		}else
		{		
		 	throw new CommunicationException(1);
		}
		
		return currentRedundancy;
	}
	public void setValue(Object newValue, SetResult theSetStatus) throws InvalidValueException, CommunicationException
	{
		// The set status is marked unsuccessful before the throw, which keeps the value read-only;
		// a null theSetStatus raises NullPointerException first.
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
				statusValue = theDataStore.readValue("04");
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
			// The result is true only for a "UC" value equal to "1", ignoring case; a null value
			// or either caught exception gives false.
			statusValue = theDataStore.readValue("UC");			
			if (statusValue != null)
			{	
				if(statusValue.equalsIgnoreCase("1"))
				{
					returnVal = true;
				}
				else
				{
					returnVal = false;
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
