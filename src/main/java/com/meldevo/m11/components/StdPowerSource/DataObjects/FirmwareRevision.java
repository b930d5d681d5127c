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

/**
 * A class that implements FirmwareRevision functionality common to 
 * all SUVTs.
 */
public class FirmwareRevision implements IDataObject
{
		/**
		 * Set once by the constructor. A null store makes getValue throw code 1.
		 */
		private DataStore theDataStore;
	/**
	 * Constructor for FirmwareRevision.
	 * @param theDataStoreIn the data store object that will be used to 
	 * request the data
	 */
	public FirmwareRevision(DataStore theDataStoreIn) 
	{
		theDataStore = theDataStoreIn;
	}

	// IDataObject implementation
	/* (non-Javadoc)
	 * @see com.meldevo.m11.arch.IDataObject#getValue()
	 */
	public Object getValue() throws CommunicationException 
	{
		// object that will hold the value to be returned
		Object FirmwareRevision = null;
	
		// Make sure the data store and connection objects have been instantiated.
		if ( (theDataStore != null) && (isCommEstablished() == true) )
		{
			// The reading from register 62 is returned as the store gave it, with no cast or
			// parsing. getFormatter pairs it with a StringFormatter.
			try
			{
				// Read FirmwareRevision data from the data store
				FirmwareRevision = theDataStore.readValue("62");
				
				// make sure the data is valid
				if (FirmwareRevision == null)
				{
					// The handler below catches this, so a null reading reaches the caller as code
					// 3.
					throw new CommunicationException(1);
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
			// A null store, or a UC reading other than "1", throws code 1 instead of returning
			// null.
			throw new CommunicationException(1);
		}
	
		// return the value of the data object
		return(FirmwareRevision);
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
			try
				{
					// The reading is cast to String here. A value of any other type fails the
					// cast, and the catch reports the register as unavailable.
					fanStatusString =
									theDataStore.readValue("62");
					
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
		return(new StringFormatter());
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
		// Up only when UC reads "1". A null or any other text gives false, and so do the two
		// caught exceptions.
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
