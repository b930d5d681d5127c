/*
 * Returns the value the DataStore holds for identifier "6D" as an unparsed string, once
 * isCommEstablished has confirmed through "UC" that communication is up, and pairs it with a
 * DateFormatter. getAvailability repeats the same two reads and reports only whether "6D" returned
 * a value. setValue refuses writes.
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
import com.meldevo.m11.components.StdPowerSource.Formatters.DateFormatter;
import com.meldevo.m11.components.StdPowerSource.IDataObject;
import com.meldevo.m11.components.StdPowerSource.InvalidDataIdentifierException;
import com.meldevo.m11.debug.DEBUG;

public class DateOfManufacture implements IDataObject
{	
	private DataStore theDataStore;
		
	public DateOfManufacture(DataStore dataStore)
	{
		theDataStore = dataStore;	
	}

	public Object getValue() throws CommunicationException
	{
		String theDateOfManufacture;
		Object returnVal = null;
				
		// The && short-circuits, so isCommEstablished, which dereferences theDataStore without a
		// check, runs only for a non-null store; otherwise code 1 is thrown.
		if(theDataStore != null && isCommEstablished())
		{
			try
			{
				theDateOfManufacture = theDataStore.readValue("6D");
				if( theDateOfManufacture == null)
				{
					throw new CommunicationException(1);
				}
				else
					returnVal = theDateOfManufacture;
			}
			catch (Exception  e)
			{	
				// Because this catch takes any Exception, the code-1 exception for a null "6D"
				// value is rethrown here as code 3.
				DEBUG.Log("StdPowerSource", e.toString());
				throw new CommunicationException(3);
			}
		}else
		{		
		 	throw new CommunicationException(1);
		}
		
		return returnVal;
	}

	public void setValue(Object newValue, SetResult theSetStatus) throws InvalidValueException, CommunicationException
	{
		theSetStatus.setSuccessful(false);
		throw new InvalidValueException(3);	
	}

	public IAvailability getAvailability()
	{
		IAvailability theAvailability = null;			
		String theDateOfManufacture = null;			

		if(theDataStore != null && isCommEstablished())
		{
			try
			{
				theDateOfManufacture = theDataStore.readValue("6D");
				if( theDateOfManufacture != null)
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
				// Any failure while reading, including an InvalidDataIdentifierException, yields
				// an unavailable result rather than an exception.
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
		return new DateFormatter();
	}
	protected boolean isCommEstablished()
	{
		boolean returnVal = false;
		String statusValue = null;			
		try 
		{
				// Only a "UC" value equal to "1", ignoring case, counts as established; null or
				// other text leaves the result false, and both caught exceptions also give false.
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
