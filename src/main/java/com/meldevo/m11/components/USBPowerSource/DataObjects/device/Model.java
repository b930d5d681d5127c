package com.meldevo.m11.components.USBPowerSource.DataObjects.device;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.components.USBPowerSource.BaseDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.DataChange;
import com.meldevo.m11.components.USBPowerSource.Formatters.SimpleFormatter;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IUpdatableDataObject;
import com.meldevo.m11.components.USBPowerSource.NotInitializedException;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.ds.powersource.identification.ModelName;
import com.meldevo.util.OEMDebug.OEMDebug;

import java.util.Vector;

/**
 * Read-only data object whose String value is the model name, cached by updateData.
 */
public class Model extends BaseDataObject
		implements IReadableDataObject, IUpdatableDataObject {
	
	// The Device Translator for this Data Object
	private IDeviceTranslator theDeviceTranslator;
	/**
	 * Stays null until the first successful updateData, so attribute 0 throws
	 * NotInitializedException and attribute 1 reports not available.
	 */
	private String theCachedValue;
	
	// The data object name
	private static final String kDataObjectName = "Model";
	
	private static final ObjectId kObjectId = ModelName.kOid;
	
	
	public Model( IDeviceTranslator deviceTranslator )
	{
		super();
		
		theDeviceTranslator = deviceTranslator;
		
		// Set up the common portions of this Data Object
		setDataObjectName( kDataObjectName );
		// Not dynamic, so the model name is treated as fixed once read.
		setDynamic( false );		

		// Registering the OID is what lets the supportsOid checks below accept kObjectId.
		addSupportedOid( kObjectId );
	}
	
	
	////////////////////////////////////////////////////////////
	//			IDataObject METHODS FOLLOW					  //
	////////////////////////////////////////////////////////////
	@Override
	public GetResult getData( ObjectId oid,
                              int   attribute )
		throws InvalidObjectIdException, NotInitializedException
	{
		// Holds the resulting attribute
		GetResult result = null;
		
		// Make sure this is a supported OID
		if ( ! supportsOid( oid ) )
		{
			DEBUG.Trace( "Model invalid oid exception" );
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
			
			// A plain text formatter, since the value is a String rather than a number.
			case 3: // value formatter
			{
				result.setValue( new SimpleFormatter( this ) );
			} break;
			
			// Attribute 2 (selection list) and any unknown attribute come back as an error flag,
			// not as an exception.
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
			DEBUG.Trace( "Model invalid oid exception" );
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
			DEBUG.Trace( "Model invalid type " + v );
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
		
		// Check to see if synchronization is needed
		if ( null == theCachedValue || ! theCachedValue.equals( (String)result.getValue() ) )
		{	
			// Synchronization is needed
			if (OEMDebug.OEM)
				OEMDebug.log((String)result.getValue());
			
			// The new name is logged only when the OEM debug flag is on, and only when it differs
			// from the cached one.
			theCachedValue = (String)result.getValue();

			// Prepare the Vector to hold the data changes
			changes = new Vector(1);
			changes.addElement( new DataChange( kObjectId, theCachedValue ) );
		}
		
		// Success, return the changes.
		return changes;
	}

	////////////////////////////////////////////////////////////
	//	END IUpdatableDataObject METHODS				  	  //
	////////////////////////////////////////////////////////////

} // END CLASS DECLARATION
