package com.meldevo.m11.components.stdpowersource.dataobjects.battery;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.IAllowedValues;
import com.meldevo.m11.arch.datasource.IAvailability;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.stdpowersource.DataStore;
import com.meldevo.m11.components.stdpowersource.dataobjects.AbstractDataObject;
import com.meldevo.m11.components.stdpowersource.formatters.IntegerFormatter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class represents the dataObject for NumberOfBadBatteries which reads
 * Bad Battery Pack data from ups. The number of bad batteries in the UPS'.
 */
public class NumberOfBadBatteries extends AbstractDataObject
{
	/** Log4j object for logging */
	private static final Logger logger = LogManager.getLogger( NumberOfBadBatteries.class );

	/**
	 * Constructor.
	 * 
	 * @param dataStore a DataStore object.
	 */
	public NumberOfBadBatteries( DataStore dataStore )
	{
		super( dataStore );
	}

	/**
	 * Reads the Bad Battery Pack data. Read should return a integer for number
	 * of bad batteries of UPS.
	 * 
	 * @return Object Number of bad batteries.
	 */
	public Object getValue() throws CommunicationException
	{
		Object value = null;
		DataStore dataStore = getDataStore();
		if ( ( dataStore != null ) && isCommEstablished() )
		{
			String badBattery = null;

			try
			{
				/**
				 * Find number of bad batteries of the UPS'.
				 */
				badBattery = dataStore.readValue( "3C" );
				if ( badBattery != null )
				{
					try
					{
						// The value is parsed as decimal; a value with a fractional part or
						// surrounding spaces fails here.
						value = Integer.valueOf( badBattery );
					}
					catch ( NumberFormatException e )
					{
						logger.warn( e );
						// This code 1 exception is caught by the outer catch and rethrown with
						// code 3.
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
		throw new InvalidValueException();
	}

	/**
	 * Returns the availability of Number Of Bad Battery of UPS. Number of Bad
	 * Batteries is Available only if value can be read.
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
				// Availability needs only a non-null string; a non-numeric value still reports
				// AVAILABLE.
				value = dataStore.readValue( "3C" );
				if ( value == null )
				{
					state = Availability.UNAVAILABLE;
				}
				else
				{
					state = Availability.AVAILABLE;
				}
			}
			catch ( Exception e )
			{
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
	 * @return {@link IntegerFormatter IntegerFormatter}
	 */
	public IFormatter getFormatter()
	{
		return new IntegerFormatter();
	}
}
