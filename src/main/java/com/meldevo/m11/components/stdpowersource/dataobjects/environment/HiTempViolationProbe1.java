/*
 * Presents the DataStore entry "E0" as a read-only boolean. getValue parses the stored string and
 * returns TRUE only for 1, and getAvailability checks the same entry for presence. Both read the
 * store only when one is set and isEnvironmentalCommEstablished() returns true.
 */
package com.meldevo.m11.components.stdpowersource.dataobjects.environment;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.IAllowedValues;
import com.meldevo.m11.arch.datasource.IAvailability;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.stdpowersource.dataobjects.AbstractDataObject;
import com.meldevo.m11.components.stdpowersource.DataStore;
import com.meldevo.m11.components.stdpowersource.formatters.IntegerFormatter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HiTempViolationProbe1 extends AbstractDataObject
{
	/**
	 * Shared by all instances. Only the catch in getValue writes to it, at warn level.
	 */
	private static final Logger logger = LogManager.getLogger(HiTempViolationProbe1.class); 

	/**
	 * <p>
	 * Constructor for the class
	 * </p>
	 * @param aDataStore
	 *            - <i>DataStore</i> instance to use to fetch
	 *            the data object's attribute values.
	 */
	public HiTempViolationProbe1( DataStore aDataStore )
	{
		super( aDataStore );
	}
	
	/**
	 * When the guard fails, this throws CommunicationException(1) without reading. Inside the try,
	 * every failure, including the null read below, reaches the catch and leaves as
	 * CommunicationException(3).
	 */
	@Override
	public Object getValue() throws CommunicationException
	{
		Object result = Boolean.FALSE;
		if (getDataStore() != null && isEnvironmentalCommEstablished())
		{
			try
			{
				String violation = this.getDataStore().readValue("E0");
	
				if (violation == null)
				{
					throw new CommunicationException(1);
				}
				else
				{
					// Example: "1" gives TRUE, while "0" or "2" give FALSE. "1.0" or " 1" throw
					// NumberFormatException, which is reported as CommunicationException(3).
					Integer current_value = Integer.valueOf(violation);
	
					if ( current_value.intValue() == 1 )
					{
						result = Boolean.TRUE;
					}
				}
			}
			catch(Exception e)
			{
				logger.warn(e);
				throw new CommunicationException(3);
			}
		}
		else
		{
			throw new CommunicationException(1);
		}
		return result;
	}

	/**
	 * Rejects every write: aResult is marked unsuccessful first, then InvalidValueException(3) is
	 * thrown.
	 */
	@Override
	public void setValue(Object aValue, SetResult aResult) throws InvalidValueException 
	{
		aResult.setSuccessful(false);
		throw new InvalidValueException(3);
	}

	/**
	 * Checks presence only, so a stored "abc" gives AVAILABLE even though getValue would throw on
	 * it. A null read or any exception during the read gives UNAVAILABLE.
	 */
	@Override
	public IAvailability getAvailability()
	{
		IAvailability result = null;

		if (getDataStore() != null && isEnvironmentalCommEstablished())
		{
			try
			{
				String violation = this.getDataStore().readValue("E0");

				if (violation != null)
				{
					result = Availability.AVAILABLE;
				}
				else
				{
					result = Availability.UNAVAILABLE;
				}
			}
			catch (Exception e)
			{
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
		return new IntegerFormatter();
	}
}
