package com.meldevo.m11.components.USBPowerSource.DataObjects.device;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.USBPowerSource.BaseDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.DataChange;
import com.meldevo.m11.components.USBPowerSource.Formatters.NumberFormatter;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IUpdatableDataObject;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IWritableDataObject;
import com.meldevo.m11.components.USBPowerSource.NotInitializedException;
import com.meldevo.m11.debug.DEBUG;

import java.util.Vector;

/**
 * Readable and writable data object holding a String value; writes go to the device and are then
 * read back to refresh the cache.
 */
public class MinimumReturnCapacity extends BaseDataObject 
		implements IReadableDataObject, IUpdatableDataObject, IWritableDataObject {
	
	// The Device Translator for this Data Object
	private IDeviceTranslator theDeviceTranslator;
	/**
	 * Stays null until the first successful read-back, so attribute 0 throws
	 * NotInitializedException and attribute 1 reports not available.
	 */
	private String theCachedValue;
	
	// The data object name
	private static final String kDataObjectName = "MinimumReturnCapacity";
	
	private static final ObjectId kObjectId = 
		com.meldevo.m11.ds.powersource.configuration.MinimumReturnCapacity.kOid;
	
	
	public MinimumReturnCapacity( IDeviceTranslator deviceTranslator )
	{
		super();
		
		theDeviceTranslator = deviceTranslator;
		
		// Set up the common portions of this Data Object
		setDataObjectName( kDataObjectName );
		// Marked dynamic, unlike the read-only objects, since setData can change the value.
		setDynamic( true );
		
		// Registering the OID is what lets the supportsOid checks below accept kObjectId.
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
			DEBUG.Trace( "MinimumReturnCapacity invalid oid exception" );
			throw new InvalidObjectIdException();
		}
		
		// Create the GetResult object to hold the resulting attribute, either the value, or an error flag.
		result = new GetResult();
		
		switch( attribute )
		{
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
			
			// The allowed values come straight from the device translator on every call, not from
			// the cache.
			case 2: // selection list
			{
				// Got the allowed values, return them
				result.setValue( theDeviceTranslator.getAllowedValues( kObjectId.toString() ) );			
			} break;
			
			case 3: // value formatter
			{
				result.setValue( new NumberFormatter( this ) );
			} break;
			
			// Unknown attributes come back as an error flag in the result, not as an exception.
			default:
			{
				result.setError(); // for unsupported attribute
		    } break;
		}
		
		
		// Success, return the result.
		return result;			
	}

	
	@Override
	public GetResult getNonCachedData( ObjectId oid )
		throws InvalidObjectIdException, CommunicationException, InvalidValueException
	{
		// Make sure this is a supported OID
		if ( ! supportsOid( oid ) )
		{
			DEBUG.Trace( "MinimumReturnCapacity invalid oid exception" );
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
				throw new CommunicationException( ex );
			}
		} // END TRY
			
		// Make sure the data found is a valid type and return the value
		if ( v instanceof String )
		{
			// Got the value, return it
			result.setValue( v );		
		} 
		else
		{
			// A null reply or any non-String reply is rejected here, so the cache can only ever
			// hold a String.
			DEBUG.Trace( "MinimumReturnCapacity invalid type " + v );
			throw new InvalidValueException();			
		}

		// Retrieve was a success.
    	return result;
	}

	
	/**
	 * Requires a non-null String value and a non-null resultObject; anything else throws
	 * InvalidValueException before the device is touched.
	 */
	@Override
	public DataChange setData( ObjectId oid,
							   Object   value,
							   SetResult resultObject )
		throws InvalidObjectIdException, CommunicationException, InvalidValueException
	{
		// Holds the resulting change
		DataChange result = null;

		// Make sure this is a supported OID
		if ( ! supportsOid( oid ) )
		{
			DEBUG.Trace( "MinimumReturnCapacity invalid oid exception" );
			throw new InvalidObjectIdException();
		}
	
		// Check to make sure the parameters passed are valid
		if ( ( null == resultObject ) || ( null == value ) || ( ! ( value instanceof String ) ) )
		{
			// Invalid value passed!
			DEBUG.Trace( "MinimumReturnCapacity invalid value exception" );
			throw new InvalidValueException();
		}
		else
		{
			// Set the value of the data object
			try
			{
				// A failed write throws at once, so the read-back loop and setSuccessful run only
				// after the device accepted the value.
				theDeviceTranslator.writeToDevice( kObjectId.toString(), value );				
			}
			catch ( Exception ex )
			{
				// Determine the type of Exception thrown by the writeToDevice routine!
				if ( ex instanceof InvalidObjectIdException )
				{
					// The object with the OID passed could not be found!
					throw new InvalidObjectIdException( ex );
				}  // else if
				else if ( ex instanceof InvalidValueException )
				{
					// InvalidValueException thrown
					throw new InvalidValueException( ex );
				}  // else if
				else
				{
					// Device probably lost communication
					throw new CommunicationException( ex );
				}  // else
				
			}
		}
		
		// Read it back as a confirmation that the change was made
		// before proceeding, retrying up to three times
		for ( int i = 0; i < 3; i++ )
		{	
			// Lets read it as a confirmation
			try
			{
				// updateData both confirms the write and updates theCachedValue, which the
				// DataChange below is built from.
				updateData();	
			}
			catch ( Exception ex )
			{
				try
				{
					// Wait 50 msec before trying again
					Thread.sleep( 50 );
				}
				catch ( Exception xx ) // in case we get interrupted
				{}
				
				// Try try again
				continue;
			}
			
			// Stop on the first read-back that does not throw.
			break;
		}

		
		// The set was successful, create a DataChange object
		result = new DataChange( kObjectId, theCachedValue );

		// Mark the set as successful.
		resultObject.setSuccessful( true );
		
		
		// The value was set, return resulting DataChange
		return result;				
	}
	////////////////////////////////////////////////////////////
	//		END IDataObject METHODS					  		  //
	////////////////////////////////////////////////////////////
	
	
	////////////////////////////////////////////////////////////
	//		IUpdateDataObject METHODS FOLLOW				  //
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
			result = getNonCachedData( kObjectId );
			
			// Check to make sure it worked!
			if ( result.hasError() )
			{
				// Unsupported attribute!
				throw new InvalidValueException();
			}
			
		}
		catch ( InvalidObjectIdException ex )
		{
			// The device translator rejected the query: pass it on as an invalid value
			throw new InvalidValueException( ex );
		}
		
		// Check to see if synchronization is needed
		if ( null == theCachedValue || ! theCachedValue.equals( (String)result.getValue() ) )
		{	
			// Synchronization is needed
			theCachedValue = (String)result.getValue();

			// Prepare the Vector to hold the data changes
			changes = new Vector(1);
			changes.addElement( new DataChange( kObjectId, theCachedValue ) );
		}
		
		// Success, return the changes.
		return changes;
	}

	////////////////////////////////////////////////////////////
	//		END IUpdateDataObject METHODS				  	  //
	////////////////////////////////////////////////////////////

} // END CLASS DECLARATION
