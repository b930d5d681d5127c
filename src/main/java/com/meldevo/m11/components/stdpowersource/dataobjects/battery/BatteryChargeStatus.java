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
import com.meldevo.m11.components.stdpowersource.dataobjects.BitField;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class represents the dataObject for BatteryChargingStatus test it
 * returns the current status of the battery (charging/notCharging)
 */
public class BatteryChargeStatus extends AbstractDataObject
{
	/** Log4j object for logging */
	private static final Logger logger = LogManager.getLogger( BatteryChargeStatus.class );

	/**
	 * Constructor.
	 * 
	 * @param dataStore a DataStore object.
	 */
	public BatteryChargeStatus( DataStore dataStore )
	{
		super( dataStore );
	}

	/**
	 * Returns a BatteryStatus Value.
	 * 
	 * @return Object 2 if bit 6 of the status value "51" is set, 1 otherwise.
	 * @exception CommunicationException Thrown when the dataobject could not get
	 *                a value from the data store.
	 */
	public Object getValue() throws CommunicationException
	{
		Object value = null;
		DataStore dataStore = getDataStore();
		if ( ( dataStore != null ) && isCommEstablished() )
		{
			try
			{
				String result = dataStore.readValue( "51" );
				Integer state;

				if ( result == null )
				{
					// This exception is caught below and rethrown with code 3.
					throw new CommunicationException( 1 );
				}
				else
				{
					// The status is parsed as hexadecimal. For example, "40" is 0x40, which has
					// bit 6 set and gives 2.
					int status = Integer.parseInt( result, 16 );
					if ( BitField.isBitSet( status, 6 ) )
					{
						// Bit 6 set: battery is charging.
						state = 2;
					}
					else
					{
						state = 1;

					}
				}
				value = state;
			}
			catch ( Exception e )
			{
				logger.warn( e );
				// A malformed hex string ends up here as a NumberFormatException and is reported
				// with code 3.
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
	 * Returns the availability of batteryChargingStatus.
	 */
	public IAvailability getAvailability()
	{
		DataStore dataStore = getDataStore();
		Availability state = null;
		if ( ( dataStore != null ) && isCommEstablished() )
		{
			try
			{
				// Availability needs only a non-null "51" value; it does not check that the value
				// parses as hex.
				String result = dataStore.readValue( "51" );
				if ( result == null )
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
	 * This method is not supported for this data object and will return null.
	 * 
	 * @return null
	 */
	public IFormatter getFormatter()
	{
		return null;
	}
}
