/*
 * Reads a read-only Float from characters 10 to 12 of the status string that the DataStore returns
 * for identifier "04". getValue and getAvailability both call isCommEstablished first, which reads
 * "UC" from the same store, and only then read "04". getValue parses the field, while
 * getAvailability only checks that a value came back.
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

public class CurrentLoadCapability implements IDataObject
{
	private DataStore theDataStore;
	/**
	 * The substring end is exclusive, so indexes 10, 11 and 12 are taken and the string needs at
	 * least 13 characters; for example, "085" at those positions gives 85.0.
	 */
	private static final int kLoadCapabilityFieldStart = 10;
	private static final int kLoadCapabilityFieldEnd = 13;
	
	public CurrentLoadCapability(DataStore dataStore)
	{
		theDataStore = dataStore;	
	}

	public Object getValue() throws CommunicationException
	{
		String statusValue = null;
		Float currentLoadCapability = null;
				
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
					currentLoadCapability = Float.valueOf(statusValue.substring(kLoadCapabilityFieldStart, kLoadCapabilityFieldEnd));
				}
				catch (NumberFormatException nfe)
				{
					DEBUG.Log("StdPowerSource", nfe.toString());
				 	throw new CommunicationException(1);
				}
			}
			catch (Exception  e)
			{	
				// Every exception from the try lands here, including the code-1 exceptions thrown
				// above, so the caller of getValue sees code 3 for a missing value, a bad field or
				// a failed read alike.
				DEBUG.Log("StdPowerSource", e.toString());
				throw new CommunicationException(3);
			}
		}else
		{		
		 	throw new CommunicationException(1);
		}
		
		return currentLoadCapability;
	}
	public void setValue(Object newValue, SetResult theSetStatus) throws InvalidValueException, CommunicationException
	{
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
				// Only the presence of a value is checked, not the field itself, so getValue can
				// still throw when this reports available.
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
				// The result is true only when the "UC" value equals "1", ignoring case; null,
				// other text or either caught exception gives false. Callers test theDataStore for
				// null before calling this.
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
