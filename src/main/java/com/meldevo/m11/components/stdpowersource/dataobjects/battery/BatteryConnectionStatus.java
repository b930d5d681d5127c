/*
 * Reports the battery connection state as 2 when the tested status bit is set and 1 when it is
 * clear. The test depends on the model string read under "01": Symmetra, DP3, VT and Galaxy models
 * use bit 23 of the hex value "05", and all others use bit 5 of the hex value "27". getValue picks
 * the branch through the two private model checks, each of which reads "01" again. getAvailability
 * only checks that "27" can be read, whichever branch getValue would take.
 */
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
import com.meldevo.m11.components.stdpowersource.dataobjects.BitField;

import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The BatteryConnectionStatus class represents the dataObject for battery
 * connection
 */
public class BatteryConnectionStatus extends AbstractDataObject
{
	/** Log4j object for logging */
	private static final Logger logger = LogManager.getLogger( BatteryConnectionStatus.class );

	/**
	 * Constructor.
	 * 
	 * @param dataStore a DataStore object.
	 */
	public BatteryConnectionStatus( DataStore dataStore )
	{
		super( dataStore );
	}

	/**
	 * This method retrieves the data value depending on the UPS model.
	 * 
	 */
	public Object getValue() throws CommunicationException
	{
		Object value = null;
		DataStore dataStore = getDataStore();
		// If the data store is null or communication is not established, no exception is thrown
		// and null is returned.
		if ( ( dataStore != null ) && isCommEstablished() )
		{
			try
			{
				// If "01" cannot be read, both model checks return false, so such units fall
				// through to the "27" path.
				if ( isSymmetraAndDP3() || isSUVTorGalaxy() )
				{ // Symmetra, DP3, VT and Galaxy models
					value = checkStateForSymmetra();

				}
				else
				{ // all other models
					value = checkStateForSU();
				}
			}
			catch ( Exception e1 )
			{
				logger.error( e1 );
				// Failures from the state readers, including hex parse errors they wrap, are
				// reported here as code 3.
				throw new CommunicationException( 3 );
			}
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
	 * Returns the availability of batteryConnection. batteryConnection is
	 * available only if the data value can be read.
	 */
	public IAvailability getAvailability()
	{
		String value = null;
		Availability state = null;
		DataStore dataStore = getDataStore();
		if ( ( dataStore != null ) && isCommEstablished() )
		{
			try
			{
				// Only "27" is probed, so a model whose value comes from "05" may be reported
				// available even when "05" cannot be read.
				value = dataStore.readValue( "27" );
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
	 * This method is not supported for this data object and will return null.
	 * 
	 * @return null
	 */
	public IFormatter getFormatter()
	{
		return null;
	}

	private boolean isSymmetraAndDP3()
	{
		boolean found = false;
		try
		{
			String model = getDataStore().readValue( "01" );
			// Tests run in order and the first match wins. For example, "Symmetra LX" matches by a
			// case-insensitive prefix, and "MGE Galaxy 300" matches the first pattern once
			// uppercased.
			if ( model != null )
			{
				// The index must be greater than 0, so "DP3" counts only after the first character
				// and is matched case-sensitively.
				if ( model.indexOf( "DP3" ) > 0 )
				{
					found = true;
				}
				else if ( model.regionMatches( true, 0, "SYMMETRA", 0, "SYMMETRA".length() ) )
				{
					found = true;
				}
				else if ( Pattern.matches( "MGE GALAXY 3\\d\\d.*", model.toUpperCase() ) )
				{
					found = true;
				}
				else if ( Pattern.matches( "GALAXY 7\\d\\d\\d.*", model.toUpperCase() ) )
				{
					found = true;
				}
			}
		}
		catch ( InvalidDataIdentifierException e )
		{
			// Read failures are logged at info level and leave found false.
			logger.info( e );
		}
		catch ( CommunicationException e )
		{
			logger.info( e );
		}
		return found;
	}

	private boolean isSUVTorGalaxy()
	{

		boolean found = false;
		try
		{
			String model = getDataStore().readValue( "01" );
			if ( model != null )
			{
				// As with "DP3", "VT" must appear after the first character. The case-insensitive
				// "GALAXY" prefix also catches names that the Galaxy 7xxx pattern above accepts.
				if ( model.indexOf( "VT" ) > 0 )
				{
					found = true;
				}
				else if ( model.regionMatches( true, 0, "GALAXY", 0, "GALAXY".length() ) )
				{
					found = true;
				}
			}
		}
		catch ( InvalidDataIdentifierException e )
		{
			logger.info( e );
		}
		catch ( CommunicationException e )
		{
			logger.info( e );
		}
		return found;
	}

	private Object checkStateForSymmetra() throws CommunicationException
	{
		Integer state = null;
		try
		{
			String batRep = getDataStore().readValue( "05" );
			// A null read leaves state null, and getValue returns it unchanged.
			if ( batRep != null )
			{
				// The value is parsed as hexadecimal, so a non-hex string throws and is rethrown
				// below as a CommunicationException.
				if ( BitField.isBitSet( Integer.parseInt( batRep, 16 ), 23 ) )
				{
					state = 2;
				}
				else
				{
					state = 1;
				}
			}
		}
		catch ( Exception e )
		{
			throw new CommunicationException( "checkStateForSymmetra Exception :" + e.toString() );
		}
		return state;
	}

	private Object checkStateForSU() throws CommunicationException
	{
		Integer state = null;
		try
		{
			String status = getDataStore().readValue( "27" );
			if ( status != null )
			{
				// Same decision as the "05" path, but it uses bit 5 of the hex status "27".
				if ( BitField.isBitSet( Integer.parseInt( status, 16 ), 5 ) )
				{
					state = 2;
				}
				else
				{
					state = 1;
				}
			}
		}
		catch ( Exception e )
		{
			throw new CommunicationException( "checkStateForSU Exception :" + e.toString() );
		}
		return state;
	}
}
