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
 * A class that implements FanStatus functionality common to 
 * all SUVTs.
 * <PRE>
 *  Valid Values:
 *		1: Fail
 *		2: Success
 * </PRE>
 */
public class FanStatus implements IDataObject
{
		/**
		 * Set once by the constructor and never replaced; every reading below goes through this
		 * store.
		 */
		private DataStore theDataStore;
	/**
	 * Constructor for FanStatus.
	 * @param theDataStoreIn the data store object that will be used to 
	 * request the data
	 */
	public FanStatus(DataStore theDataStoreIn) 
	{
		theDataStore = theDataStoreIn;
	}

	// IDataObject implementation
	/* (non-Javadoc)
	 * @see com.meldevo.m11.arch.IDataObject#getValue()
	 */
	public Object getValue() throws CommunicationException 
	{
		// Returns null rather than throwing when the store is null or the link is down. The null
		// check must stay ahead of isCommEstablished, which dereferences the store.
		String fanStatusString;
		// object that will hold the value to be returned
		Integer fanFaultBitSet = null;
	
		// Make sure the data store and connection objects have been instantiated.
		if ( (theDataStore != null) && (isCommEstablished() == true) )
		{
			try
			{
				// Read the fan status from register 05 first
				fanStatusString = theDataStore.readValue("05");
				if (fanStatusString != null) 
				{
					// Register 05 is hexadecimal text, so "4000" parses to 16384. A non-hex string
					// throws NumberFormatException, which the catch below turns into
					// CommunicationException(3).
					int fanStatusInt = Integer.parseInt(fanStatusString, 16);
					// The value is 2 when bit 14 is set and 1 when it is clear.
					if (BitField.isBitSet(fanStatusInt, 14L) == true)
					{
						fanFaultBitSet = new Integer(2);
					}
					else
					{
						fanFaultBitSet = new Integer(1);
					}
				}
			}
			catch (Exception e) 
			{
				DEBUG.Log("StdPowerSource", e.toString());
				// Every exception in this block, a failed cast included, reaches the caller as
				// code 3.
				throw new CommunicationException(3);
			}

			// Register 05 not available, fall back to register 27
			if (fanStatusString == null)
			{
				// Register 27 is read only when register 05 gave null. A value taken from 05 is
				// never checked against 27.
				try
					{
						fanStatusString =
									theDataStore.readValue("27");
					
						if (fanStatusString != null) 
						{
							int fanStatusInt = Integer.parseInt(fanStatusString, 16);
							// Here bit 1 of register 27 decides the same 2 or 1 result.
							if (BitField.isBitSet(fanStatusInt, 1L) == true)
							{
								fanFaultBitSet = new Integer(2);
							}
							else
							{
								fanFaultBitSet = new Integer(1);
							}
						}
						else
						{
							// The handler just below catches this, so when neither register has
							// data the caller sees code 3, not 1.
							throw new CommunicationException(1);
						}
					}
					catch (Exception e) 
					{
						DEBUG.Log("StdPowerSource", e.toString());
						throw new CommunicationException(3);
					}
			}
		}
	
		// return the value of the data object
		return(fanFaultBitSet);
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
		String fanStatusString = null;
		// Make sure the data store and connection objects have been instantiated.
		if ( (theDataStore != null) && (isCommEstablished() == true) )
		{
			// Availability looks at register 27 only. It can report false while getValue still
			// answers from register 05.
			try
				{
					fanStatusString =
									theDataStore.readValue("27");
					
					if (fanStatusString != null) 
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
		// The link counts as up only when UC reads "1". A null, any other text, or either caught
		// exception gives false. Other runtime exceptions, such as a failed cast, propagate.
		boolean isEstablished = false;
		// Read the communication status from the data store
		try {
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

}
