/*
 * Reports the environment communication state as an Integer. Unlike the "UC"-based objects, it
 * gates its reads on DataStore.isNetworkCommEstablished. It then reads "MV" to get a one-digit
 * major and minor version: below 1.6 it returns kCommEstablished without reading further, and
 * otherwise it reads "MC" and maps its value. getAvailability tests only that "MC" returns a
 * value, even for versions where getValue skips it.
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
import com.meldevo.m11.debug.DEBUG;

public class EnvironmentCommunicationStatus implements IDataObject
{

	private DataStore theDataStore;	
	/**
	 * These are character indexes into the "MV" string: one digit is taken at index 1 for the
	 * major version and one at index 3 for the minor version.
	 */
	private static final int kMajorVersionOffset = 1;
	private static final int kMinorVersionOffset = 3;
	
	public EnvironmentCommunicationStatus(DataStore dataStore)
	{
		theDataStore = dataStore;	
	}
	public Object getValue() throws CommunicationException
	{
		String statusValue = null;
		String majorVersionVal = null;
		String minorVersionVal = null;

		
		Integer environmentStatus = null;
		int majorVersion;
		int minorVersion;	
		
		if(theDataStore != null && isNetworkCommEstablished())
		{
			try 
			{
				/* first we need to check the version of NMC to understand if MC statement supported*/
				statusValue = theDataStore.readValue("MV");
				majorVersionVal = statusValue.substring(kMajorVersionOffset, (kMajorVersionOffset+1));
				majorVersion = Integer.parseInt(majorVersionVal);
				minorVersionVal = statusValue.substring(kMinorVersionOffset, (kMinorVersionOffset+1));
				minorVersion = Integer.parseInt(minorVersionVal);
				// For example, major 1 and minor 5 gives 1 <= 1 and 5 < 6, so the short path is
				// taken; major 1 with minor 6, or major 2, reads "MC". A null "MV" value fails at
				// substring and ends as code 3.
				if(majorVersion <= 1 && (majorVersion != 1 || minorVersion < 6))
				{
					/*for NMC versions below 1.6 MC is not read; communication is reported as established*/
					environmentStatus = new Integer(EnvironmentCommunicationStates.kCommEstablished);
				}
				else
				{
					statusValue = theDataStore.readValue("MC");
					if (statusValue == null)
					{
						throw new CommunicationException(1);
					}
					Integer temp = Integer.valueOf(statusValue);
					// Raw "MC" values 0, 1 and 2 become kCommEstablished (1), kCommLost (2) and
					// the literal 3. Any other number leaves environmentStatus null, and null is
					// returned.
					if(temp.intValue() == 0)
					{
						environmentStatus = new Integer(EnvironmentCommunicationStates.kCommEstablished);
					}
					else if(temp.intValue() == 1)
					{
						environmentStatus = new Integer(EnvironmentCommunicationStates.kCommLost);
					}
					else if(temp.intValue() == 2)
					{
						environmentStatus = new Integer(3);
					}
				}
			}
			catch (Exception  e)
			{	
				// Every failure above, including the code-1 exception for a null "MC" value,
				// leaves the method as code 3.
				DEBUG.Log("StdPowerSource", e.toString());
				throw new CommunicationException(3);
			}
		}else
		{		
		 	throw new CommunicationException(1);
		}

	return environmentStatus;	
	}
	public void setValue(Object newValue, SetResult theSetStatus) throws InvalidValueException
	{			
		theSetStatus.setSuccessful(false);
		throw new InvalidValueException(3);
	}
	public IFormatter getFormatter()
	{
		IFormatter theFormatter = new IntegerFormatter();
		return theFormatter;
	}
	public IAllowedValues getAllowedValues()
	{
		return null;
		
	}
	public  IAvailability getAvailability()
	{
		IAvailability theAvailability = null;			
		String statusValue = null;
			
		if(theDataStore != null && isNetworkCommEstablished())
		{
			try
			{			
				statusValue = theDataStore.readValue("MC");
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

	protected boolean isNetworkCommEstablished()
	{
		boolean returnVal = false;
		// A null store gives false rather than an exception.
		if ( theDataStore != null)
		{	
			returnVal = theDataStore.isNetworkCommEstablished();
		}
		return returnVal;
	}

}
