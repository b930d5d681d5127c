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
import com.meldevo.m11.components.stdpowersource.formatters.DateFormatter;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.Locale;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The battery replacementDate class represents the dataObject for
 * BatteryReplacementDate
 */
public class BatteryLastReplacementDate extends AbstractDataObject
{
	/** Log4j object for logging */
	private static final Logger logger = LogManager.getLogger( BatteryLastReplacementDate.class );

	/**
	 * Constructor.
	 * 
	 * @param dataStore a DataStore object.
	 */
	public BatteryLastReplacementDate( DataStore dataStore )
	{
		super( dataStore );
	}

	/**
	 * This method retrieves the last replacement Date of battery.
	 * 
	 */
	public Object getValue() throws CommunicationException
	{
		Object value = null;
		DataStore dataStore = getDataStore();

		if ( ( dataStore != null ) && isCommEstablished() )
		{
			try
			{
				String result = dataStore.readValue( "78" );
				if ( result == null )
				{
					throw new CommunicationException( 1 );
				}
				else
				{
					Date batteryReplDate = null;
					// The date is parsed in the US short date style; strict parsing rejects
					// out-of-range fields such as month 13.
					final DateFormat formatter = DateFormat.getDateInstance( DateFormat.SHORT, Locale.US );
					formatter.setLenient( false );
					try
					{
						batteryReplDate = formatter.parse( result );
					}
					catch ( ParseException e )
					{
						// A parse failure is only logged, so the method returns null instead of
						// throwing.
						logger.warn( "Unable to parse LastBatteryReplaced date:{}", result, e );
					}
					value = batteryReplDate;
				}
			}
			catch ( Exception e )
			{
				logger.warn( e );
				// Only failures other than ParseException reach this point, including the code 1
				// exception thrown above.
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
	 * Returns the availability of batteryLastReplacementDate. batteryLastRepla
	 * cementDate is available only if the date can be read.
	 */
	public IAvailability getAvailability()
	{
		Object value = null;
		Availability state = null;
		DataStore dataStore = getDataStore();
		if ( ( dataStore != null ) && isCommEstablished() )
		{
			try
			{
				// Availability needs only a non-null string; an unparseable date still reports
				// AVAILABLE.
				value = dataStore.readValue( "78" );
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
	 * @return the DateFormatter object for Date Formatting.
	 */
	public IFormatter getFormatter()
	{
		return new DateFormatter();
	}
}
