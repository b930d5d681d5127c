/*
 * Keeps a high internal temperature threshold as a Float in permanent storage under a fixed key
 * for the component, with 80 as the default. getData fills theCachedValue once through
 * getNonCachedData and then serves the cache. setData range-checks a new value, writes it, updates
 * the cache and returns a DataChange that carries it. Methods are synchronized on the instance,
 * which guards the cache between reads and writes. Accepted values have an integer part from 0 to
 * 80.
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

public class HiInternalTempThreshold extends BaseDataObject implements IReadableDataObject, IWritableDataObject
{
	// It handles all data reading and writing for the high internal temperature threshold through Permanent Storage Manager

	private IPermanentStorage	thePermanentStorage;
	private ComponentID			theComponentId;


	// CACHE VALUES
	private Float	theCachedValue;


	// CONST DATA OBJECT DATA
    private final static String kDataObjectName = "HiInternalTempThreshold";
	private final static ObjectId kObjectId = com.meldevo.m11.ds.powersource.device.HiInternalTempThreshold.kOid;

	// CONST ENDPIONT DATA
	private final static String 		kConfigurationKey	= "HiInternalTempThreshold";
	/**
	 * Used for a missing entry and for a stored value outside the validated range; it is also the
	 * top of that range.
	 */
	private final static Float 		kDefaultValue		= new Float((float)80);




	/**
	 * Constructor
	 */
	public HiInternalTempThreshold(IConfiguration config)
	{ 
		thePermanentStorage 	= config.getPermanentStorage();	
		theComponentId 			= config.getComponentId();
		
		setDataObjectName( kDataObjectName );
		
		addSupportedOid( kObjectId );
		
		return;
	}
	
	
	
	public synchronized GetResult getData( ObjectId objectId, int iResponseMask ) throws InvalidObjectIdException, NotInitializedException
	{
		GetResult getResult;
		
		if ( !supportsOid( objectId ) )
		{
			DEBUG.Trace ("HiInternalTempThreshold invalid oid exception");
			throw  new InvalidObjectIdException();
		}
		getResult = new GetResult();
		// Mask 0 returns the value, 1 its availability, 3 a NumberFormatter over this object;
		// other masks mark the result as an error.
		switch( iResponseMask )
		{ 
			case 0:	// value
				if(null == theCachedValue )	// If it is not cached yet, read it from the raw data object
				{
					try
					{
						// If the read throws, the result created before the switch is kept and
						// given the still-null cache, so the caller sees null and the next value
						// request retries.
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
			DEBUG.Trace("HiInternalTempThreshold invalid oid exception");
			throw  new InvalidObjectIdException();
		}
		getResult 	= new GetResult();
		value 		= kDefaultValue;
		{
			try
			{
				value = (Float)thePermanentStorage.readData( theComponentId, kConfigurationKey );
				// A stored value that fails the range check, e.g. 95.0, is returned as 80 instead;
				// the default is not written back to storage.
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
			DEBUG.Trace( "HiInternalTempThreshold invalid oid exception");
			throw  new InvalidObjectIdException();
		}
		
		// A value of another type such as Integer, a null result or an out-of-range Float is
		// rejected with InvalidValueException before storage is touched.
		if( null!=result && null!=value && value instanceof Float && validateResponse( (Float)value ) )
		{
			Float			newValue			= (Float)value;
			DataChange 	dataChange			= null;
			
			try
			{
				// A value equal to the cache skips the write and returns a null DataChange while
				// still reporting success.
				if( null != theCachedValue && newValue.equals( theCachedValue ) )
				{
					// Do nothing, the requested value is the same as the cached one
				}
				else
				{				
					thePermanentStorage.writeData( theComponentId, kConfigurationKey, newValue );
					// The cache is set only after writeData succeeds, so a StorageEntryException
					// keeps the previous cached value and reports failure.
					theCachedValue = newValue;
					
					// give a notification as data object value has changed after a set op.
					dataChange = new DataChange( objectId, theCachedValue );
				}
				result.setSuccessful(true);
			}
			catch( StorageEntryException storageEntryException )
			{
				DEBUG.Trace( "HiInternalTempThreshold Storage Entry Exception");
				result.setSuccessful( false );
			}		
			return dataChange;
		}	
		DEBUG.Trace( "HiInternalTempThreshold Verification failed" );
		throw new InvalidValueException();
	}
	
	
	
	private boolean validateResponse( Float value )
	{
		boolean bValid = true;
		
		// Validate if the value is in range
		if( value.intValue() > 80 || value.intValue() < 0 )
		{
			bValid = false;
		}

        return bValid;
	}
}
