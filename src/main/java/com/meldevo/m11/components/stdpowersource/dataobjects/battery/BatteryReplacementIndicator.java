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
 * This class represents the dataObject for BatteryReplacementIndicator it
 * returns the current status of the battery i.e if its needs to be replaces.
 */
public class BatteryReplacementIndicator extends AbstractDataObject
{
	/** Log4j object for logging */
	private static final Logger logger = LogManager.getLogger( BatteryReplacementIndicator.class );

	/**
	 * Constructor.
	 * 
	 * @param dataStore a DataStore object.
	 */
	public BatteryReplacementIndicator( DataStore dataStore )
	{
		super( dataStore );
	}

	/**
	 * Returns 2 if bit 7 of the status value "51" is set, 1 otherwise.
	 */
	public Object getValue() throws CommunicationException
	{
		Object value = null;
		DataStore dataStore = getDataStore();
		if ( ( dataStore != null ) && isCommEstablished() )
		{
			try
			{
				Integer status;
				String result = dataStore.readValue( "51" );
				if ( result == null )
				{
					throw new CommunicationException( 1 );
				}
				else
				{
					// The status is parsed as hexadecimal and bit 7 is tested. For example, "80"
					// gives 2 and "40" gives 1.
					if ( BitField.isBitSet( Integer.parseInt( result, 16 ), 7 ) )
					{
						status = 2;
					}
					else
					{
						status = 1;
					}
				}
				value = status;
			}
			catch ( Exception e )
			{
				logger.warn( e );
				// Hex parse failures and the code 1 exception above are rethrown here with code 3.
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
	 * Returns the availability of batteryReplacement.
	 */
	public IAvailability getAvailability()
	{
		DataStore dataStore = getDataStore();
		Availability state = null;
		if ( ( dataStore != null ) && isCommEstablished() )
		{
			try
			{
				// Availability needs only a non-null "51" value, the same check as
				// BatteryChargeStatus.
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
