package com.meldevo.m11.components.StdPowerSource.DataObjects;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.IAllowedValues;
import com.meldevo.m11.arch.datasource.IAvailability;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.StdPowerSource.DataStore;
import com.meldevo.m11.components.StdPowerSource.Formatters.FloatFormatter;
import com.meldevo.m11.components.StdPowerSource.IDataObject;
import com.meldevo.m11.components.StdPowerSource.InvalidDataIdentifierException;
import com.meldevo.m11.debug.DEBUG;

/**
 * A class that implements InputLineVoltage functionality common to 
 * all SUVTs.
 */
public class InputLineVoltage implements IDataObject
{
		private DataStore theDataStore;
        /**
         * The digit count that getFormatter hands to FloatFormatter.
         */
        private final static int kNumberOfDecimalDigits = 2;
	/**
	 * Constructor for InputLineVoltage.
	 * @param theDataStoreIn the data store object that will be used to 
	 * request the data
	 */
	public InputLineVoltage(DataStore theDataStoreIn) 
	{
		theDataStore = theDataStoreIn;
	}

	// IDataObject implementation
	/* (non-Javadoc)
	 * @see com.meldevo.m11.arch.IDataObject#getValue()
	 */
	public Object getValue() throws CommunicationException 
	{
		String voltageString;
		// object that will hold the value to be returned
		Object inputLineVoltage = null;
	
		// Make sure the data store and connection objects have been instantiated.
		if ( (theDataStore != null) && (isCommEstablished() == true) )
		{
			// The null-store check must stay ahead of isCommEstablished, which dereferences the
			// store. Without a link the method throws code 1.
			try
			{
				// Read the input line voltage from register 4C
				voltageString = theDataStore.readValue("4C");

				// make sure the data is valid
				if (voltageString == null)
				{
					// The outer handler catches this, so a null reading reaches the caller as code
					// 3.
					throw new CommunicationException(1);
				}
				// Need to make sure the data string returned by the AOS is numeric.
				try 
				{
					// Float.valueOf trims surrounding whitespace and also accepts text such as
					// "NaN" or "Infinity". For example, "120.5" and " 120.5 " both give 120.5f.
					inputLineVoltage = Float.valueOf(voltageString);
				} 
				catch (NumberFormatException numberFormatException) 
				{
					DEBUG.Log("StdPowerSource", numberFormatException.toString());
					// The outer handler catches this too, so a non-numeric reading reaches the
					// caller as code 3, not 1.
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
			throw new CommunicationException(1);
		}
	
		// return the value of the data object
		return(inputLineVoltage);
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
		String inputLineVoltageString = null;
		// Make sure the data store and connection objects have been instantiated.
		if ( (theDataStore != null) && (isCommEstablished() == true) )
		{
			try
				{
					// Only the presence of 4C is checked here. Text that Float.valueOf rejects can
					// still count as available.
					inputLineVoltageString =
									theDataStore.readValue("4C");
					
					if (inputLineVoltageString != null) 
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
		return(new FloatFormatter(kNumberOfDecimalDigits));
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
		// Up only when UC reads "1". A null, any other text, or either caught exception gives
		// false. Other runtime exceptions propagate.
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
