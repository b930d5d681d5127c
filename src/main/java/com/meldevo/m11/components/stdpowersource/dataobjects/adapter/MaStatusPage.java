package com.meldevo.m11.components.stdpowersource.dataobjects.adapter;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.IAllowedValues;
import com.meldevo.m11.arch.datasource.IAvailability;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.stdpowersource.DataStore;
import com.meldevo.m11.components.stdpowersource.dataobjects.AbstractDataObject;
import com.meldevo.m11.components.stdpowersource.formatters.FloatFormatter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The MaStatusPage class represents the dataObject for mastatus.
 */
public class MaStatusPage extends AbstractDataObject
{
	/** Log4j object for logging */
	private static final Logger logger = LogManager.getLogger( MaStatusPage.class );

	/**
	 * Number of decimal digits used by the MaStatusPage formatter.
	 */
	private static final int kNumberOfDecimalDigits = 2;

	/**
	 * Constructor.
	 * 
	 * @param dataStore a DataStore object.
	 */
	public MaStatusPage( DataStore dataStore )
	{
		super( dataStore );
	}

	/**
	 * Reads the mastatus response and returns the object. The object returned
	 * needs to be in a format that can be interpreted by a formatter.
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
				// readObject is used here, unlike the availability check below, which calls
				// readValue on the same identifier.
				value = dataStore.readObject( "mastatus" );
				if ( value == null )
				{
					// This exception is thrown inside the try block, so the catch below replaces
					// it with a CommunicationException with code 3.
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
			// The caller gets code 1 when there is no data store or communication is not
			// established.
			throw new CommunicationException( 1 );
		}
		return value;
	}

	/**
	 * Not Supported.
	 */
	public void setValue( Object value, SetResult setResult ) throws InvalidValueException, CommunicationException
	{
		// The result is marked unsuccessful before the throw, so the caller's SetResult reflects
		// the failure even when the exception is handled.
		setResult.setSuccessful( false );
		throw new InvalidValueException();
	}

	/**
	 * Returns the availability of mastatus. Mastatus is available only if mastatus
	 * can be read.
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
				// Availability reads with readValue, while getValue uses readObject, so the two
				// methods can disagree about the same identifier.
				value = dataStore.readValue( "mastatus" );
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
				// Every read failure is reported as unavailable rather than rethrown.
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
	 * @return {@link FloatFormatter FloatFormatter} with two digit decimal.
	 */
	public IFormatter getFormatter()
	{
		return new FloatFormatter( kNumberOfDecimalDigits );
	}
}
