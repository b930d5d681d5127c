package com.meldevo.m11.components.stdpowersource.dataobjects.battery;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.IAllowedValues;
import com.meldevo.m11.arch.datasource.IAvailability;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.stdpowersource.DataStore;
import com.meldevo.m11.components.stdpowersource.InvalidDataIdentifierException;
import com.meldevo.m11.components.stdpowersource.dataobjects.AbstractDataObject;
import com.meldevo.m11.components.stdpowersource.formatters.FloatFormatter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class represents the dataObject for BatteryCapacity which reads
 * Uninterruptible Capacity data from ups. The percentage remaining in the
 * batteries of the UPS'.
 */
public class BatteryCapacity extends AbstractDataObject
{

	/** Log4j object for logging */
	private static final Logger logger = LogManager.getLogger( BatteryCapacity.class );

	/**
	 * Number of decimal digits used by the BatteryCapacity formatter.
	 */
	private static final int kNumberOfDecimalDigits = 2;

	/**
	 * Constructor.
	 * 
	 * @param dataStore a DataStore object.
	 */
	public BatteryCapacity( DataStore dataStore )
	{
		super( dataStore );
	}

	/**
	 * Reads the Uninterruptible Capacity Flag and battery capacity. Read should
	 * return 1 for Uninterruptible Capacity flag. Read should return a float for
	 * battery capacity of UPS.
	 * 
	 * @return Object Battery Capacity of UPS.
	 */
	public Object getValue() throws CommunicationException
	{
		Object value = null;
		DataStore dataStore = getDataStore();
		if ( ( dataStore != null ) && isCommEstablished() )
		{
			String uninterruptibleCapacity = null;
			try
			{
				// Capacity is read only when the "UC" flag is "1". A null flag throws like any
				// other flag value.
				uninterruptibleCapacity = dataStore.readValue( "UC" );
				if ( uninterruptibleCapacity != null )
				{
					if ( uninterruptibleCapacity.equalsIgnoreCase( "1" ) )
					{
						String batteryCapacity = dataStore.readValue( "66" );
						if ( batteryCapacity != null )
						{
							try
							{
								// The value is parsed as decimal, so a reading such as "087.5"
								// becomes 87.5f.
								value = Float.valueOf( batteryCapacity );
							}
							catch ( NumberFormatException e )
							{
								logger.warn( e );
								// Every CommunicationException thrown in this try block is caught
								// by the outer catch and rethrown with code 3.
								throw new CommunicationException( 1 );
							}
						}
						else
						{
							throw new CommunicationException( 1 );
						}
					}
					else
					{
						throw new CommunicationException( 1 );
					}
				}
				else
				{
					throw new CommunicationException( 1 );
				}
			}
			catch ( Exception e )
			{
				// This catch-all turns every failure in the block, including the code 1 exceptions
				// above, into code 3.
				logger.warn( e );
				throw new CommunicationException( 3 );
			}
		}
		else
		{
			throw new CommunicationException( 1 );
		}
		return value;
	}

	/**
	 * Not Supported.
	 */
	public void setValue( Object value, SetResult setResult ) throws InvalidValueException, CommunicationException
	{
		setResult.setSuccessful( false );
		throw new InvalidValueException( 3 );
	}

	/**
	 * Returns the availability of Battery Capacity of UPS. Battery Capacity is
	 * Available only if Battery Capacity can be read.
	 */
	public IAvailability getAvailability()
	{
		Availability state = null;
		Object value = null;
		DataStore dataStore = getDataStore();
		if ( ( dataStore != null ) && isCommEstablished() )
		{
			try
			{
				// Availability checks only "66" and ignores the "UC" flag, so it can report
				// AVAILABLE while getValue throws.
				value = dataStore.readValue( "66" );
				// Communication is checked again after the read, so a link that drops during the
				// read yields UNAVAILABLE.
				if ( ( value != null ) && isCommEstablished() )
				{
					state = Availability.AVAILABLE;
				}
				else
				{
					state = Availability.UNAVAILABLE;
				}
			}
			catch ( CommunicationException e )
			{
				logger.warn( "Object not currently available", e );
				state = Availability.UNAVAILABLE;
			}
			catch ( InvalidDataIdentifierException ignore )
			{
				// An unknown identifier is logged at error level but still maps to UNAVAILABLE
				// instead of propagating.
				logger.error( "Invalid Data Identifier:66", ignore );
				state = Availability.UNAVAILABLE;
			}
		}
		else
		{
			state = Availability.UNAVAILABLE;
		}
		return state;
	}

	/**
	 * This method is not supported for this data object and will return null.
	 * 
	 * @return null
	 */
	public IAllowedValues getAllowedValues()
	{
		return null;
	}

	/**
	 * @return {@link FloatFormatter FloatFormatter} with two (.XX) precision
	 */
	public IFormatter getFormatter()
	{
		return new FloatFormatter( kNumberOfDecimalDigits );
	}
}
