package com.meldevo.m11.components.USBPowerSource.DataObjects.device.usb;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.components.USBPowerSource.BaseDataObject;
import com.meldevo.m11.components.USBPowerSource.DataChange;
import com.meldevo.m11.components.USBPowerSource.Formatters.TranslatingFormatter;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IUpdatableDataObject;
import com.meldevo.m11.components.USBPowerSource.NotInitializedException;

/**
 * Represents if the UPS's output load is at max.
 */
public class Overload extends BaseDataObject implements IReadableDataObject, IUpdatableDataObject
{


	/**
	 * Supplies the Boolean reading that updateData caches.
	 */
	private IDeviceTranslator theDeviceTranslator;

	/**
	 * Starts as FALSE rather than null, so getData returns a value before the first update.
	 */
	private Boolean theCachedValue = Boolean.FALSE;


	private static final String kDataObjectName = "Overload";

	private static final ObjectId kObjectId = com.meldevo.m11.ds.powersource.state.usb.Overload.kOid;
	
				
	/**
	 * Constructs an instance of this class for the specified device translator.
	 */
	public Overload( IDeviceTranslator theDeviceTranslator ) 
	{
		// setup the rest of the internals

		this.theDeviceTranslator = theDeviceTranslator;
		
		setDataObjectName( kDataObjectName );
		// Dynamic because the overload state can change while the device is connected, unlike the
		// identification values.
		setDynamic( true );

		addSupportedOid( kObjectId );

	}	

	/**
	 * Gets the data represented by this Data Object.
	 */
	public GetResult getData( ObjectId id, int requestedProperty ) throws InvalidObjectIdException, NotInitializedException
	{
		// check to make sure we support this oid
		if ( !supportsOid( id ) )
		{
			DEBUGTrace( "Overload invalid oid exception" );
			throw new InvalidObjectIdException();
		}

		// setup the get result
		GetResult result = new GetResult();

		// check to see what property was requested
		switch ( requestedProperty )
		{

			case 0: // value

				if ( theCachedValue == null )
				{
					throw new NotInitializedException();
				}
				result.setValue( theCachedValue );
				break;

			case 1: // accessibility

				result.setValue( ( theCachedValue == null ) ? kNotAvailable : kAvailable );

				break;

			case 3: // formatter
				
				// Uses a translating formatter rather than the simple one the identification
				// objects use, so the Boolean is shown through that translation.
				result.setValue ( new TranslatingFormatter( this ) );
				break;

			default:
				
				result.setError();
				break;
		} 

		// send the value back to the caller
		return result;

	}	// end getData



	/**
	 * Requests the value be read from the device.
	 */
	public GetResult getNonCachedData( ObjectId id ) throws  InvalidObjectIdException, CommunicationException, InvalidValueException
	{
		// check to make sure we support this Oid
		if ( !supportsOid( id ) )
		{
			DEBUGTrace( "Overload invalid oid exception" );
			throw new InvalidObjectIdException();
		}


		// setup the get result
		GetResult result = new GetResult();

		// make a note to get the value
		Object valueObj = null;

		//  get the value from the device
		try
		{
			// Always queries this object's own OID, whatever id was passed.
			valueObj = theDeviceTranslator.queryDevice( kObjectId.toString() );
		}
		catch ( Exception e )
		{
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

		// validate the return value
		if ( valueObj == null )
		{
			DEBUGTrace( "Overload null return value " );
			throw new InvalidValueException();
		}

		if ( valueObj instanceof Boolean )
		{
			result.setValue( (Boolean) valueObj );
		}
		else
		{
			DEBUGTrace( "Overload invalid type " + valueObj );
			
			throw new InvalidValueException();
		}

		// return the result
		return result;

	}	// end getNonCachedData



	/**
	 * Requests that the data managed by this data object be updated.
	 */
	public java.util.Vector updateData() throws InvalidValueException, CommunicationException
	{
		// get the value from the device
		Boolean newVal = null;
		GetResult getResult = null;

		java.util.Vector dataChanges = null;

		// get the value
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

		newVal = (Boolean) getResult.getValue();

		// if the new state is different from the cached state, then update the cache
		if ( theCachedValue == null || !theCachedValue.equals( newVal ) )
		{
			theCachedValue = newVal;

			// create a data change object
			dataChanges = new java.util.Vector();
			dataChanges.addElement( new DataChange( kObjectId, theCachedValue ) );
		}

		// return the results to the caller
		return dataChanges;

	}
	// updateData

}
