/*
 * Derives a fan result, Integer 2 or 1, from one bit of a hexadecimal status word. Once
 * isCommEstablished confirms communication through "UC", getValue tries identifier "05" and tests
 * position 14. Only when "05" returns null does it read "27" and test position 1. getAvailability
 * checks "27" alone.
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

public class FanStatus implements IDataObject
{
	private DataStore theDataStore;

	public FanStatus(DataStore dataStore)
	{
		theDataStore = dataStore;	
	}

	public Object getValue() throws CommunicationException
	{
		
		String statusValue = null;
		int result = 0;
		
		Integer returnVal = null;
				
		// When the store is null or communication is not established, nothing is thrown and the
		// method returns null, unlike the other objects in this package that throw code 1.
		if(theDataStore != null && isCommEstablished())
		{
			try
			{  /* check if EPDU05 is supported*/
				statusValue = theDataStore.readValue("05");
				if (statusValue != null)
				{
					/*get fan error values from EPDU05*/
					result = Integer.parseInt(statusValue, 16);
					if (BitField.isBitSet(result, 14))								// fan error bit is for case we are using EPDU05
					{
						returnVal = new Integer(2);
					}
					else
					{
						returnVal = new Integer(1);
					}
				}
			}catch (Exception  e)
			{	
				DEBUG.Log("StdPowerSource", e.toString());
				throw new CommunicationException(3);
			}
			/*EPDU05 not available, fall back to EPDU27*/	
			if (statusValue == null)
			{
				try 
				{
					// A null "27" value throws code 1 inside this try, and the catch below
					// rethrows it as code 3.
					statusValue = theDataStore.readValue("27");
					if( statusValue == null)
					{
						throw new CommunicationException(1);
					}
					else
					{
						result = Integer.parseInt(statusValue, 16);
						if (BitField.isBitSet(result, 1))													//get fan error values from EPDU27
							returnVal = new Integer(2);
						else
							returnVal = new Integer(1);
					}
				}				
				catch (Exception  e)
				{	
					DEBUG.Log("StdPowerSource", e.toString());
					throw new CommunicationException(3);
				}
			}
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
		String statusValue = null;			

		if(theDataStore != null && isCommEstablished())
		{
			try
			{			
				// Only "27" is probed, so this can report unavailable even when getValue would
				// succeed from "05".
				statusValue = theDataStore.readValue("27");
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
		// No formatter is supplied, whereas the other objects here return one.
		return null;
	}
	protected boolean isCommEstablished()
	{
		boolean returnVal = false;
		String statusValue = null;			
		try 
		{
				// The result is true only for a "UC" value of "1", ignoring case; null, other text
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
