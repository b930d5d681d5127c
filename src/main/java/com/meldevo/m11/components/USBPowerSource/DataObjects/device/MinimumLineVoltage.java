package com.meldevo.m11.components.USBPowerSource.DataObjects.device;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.components.USBPowerSource.BaseDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.DataChange;
import com.meldevo.m11.components.USBPowerSource.Formatters.NumberFormatter;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IUpdatableDataObject;
import com.meldevo.m11.components.USBPowerSource.NotInitializedException;
import com.meldevo.m11.debug.DEBUG;

import java.util.Vector;

/**
 * Read-only data object whose value is a Float cached by updateData; getData serves only that
 * cache and never queries the device.
 */
public class MinimumLineVoltage extends BaseDataObject
		implements IReadableDataObject, IUpdatableDataObject {
	
	// The Device Translator for this Data Object
	private IDeviceTranslator theDeviceTranslator;
	/**
	 * Stays null until the first successful updateData, so attribute 0 throws
	 * NotInitializedException and attribute 1 reports not available.
	 */
	private Float theCachedValue;
	
	// The data object name
	private static final String kDataObjectName = "MinimumLineVoltage";
	
	private static final ObjectId kObjectId = 
		com.meldevo.m11.ds.powersource.input.MinimumLineVoltage.kOid;
	
	
	/**
	 * The constructor registers the object's own OID, so supportsOid in getData and
	 * getNonCachedData accepts it.
	 */
	public MinimumLineVoltage( IDeviceTranslator deviceTranslator )
	{
		super();
		
		theDeviceTranslator = deviceTranslator;
		
		// Set up the common portions of this Data Object
		setDataObjectName( kDataObjectName );
		// Not dynamic, so the value is treated as fixed once read.
		setDynamic( false );
		addSupportedOid( kObjectId );
	}
	
	
	////////////////////////////////////////////////////////////
	//			IDataObject METHODS FOLLOW					  //
	////////////////////////////////////////////////////////////
	@Override
	public GetResult getData( ObjectId oid,
                              int      attribute )
		throws InvalidObjectIdException, NotInitializedException
	{	

		// Holds the resulting attribute
		GetResult result = null;
		
		// Make sure this is a supported OID
		if ( ! supportsOid( oid ) )
		{
			DEBUG.Trace( "MinimumLineVoltage invalid oid exception" );
			throw new InvalidObjectIdException();
		}
		
		// Create the GetResult object to hold the resulting attribute, either the value, or an error flag.
		result = new GetResult();
		
		
		switch( attribute )
		{
			// Attribute 0 throws rather than returning an empty result when nothing has been
			// cached yet.
			case 0: // value
			{
				// Got the value, return it
				// Check if data is available, otherwise throw exception.
				if ( null == theCachedValue )
				{
					throw new NotInitializedException();					
				}
				result.setValue( theCachedValue );			
			} break;
			
			case 1: // availability
			{
				result.setValue( null == theCachedValue ? kNotAvailable : kAvailable );
			} break;
			
			// Attribute 2 (selection list) is not offered here, so it falls to the error result
			// like any unknown attribute.
			case 3: // value formatter
			{
				result.setValue( new NumberFormatter( this ) );
			} break;
			
			default:
			{
				// Unknown attributes come back as an error flag in the result, not as an
				// exception.
				result.setError(); // for unsupported attribute
		    } break;
		}
		

		// Success, return the result.
		return result;			
	}
	
	/**
	 * Always asks the device directly and leaves theCachedValue untouched; only updateData writes
	 * the cache.
	 */
	@Override
	public GetResult getNonCachedData( ObjectId oid )
		throws InvalidObjectIdException, CommunicationException, InvalidValueException
	{
		// Make sure this is a supported OID
		if ( ! supportsOid( oid ) )
		{
			DEBUG.Trace( "MinimumLineVoltage invalid oid exception" );
			throw new InvalidObjectIdException();
		}
		
		// Create the GetResult object to hold the resulting attribute, either the value, or an error flag.
		GetResult result = new GetResult();
		
		// Query the device for the current value
		Object v = null;
		try
		{
			// The device is addressed by the OID's string form, whatever OID the caller passed in.
			v = theDeviceTranslator.queryDevice( kObjectId.toString() );
		}
		catch ( Exception ex )
		{
			// Determine the type of Exception thrown by the queryDevice routine!
			if ( ex instanceof InvalidValueException )
			{
				// The object with the OID passed cannot be retrieved!
				throw new InvalidValueException( ex );					
			}
			else if ( ex instanceof InvalidObjectIdException )
			{
				// The object with the OID passed could not be found!
				throw new InvalidObjectIdException( ex );
			}
			else
			{
				// Any failure other than the two known types is reported as a communication
				// failure, with the cause kept.
				throw new CommunicationException( ex );
			}
		} // END TRY
			
		// Make sure the data found is a valid type and return the value
		if ( v instanceof Float )
		{
			// Got the value, return it
			result.setValue( v );		
		} 
		else
		{
			// A null reply or any non-Float reply is rejected here, so the cache can only ever
			// hold a Float.
			DEBUG.Trace( "MinimumLineVoltage invalid type " + v );
			throw new InvalidValueException();			
		}

		// Retrieve was a success.
    	return result;
	}

	////////////////////////////////////////////////////////////
	//		END IDataObject METHODS					  		  //
	////////////////////////////////////////////////////////////
	
	
	////////////////////////////////////////////////////////////
	//		IUpdatableDataObject METHODS FOLLOW				  //
	////////////////////////////////////////////////////////////
	@Override
	public Vector updateData()
		throws InvalidValueException, CommunicationException
	{

		// Holds the new value
		GetResult result = null;
		// Stays null when the value is unchanged, so callers get null rather than an empty Vector
		// for "no change".
		Vector changes = null;

		// Get the value of the data object
		result = null;
		try
		{
			// Passing the object's own OID means supportsOid must accept it, or the
			// InvalidObjectIdException below is swallowed and changes stays null.
			result = getNonCachedData( kObjectId );
			
			// Check to make sure it worked!
			if ( result.hasError() )
			{
				// Unsupported attribute!
				throw new InvalidValueException();
			}
			
			// Check to see if synchronization is needed
			if ( null == theCachedValue || ! theCachedValue.equals( (Float)result.getValue() ) )
			{	
				// Synchronization is needed
				theCachedValue = (Float)result.getValue();

				// Prepare the Vector to hold the data changes
				changes = new Vector(1);
				// One change is reported on the first read and on each later read that differs;
				// equal values report nothing.
				changes.addElement( new DataChange( kObjectId, theCachedValue ) );
			}
		}
		catch ( InvalidObjectIdException ex )
		{
			// Not gonna happen
		}
		catch ( CommunicationException ex )
		{
			// Communication exception, probably lost link!
			// Pass the exception up to an error handler.
			throw ex; 
		}
		catch ( InvalidValueException ex )
		{
			// Invalid attribute!, this should never happen
			throw ex; 
		}
		
		// Success, return the changes.
		return changes;
	}

	////////////////////////////////////////////////////////////
	//	END IUpdatableDataObject METHODS				  	  //
	////////////////////////////////////////////////////////////

} // END CLASS DECLARATION
