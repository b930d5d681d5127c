package com.meldevo.m11.components.USBPowerSource.DataObjects.device.usb;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.components.USBPowerSource.BaseDataObject;
import com.meldevo.m11.components.USBPowerSource.DataChange;
import com.meldevo.m11.components.USBPowerSource.Formatters.SimpleFormatter;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IUpdatableDataObject;
import com.meldevo.m11.components.USBPowerSource.NotInitializedException;
import com.meldevo.m11.debug.DEBUG;

/**
 * This object manages the manufacturer of the device.
 */
public class Manufacturer extends BaseDataObject implements IReadableDataObject, IUpdatableDataObject
{

	/**
	 * Only used to query the device; getData serves the cached string.
	 */
	private IDeviceTranslator theDeviceTranslator;

	/**
	 * Null until the first successful updateData; getData throws NotInitializedException for the
	 * value until then.
	 */
	private String theCachedValue;

	private static final String kDataObjectName = "Manufacturer";
	private static final ObjectId kObjectId = com.meldevo.m11.ds.powersource.identification.Manufacturer.kOid;
	/**
	 * Never referenced; the device's reply is cached as it is, not checked against this string.
	 */
	private static final String kExpectedReturnString = "Example Vendor Inc.";

	/**
	 * Constructs a new object for the specified device translator.
	 */
	public Manufacturer( IDeviceTranslator theDeviceTranslator ) 
	{
		// setup the rest of our internals				
		this.theDeviceTranslator = theDeviceTranslator;

		setDataObjectName( kDataObjectName );
		setDynamic( false );

		addSupportedOid( kObjectId );

	}	// constructor



	/**
	 * Gets the data represented by this Data Object.
	 */
	public GetResult getData( ObjectId id, int requestedProperty ) throws InvalidObjectIdException, NotInitializedException
	{
		// check to make sure we support OID
		if ( !supportsOid( id ) )
		{
			DEBUG.Trace( "Manufacturer invalid oid exception" );
			throw new InvalidObjectIdException();
		}

		// setup the get result
		GetResult result = new GetResult();

		// check to see what property was requested
		switch ( requestedProperty )
		{

			// Only properties 0, 1 and 3 are handled; any other number gets an error result.
			case 0: // value

				if ( theCachedValue == null )
				{
					throw new NotInitializedException();
				}
				result.setValue( theCachedValue );
				break;

			case 1: // accessibility

				// Accessibility reports whether the cache is filled, so it can be asked before the
				// first update without an exception.
				result.setValue( ( theCachedValue == null ) ? kNotAvailable : kAvailable );
				break;

			case 3: // formatter

				result.setValue ( new SimpleFormatter( this ) );
				break;

			default:

				result.setError();
				break;

		} 

		// send the value back to the caller
		return result;

	}	// getData method



	/**
	 * Reads the data from the device.
	 */
	public GetResult getNonCachedData( ObjectId id ) throws  InvalidObjectIdException, CommunicationException, InvalidValueException
	{

		// check to make sure we support this oid
		if ( !supportsOid( id ) )
		{
			DEBUG.Trace( "Manufacturer invalid oid exception" );
			throw new InvalidObjectIdException();
		}

		// setup the get result
		GetResult result = new GetResult();

		// setup a value and ask the device translator for the new value
		Object value = null;
	
		try
		{
			// Always queries the single OID this object supports, whatever id was passed.
			value = theDeviceTranslator.queryDevice( kObjectId.toString() );
		}
		catch ( Exception e )
		{
			// Each exception is rewrapped in a new exception of the same type, so callers see a
			// new outer exception that keeps the original as its cause.
			if ( e instanceof InvalidValueException )
			{
				throw new InvalidValueException( e );
			}
			else if ( e instanceof InvalidObjectIdException )
			{
				throw new InvalidObjectIdException( e );
			}
			else 
			{
				throw new CommunicationException( e );
			}
		}

		// setup the return value if there is a value
		if ( value instanceof String )
		{
			result.setValue( (String) value );
		}
		else
		{
			DEBUG.Trace( "Manufacturer invalid type " + value);
			throw new InvalidValueException();
		}

		// return the result
		return result;

	}	// getNonCachedData



	/**
	 * Requests and updates the cache of data managed by this data object.
	 */
	public java.util.Vector updateData() throws InvalidValueException, CommunicationException
	{

		GetResult getResult = null;

		// create a collection for our data changes vector
		java.util.Vector dataChanges = null;

		try
		{
				getResult = this.getNonCachedData( kObjectId );

				if ( getResult.hasError() )
				{
					throw new InvalidValueException();
				}
			}

		catch ( InvalidObjectIdException myException )
		{
			throw new InvalidValueException( myException );
		}

		String newState = (String) getResult.getValue();

		// if the new state is different from the cached state, then update the cache
		if ( theCachedValue == null || !theCachedValue.equals( newState ) )
		{
			theCachedValue = newState;

			dataChanges = new java.util.Vector();

			dataChanges.addElement( new DataChange( kObjectId, theCachedValue ) );
		}

		// return the results to the caller
		return dataChanges;

	}

}
