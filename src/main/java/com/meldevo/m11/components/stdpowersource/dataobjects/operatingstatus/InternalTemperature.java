/*
 * Exposes the internal temperature as a read-only Float taken from register "43" of the DataStore,
 * read only when a store is present and communication is established. getValue and getAvailability
 * each read "43" on their own, so a value and its availability can come from different reads.
 * Writes are always refused.
 */
package com.meldevo.m11.components.stdpowersource.dataobjects.operatingstatus;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.IAllowedValues;
import com.meldevo.m11.arch.datasource.IAvailability;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.stdpowersource.dataobjects.AbstractDataObject;
import com.meldevo.m11.components.stdpowersource.DataStore;
import com.meldevo.m11.components.stdpowersource.formatters.TemperatureFormatter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Internal Temperature Object of the UPS
 *
 */
public class InternalTemperature extends AbstractDataObject 
{
	private static final Logger logger = LogManager.getLogger(InternalTemperature.class);
	
	/**
	 * Constructor
	 * @param aDataStore UPSDataStore used to gather data for this data object.
	 */
	public InternalTemperature(DataStore aDataStore)
	{
		super(aDataStore);
	}
	@Override
	public Object getValue() throws CommunicationException 
	{
		String temp = null;
		Object result = null;
		
		// Without a store or an established link no read is attempted, and the caller gets code 1
		// directly.
		if ((getDataStore() != null) && isCommEstablished())
		{
			try
			{
				// Register "43" is decimal text parsed as a float; as in the other readers, the
				// inner code 1 is rewrapped as 3.
				temp = getDataStore().readValue("43");
				
				if (temp == null)
				{
					throw new CommunicationException(1);
				}
				else
				{
					try
					{
						// Example: "31.5" becomes 31.5f; "abc" throws NumberFormatException, which
						// ends up as code 3.
						result = Float.valueOf(temp);
					}
					catch (NumberFormatException e)
					{
						logger.warn(e);
						throw new CommunicationException(1);
					}
				}
			}
			catch (Exception e)
			{
				logger.warn(e);
				throw new CommunicationException(3);
			}
		}
		else
		{
			throw new CommunicationException(1);	// Comm Link is broken
		}
		
		return result;
	}

	@Override
	public void setValue(Object aValue, SetResult aResult) throws InvalidValueException, CommunicationException
	{
		// The SetResult is marked unsuccessful before the exception, so it shows the failure even
		// if the exception is ignored.
		aResult.setSuccessful(false);
		throw new InvalidValueException(3);	// Read only value
	}

	@Override
	public IAvailability getAvailability() 
	{
		IAvailability result = null;
		String temp = null;
		
		if ((getDataStore() != null) && isCommEstablished())
		{
			try 
			{
				temp = getDataStore().readValue("43");
				// Availability only checks for non-null; the text is not parsed, so an unparsable
				// reading still reports AVAILABLE.
				if (temp != null)
					result = Availability.AVAILABLE;
				else
					result = Availability.UNAVAILABLE;
			} 
			catch (Exception e) 
			{
				// Read failures are swallowed here and reported as UNAVAILABLE instead of being
				// thrown.
				result = Availability.UNAVAILABLE;
			}
		}
		else
		{
			result = Availability.UNAVAILABLE;
		}
		
		return result;
	}

	@Override
	public IAllowedValues getAllowedValues() 
	{
		return null;
	}

	@Override
	public IFormatter getFormatter() 
	{
		// A new TemperatureFormatter on each call.
		return new TemperatureFormatter();
	}
}
