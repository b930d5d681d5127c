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
 * This class represents the dataObject for BatteryRunTimeRemaining which reads
 * runtime data for UPS. This is the estimated time remaining in the batteries
 * of the UPS'.
 */
public class BatteryRunTimeRemaining extends AbstractDataObject
{
	/** Log4j object for logging */
	private static final Logger logger = LogManager.getLogger( BatteryRunTimeRemaining.class );

	private static final int kNumberOfDecimalDigits = 2;

	/**
	 * getValue returns null for this reading, and getAvailability reports it as unavailable.
	 */
	private static final String kUnknownRuntimeString = ">>>>:";

	/**
	 * Constructor.
	 * 
	 * @param dataStore a DataStore object.
	 */
	public BatteryRunTimeRemaining( DataStore dataStore )
	{
		super( dataStore );
	}

	/**
	 * Returns battery runtime value.
	 * 
	 * @return Object Battery Run Time Remaining.
	 */
	public Object getValue() throws CommunicationException
	{
		Object value = null;
		DataStore dataStore = getDataStore();
		if ( ( dataStore != null ) && isCommEstablished() )
		{
			try
			{
				String batteryUpTime = dataStore.readValue( "6A" );
				if ( batteryUpTime != null )
				{
					if ( !batteryUpTime.equals( kUnknownRuntimeString ) )
					{
						try
						{
							// Only the first four characters are parsed. For example, "0123:45"
							// gives 123, and a shorter string is parsed whole.
							int endIndex = 4;
							if ( batteryUpTime.length() < 4 )
							{
								endIndex = batteryUpTime.length();
							}
							value = Integer.valueOf( batteryUpTime.substring( 0, endIndex ) );
						}
						catch ( NumberFormatException e )
						{
							logger.warn( e );
							// Unlike most data objects here, a parse failure keeps code 1, because
							// only InvalidDataIdentifierException is caught and mapped to code 3.
							throw new CommunicationException( 1 );
						}
					}
				}
				else
				{
					throw new CommunicationException( 1 );
				}
			}
			catch ( InvalidDataIdentifierException e )
			{
				// A CommunicationException from readValue is not caught here and propagates
				// unchanged.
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
	 * Returns the availability of Battery Run Time Remaining of UPS. Battery Run
	 * Time Remaining is Available only if the value can be read.
	 */
	public IAvailability getAvailability()
	{
		Availability state = null;
		String value = null;
		DataStore dataStore = getDataStore();
		if ( ( dataStore != null ) && isCommEstablished() )
		{
			try
			{
				value = dataStore.readValue( "6A" );
				// Both a null value and the unknown-runtime marker make the value unavailable.
				if ( ( value != null ) && !value.equals( kUnknownRuntimeString ) )
				{
					state = Availability.AVAILABLE;
				}
				else
				{
					state = Availability.UNAVAILABLE;
				}
			}
			catch ( InvalidDataIdentifierException e )
			{
				state = Availability.UNAVAILABLE;
			}
			catch ( CommunicationException e )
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
	 * @return {@link FloatFormatter FloatFormatter} with two (.XX) precision
	 */
	public IFormatter getFormatter()
	{
		return new FloatFormatter( kNumberOfDecimalDigits );
	}
}
