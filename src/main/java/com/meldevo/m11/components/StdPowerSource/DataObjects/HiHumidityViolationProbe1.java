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

/**
 * A class that implements Hi Humidity Violation Probe1 functionality for
 * the serial UPS's.
 * The value is true when a violation is reported, otherwise false.
 */
public class HiHumidityViolationProbe1 implements IDataObject
{
		private DataStore theDataStore;
	/**
	 * Constructor for HiHumidityViolationProbe1.
	 * @param theDataStoreIn the data store object that will be used to 
	 * request the data
	 */
	public HiHumidityViolationProbe1(DataStore theDataStoreIn) 
	{
		theDataStore = theDataStoreIn;
	}

	// IDataObject implementation
	/* (non-Javadoc)
	 * @see com.meldevo.m11.arch.IDataObject#getValue()
	 */
	public Object getValue() throws CommunicationException 
	{
		String HiHumidityViolation;
		// object that will hold the value to be returned
		Boolean HiHumidityViolationProbe1 = new Boolean(false);
	
		// Make sure the data store and connection objects have been instantiated.
		if ( (theDataStore != null) && (isCommEstablished() == true) )
		{
			try
			{
				// Read the violation flag from register E2
				HiHumidityViolation =
								theDataStore.readValue("E2");
				// make sure the data is valid
				if (HiHumidityViolation == null)
				{
					// The handler below catches this, so a null reading reaches the caller as code
					// 3.
					throw new CommunicationException(1);
				}
				// The flag is parsed as a decimal number. "01" counts as 1 and "0" or "2" give
				// false. Text such as "1.0", " 1" or hex digits throws NumberFormatException and
				// surfaces as code 3.
				if ((Integer.valueOf(HiHumidityViolation)).intValue() == 1)
				{
					HiHumidityViolationProbe1 = new Boolean(true);
				}
			}
			catch (Exception e) 
			{
				DEBUG.Log("StdPowerSource", e.toString());
				throw new CommunicationException(3);
			}
		}
		else // end of big if()
		{
			// A null store, or a network link that is not up, throws code 1.
			throw new CommunicationException(1);
		}
	
		// return the value of the data object
		return(HiHumidityViolationProbe1);
	}

	/* (non-Javadoc)
	 * @see com.meldevo.m11.arch.datasource.IDataObject#setValue(java.lang.Object, com.meldevo.m11.arch.datasource.SetResult)
	 */
	public void setValue(Object newValue, SetResult resultstatus) throws InvalidValueException
	{
		// resultstatus must not be null. It is marked unsuccessful before the throw so that it
		// agrees with the exception.
		resultstatus.setSuccessful(false);
		throw new InvalidValueException(3);
	}

	/* (non-Javadoc)
	 * @see com.meldevo.m11.arch.IDataObject#getAvailability()
	 */
	public IAvailability getAvailability()
	{
		Availability theAvailability = null;
		String HiHumidityViolationProbe1String = null;
		// Make sure the data store and connection objects have been instantiated.
		if ( (theDataStore != null) && (isCommEstablished() == true) )
		{
			try
				{
					// Only the presence of E2 is checked here. Its text is not parsed, so a
					// reading that getValue rejects can still count as available.
					HiHumidityViolationProbe1String =
									theDataStore.readValue("E2");
					
					if (HiHumidityViolationProbe1String != null) 
					{
						theAvailability = new Availability(true);
					}
					else
					{
						theAvailability = new Availability(false);
					}
				}
				catch (Exception e) 
				{
					theAvailability = new Availability(false);
				}
		}
		else
		{
			theAvailability = new Availability(false);
		}

		return(theAvailability);
	}

	/* (non-Javadoc)
	 * @see com.meldevo.m11.arch.IDataObject#getAllowedValues()
	 */
	public IAllowedValues getAllowedValues()
	{
		return(null);
	}

	/* (non-Javadoc)
	 * @see com.meldevo.m11.arch.IDataObject#getFormatter()
	 */
	public IFormatter getFormatter() {
		return(new IntegerFormatter());
	}

	// End of IDataObject Implementation

	

	// protected members
	/**
	 * This utility function determines is the data store object has established 
	 * communication with the AOS via the management network port (SNMP).
	 * 
	 * @return true if communication has been successfully established, 
	 * otherwise false
	 */
	protected boolean isCommEstablished()
	{
		// Both conditions are needed: isNetworkCommEstablished() must be true, and MC must parse
		// to 1. MC is not read at all when the network flag is false.
		boolean isEstablished = false;
		// Read the communication status from the data store
		try {
			// If network comm are enabled, and the mgmg comm status is 1, then we have 
			// network communication established.	
			if (theDataStore.isNetworkCommEstablished() == true)
			{
				String pollTimeString =
					theDataStore.readValue("MC");
			
				// MC is parsed as decimal, so "01" counts as established. Non-numeric text throws
				// NumberFormatException, which is not caught here. It then leaves getValue and
				// getAvailability as well, because both call this method outside their try blocks.
				if ( (pollTimeString != null) &&
						((Integer.valueOf(pollTimeString)).intValue() == 1) )
				{
					isEstablished = true;
				}
			}
		} catch (CommunicationException ce) {
			isEstablished = false;
		} catch (InvalidDataIdentifierException idie) {
			isEstablished = false;
		}
		return(isEstablished);
	}

}
