package com.meldevo.m11.components.StdPowerSource.DataObjects;

import com.meldevo.m11.components.stdpowersource.dataobjects.BitField;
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

/**
 * A class that implements InternalTempWarningIndicator functionality common to 
 * all SUVTs.
 * <PRE>
 *  Valid Values:
 *		1: Fail
 *		2: Success
 * </PRE>
 */
public class InternalTempWarningIndicator implements IDataObject
{
		private DataStore theDataStore;
	/**
	 * Constructor for InternalTempWarningIndicator.
	 * @param theDataStoreIn the data store object that will be used to 
	 * request the data
	 */
	public InternalTempWarningIndicator(DataStore theDataStoreIn) 
	{
		theDataStore = theDataStoreIn;
	}

	// IDataObject implementation
	/* (non-Javadoc)
	 * @see com.meldevo.m11.arch.IDataObject#getValue()
	 */
	public Object getValue() throws CommunicationException 
	{
		// raw status string read from the data store
		String internalTempWarningIndicatorString;
		// object that will hold the value to be returned
		Integer internalTempWarningIndicator = null;
	
		// Make sure the data store and connection objects have been instantiated.
		if ( (theDataStore != null) && (isCommEstablished() == true) )
		{
			try
			{
				// The model check runs inside the try, so a failure reading register 01 also
				// surfaces as code 3. It adds one extra store read to every call.
				if (isSUVTorGalaxy() == false) {
					// Read InternalTempWarningIndicator data from the data store
					internalTempWarningIndicatorString = theDataStore.
														readValue("38");
					// make sure the data is valid
					if (internalTempWarningIndicatorString == null)
					{
						// The handler below catches this, so a null reading reaches the caller as
						// code 3 rather than 1.
						throw new CommunicationException(1);
					}
			
					// Register 38 is hexadecimal text, so "80" parses to 128. The value is 2 when
					// bit 7 is set and 1 when it is clear.
					int internalTempWarningIndicatorInt = Integer.parseInt(
											internalTempWarningIndicatorString,16);
					// 1 = Fail  2 = Success
					if (BitField.isBitSet(internalTempWarningIndicatorInt, 7L) == true)
					{
						internalTempWarningIndicator = new Integer(2);
					}
					else
					{
						internalTempWarningIndicator = new Integer(1);
					}
				} else {
					// Read InternalTempWarningIndicator data from the data store
					internalTempWarningIndicatorString = theDataStore.
														readValue("18");
					// make sure the data is valid
					if (internalTempWarningIndicatorString == null)
					{
						// The handler below catches this, so a null reading reaches the caller as
						// code 3 rather than 1.
						throw new CommunicationException(1);
					}
			
					// For models that isSUVTorGalaxy accepts, register 18 and bit 5 are used
					// instead. The same 2 or 1 mapping applies.
					int internalTempWarningIndicatorInt = Integer.parseInt(
											internalTempWarningIndicatorString,16);
					// 1 = Fail  2 = Success
					if (BitField.isBitSet(internalTempWarningIndicatorInt, 5L) == true)
					{
						internalTempWarningIndicator = new Integer(2);
					}
					else
					{
						internalTempWarningIndicator = new Integer(1);
					}
				}
			}
			catch (Exception e) 
			{
				DEBUG.Log("StdPowerSource", e.toString());
				throw new CommunicationException(3);
			}
		}
		else
		{
			// A null store, or a UC reading other than "1", throws code 1.
			throw new CommunicationException(1);
		}
	
		// return the value of the data object
		return(internalTempWarningIndicator);
	}
	
	/* (non-Javadoc)
	 * @see com.meldevo.m11.arch.datasource.IDataObject#setValue(java.lang.Object, com.meldevo.m11.arch.datasource.SetResult)
	 */
	public void setValue(Object newValue, SetResult resultstatus) throws InvalidValueException, CommunicationException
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
		String internalTempWarningIndicatorString = null;
		// Make sure the data store and connection objects have been instantiated.
		if ( (theDataStore != null) && (isCommEstablished() == true) )
		{
			try
				{
					// Availability checks register 38 only, even for models whose value comes from
					// register 18.
					internalTempWarningIndicatorString =
									theDataStore.readValue("38");
					
					if (internalTempWarningIndicatorString != null) 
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
		return(null);
	}

	// End of IDataObject Implementation

	// protected members
	/**
	 * This utility function determines is the data store object has established 
	 * communication with the AOS.
	 * 
	 * @return true if communication has been successfully established, 
	 * otherwise false
	 */
	protected boolean isCommEstablished()
	{
		boolean isEstablished = false;
		// Read the communication status from the data store
		try {
			// Up only when UC reads "1". A null, any other text, or either caught exception gives
			// false.
			String pollTimeString =
				theDataStore.readValue("UC");
		
			if ( (pollTimeString != null) &&
					(pollTimeString.equalsIgnoreCase("1")==true) )
			{
				isEstablished = true;
			}
		} catch (CommunicationException ce) {
			isEstablished = false;
		} catch (InvalidDataIdentifierException idie) {
			isEstablished = false;
		}
		return(isEstablished);
	}
	
	/**
	 * Determines from the model string (register 01) whether the device
	 * is an SUVT or a Galaxy.
	 */
	private boolean isSUVTorGalaxy()
		throws CommunicationException, InvalidDataIdentifierException
	{
		// A null model string returns false, which sends getValue to register 38.
		boolean result = false;
		String upsStatus = null;

		upsStatus = theDataStore.readValue("01"); 
		
		if (upsStatus != null) {
			// The index must be greater than 0, so "ABC VT" matches but a string that starts with
			// "VT" does not.
			if (upsStatus.indexOf("VT") > 0) {
				result = true;
			} else if (
				upsStatus.regionMatches(true, 0, 
					"GALAXY", 0, "GALAXY".length())) 
			{
				// This is a case-insensitive prefix match at offset 0. "galaxy 3000" matches,
				// while "X Galaxy" does not.
				result = true;
			}
		}

		return result;
	}

}
