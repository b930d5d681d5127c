/*
 * Keeps an internal temperature warning threshold as a Float in permanent storage under a fixed
 * key for the component, with 65 as the default. getData serves theCachedValue, which it fills
 * once from getNonCachedData. setData checks a new value's range, writes it to storage, updates
 * the cache and returns a DataChange for the new value. Methods are synchronized on the instance,
 * so cache reads and updates are serialized. Accepted values have an integer part from 0 to 80.
 */
package com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.config;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.arch.storage.StorageEntryException;
import com.meldevo.m11.components.MicroLinkPowerSource.BaseDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.DataChange;
import com.meldevo.m11.components.MicroLinkPowerSource.Exceptions.NotInitializedException;
import com.meldevo.m11.components.MicroLinkPowerSource.Formatters.NumberFormatter;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IConfiguration;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IWritableDataObject;
import com.meldevo.m11.debug.DEBUG;

public class InternalTempWarningThreshold extends BaseDataObject implements IReadableDataObject, IWritableDataObject
{
	// It handles all data reading and writing for the internal temperature warning threshold through Permanent Storage Manager

	private IPermanentStorage	thePermanentStorage;
	private ComponentID			theComponentId;


		
	// CACHE VALUES
	private Float	theCachedValue;


    // CONST ENDPIONT DATA
    private final static ObjectId kObjectId = com.meldevo.m11.ds.powersource.device.InternalTempWarningThreshold.kOid;
    private final static String kDataObjectName = "InternalTempWarningThreshold";
	private final static String kConfigurationKey = "InternalTempWarningThreshold";
	/**
	 * Returned whenever storage has no entry or holds a value outside 0 to 80.
	 */
	private final static Float 	kDefaultValue = (new Float((float)65));

	/**
	 * Constructor
	 */
	public InternalTempWarningThreshold(IConfiguration config)
	{ 
		thePermanentStorage 	= config.getPermanentStorage();	
		theComponentId 			= config.getComponentId();
		
		setDataObjectName(kDataObjectName);
		
		addSupportedOid(kObjectId);
		
		return;
	}
	
	
	
	public synchronized GetResult getData( ObjectId objectId, int iResponseMask ) throws InvalidObjectIdException, NotInitializedException
	{
		GetResult getResult;
		
		if ( !supportsOid( objectId ) )
		{
			DEBUG.Trace("InternalTempWarningThreshold invalid oid exception");
			throw  new InvalidObjectIdException();
		}
		getResult = new GetResult();
		// Mask 0 returns the value, 1 its availability and 3 a NumberFormatter bound to this
		// object; any other mask sets the error flag.
		switch( iResponseMask )
		{ 
			case 0:	// value
				if(null == theCachedValue)	// If it is not cached yet, read it from the raw data object
				{
					try
					{
						// A thrown exception is swallowed, leaving the earlier result with a null
						// value and the cache empty, so a later value request tries the read
						// again.
						getResult = getNonCachedData( kObjectId );
						theCachedValue = (Float)getResult.getValue();
					}
					catch( Exception exception )
					{
						// Ignore error, the value stays unavailable
					}
				}				
				getResult.setValue( theCachedValue );
				return getResult;
				
			case 1:	// value availability
				getResult.setValue( null == theCachedValue ?  BaseDataObject.kNotAvailable :  BaseDataObject.kAvailable );
				break;
				
			case 3:	// formatter

				getResult.setValue( new NumberFormatter( this ) );

				break;
				
			default:
				getResult.setError();
				break;					
		}
		return getResult;
	}
	
	
	
	public synchronized GetResult getNonCachedData( ObjectId objectId ) throws InvalidObjectIdException, CommunicationException, InvalidValueException
	{
		GetResult 	getResult;
		Float			value;
		
		if ( !supportsOid( objectId ) )
		{
			DEBUG.Trace( "InternalTempWarningThreshold invalid oid exception");
			throw  new InvalidObjectIdException();
		}
		getResult 	= new GetResult();
		value	= kDefaultValue;
		{
			try
			{
				value = (Float)thePermanentStorage.readData( theComponentId, kConfigurationKey );
				// An out-of-range stored value, e.g. -5.0, is returned as 65; only the result
				// carries the default, and storage keeps the old entry.
				if( !validateResponse( value ) )
				{
					value = kDefaultValue;					
				}				
			}
			catch( StorageEntryException storageEntryException )
			{
				value = kDefaultValue;
			}
		}
		
		getResult.setValue(value);

		return getResult;		
	}

	
	
	public synchronized DataChange setData( ObjectId objectId, Object value, SetResult result ) throws InvalidObjectIdException, CommunicationException, InvalidValueException
	{
		if ( !supportsOid( objectId ) )
		{
			DEBUG.Trace("InternalTempWarningThreshold invalid oid exception");
			throw  new InvalidObjectIdException();
		}
		
		// Non-Float values, a null result or a value outside the range all end in
		// InvalidValueException without a storage write.
		if( null!=result && null!=value && value instanceof Float && validateResponse( (Float)value ) )
		{
			Float			newValue			= (Float)value;
			DataChange 	dataChange			= null;
			
			try
			{
				// When the cache already holds an equal value, nothing is written, success is
				// reported and a null DataChange is returned.
				if( null != theCachedValue && newValue.equals( theCachedValue ) )
				{
					// Do nothing, the requested value is the same as the cached one
				}
				else
				{				
					thePermanentStorage.writeData( theComponentId, kConfigurationKey, newValue );
					// Updating the cache only after the write succeeds means a
					// StorageEntryException leaves the cached value unchanged and reports failure.
					theCachedValue = newValue;
					
					// give a notification as data object value has changed after a set op.
					dataChange = new DataChange( objectId, theCachedValue );
				}
				result.setSuccessful(true);
			}
			catch( StorageEntryException storageEntryException )
			{
				DEBUG.Trace("InternalTempWarningThreshold Storage Entry Exception");
				result.setSuccessful(false);
			}		
			return dataChange;
		}	
		DEBUG.Trace("InternalTempWarningThreshold Verification failed");
		throw new InvalidValueException();
	}
	
	
	
	private boolean validateResponse( Float value )
	{
        boolean  bValid = true;
 		
		// Validate if the value is in range
		if( value.intValue() > 80 || value.intValue() < 0 )
		{
			bValid = false;
		}

        return bValid;
	}
}
