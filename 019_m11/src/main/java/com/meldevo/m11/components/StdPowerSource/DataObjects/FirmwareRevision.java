/*
 * Returns the raw string held under identifier "56" in the DataStore, paired with a
 * StringFormatter, once isCommEstablished has found "UC" equal to "1". getAvailability does the
 * same two reads and reports whether "56" returned a value. setValue refuses writes.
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
import com.meldevo.m11.components.StdPowerSource.Formatters.StringFormatter;
import com.meldevo.m11.components.StdPowerSource.IDataObject;
import com.meldevo.m11.components.StdPowerSource.InvalidDataIdentifierException;
import com.meldevo.m11.debug.DEBUG;

public class FirmwareRevision implements IDataObject
{

	private DataStore theDataStore;

	public FirmwareRevision(DataStore dataStore)
	{
		theDataStore = dataStore;	
	}	
	public Object getValue() throws CommunicationException
	{
		
		String fwrevision;
		Object returnVal = null;
				
		// The null check short-circuits before isCommEstablished, which uses theDataStore without
		// checking it. If the gate fails, code 1 is thrown.
		if(theDataStore != null && isCommEstablished())
		{
			try
			{ 
				fwrevision = theDataStore.readValue("56");
				if( fwrevision == null)
				{
					throw new CommunicationException(1);
				}
				else
					returnVal = fwrevision;
			}
			catch (Exception  e)
			{	
				// The code-1 exception for a null "56" value is caught here too, so callers see
				// code 3 both for it and for read errors.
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
		// The set status is marked unsuccessful before the exception, which keeps the revision
		// read-only; a null theSetStatus raises NullPointerException first.
		theSetStatus.setSuccessful(false);
		throw new InvalidValueException(3);
	}
	public IAvailability getAvailability()
	{
		IAvailability theAvailability = null;			
		String fw = null;			

		if(theDataStore != null && isCommEstablished())
		{
			try
			{
				fw = theDataStore.readValue("56");
				if( fw != null)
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
				// Any exception from the read yields an unavailable result instead of propagating.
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
		IFormatter theFormatter = new StringFormatter();
		return theFormatter;
	}
	protected boolean isCommEstablished()
	{
		boolean returnVal = false;
		String statusValue = null;
	
		try 
		{
				// Communication is established only when the "UC" value equals "1", ignoring case;
				// null, other text or either caught exception returns false.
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
