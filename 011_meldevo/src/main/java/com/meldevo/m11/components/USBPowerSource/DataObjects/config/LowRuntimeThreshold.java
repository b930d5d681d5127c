/*
 * Holds an integer runtime threshold as one data object under a single object id. The value is
 * stored in the component's permanent storage under a fixed key and kept in an in-memory cache. A
 * value read loads from storage only while the cache is empty, and the cache answers from then on.
 * getNonCachedData falls back to 5 when storage has no entry or holds a number outside 0..70.
 * setData accepts only an Integer in that range and writes it only when it differs from the cache.
 */
package com.meldevo.m11.components.USBPowerSource.DataObjects.config;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.arch.storage.StorageEntryException;
import com.meldevo.m11.components.USBPowerSource.BaseDataObject;
import com.meldevo.m11.components.USBPowerSource.DataChange;
import com.meldevo.m11.components.USBPowerSource.Formatters.NumberFormatter;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IConfiguration;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IWritableDataObject;
import com.meldevo.m11.components.USBPowerSource.NotInitializedException;
import com.meldevo.m11.debug.DEBUG;

public class LowRuntimeThreshold extends BaseDataObject implements IReadableDataObject, IWritableDataObject
{
	private IPermanentStorage thePermanentStorage;
	private ComponentID theComponentId;
	/**
	 * Null until the first successful load or write; data type 1 reports not available while it
	 * stays null.
	 */
	private Integer theCachedValue;
	
	private static final String kDataObjectName = "LowRuntimeThreshold";
	private static final ObjectId  kObjectId = com.meldevo.m11.ds.powersource.battery.LowRuntimeThreshold.kOid;
	private static final String kConfigurationKey = "LowRuntimeThreshold";
	/**
	 * Used when storage has no entry or an out-of-range number; it lies inside the 0..70 range
	 * that validateResponse allows.
	 */
	private static final Integer kDefaultValue = new Integer (5);
	
	//Define Max Value
	private static final int kMaxValue = 70;


	/**
	 * Takes storage and component id from the configuration, then registers the object id so that
	 * supportsOid accepts it in every method.
	 */
	public LowRuntimeThreshold( IConfiguration aConfiguration )
	{
		thePermanentStorage = aConfiguration.getPermanentStorage();
		theComponentId = aConfiguration.getComponentId();
		
		setDataObjectName( kDataObjectName );
		addSupportedOid( kObjectId );
	}

	//IReadableDataObject methods
	// This function returns the data, format, and availability of the data point
	public GetResult getData( ObjectId aObjectId, int aDataType ) throws InvalidObjectIdException,
		NotInitializedException
	{
		if( supportsOid( aObjectId ) == false )
		{
			DEBUG.Trace("LowRuntimeThreshold invalid oid exception");
			throw new InvalidObjectIdException();
		}
		GetResult result = new GetResult();

		// Type 0 is the value, 1 its availability and 3 a formatter; any other type gives an error
		// result.
		switch( aDataType )
		{
			case 0:
				{
					if( theCachedValue == null )
					{
						// Any exception from the load is swallowed, leaving the cache null, so the
						// result carries a null value.
						try
						{
							result = getNonCachedData( kObjectId );
							theCachedValue = (Integer)result.getValue();
						}
						catch( Exception e)
						{
						}
					}
					result.setValue( theCachedValue );
					break;
				}
			case 1:
				// Only reflects whether the cache is filled and triggers no load, so it reads not
				// available before the first value read or write.
				result.setValue( ( null == theCachedValue ) ? kNotAvailable : kAvailable );
				break;
			case 3:
				result.setValue( new NumberFormatter(this) );
				break;
			default:
				{
					result.setError();
				}
		}

		return result;
	}

	public GetResult getNonCachedData( ObjectId aObjectId ) throws InvalidObjectIdException,
			CommunicationException, InvalidValueException
	{
		if( supportsOid( aObjectId ) == false )
		{
			DEBUG.Trace("LowRuntimeThreshold invalid oid exception");
			throw new InvalidObjectIdException();
		}
		GetResult result = new GetResult();
		Integer value = kDefaultValue;		

		try
		{
			value = (Integer) thePermanentStorage.readData(
					theComponentId, kConfigurationKey );
			// A stored 71, for example, fails the range check and is replaced by 5 rather than
			// raising an error.
			if ( validateResponse( value ))
			{		
				// Value OK.
			}
			else
			{
				value = kDefaultValue;
			}
		}
		catch ( StorageEntryException e )
		{
			value = kDefaultValue;		
		}
				
		result.setValue( value );
		return result;
	}

	public DataChange setData( ObjectId aObjectId, Object aObject, SetResult aStatus )
		throws InvalidObjectIdException, CommunicationException, InvalidValueException
	{
		if( supportsOid( aObjectId ) == false )
		{
			DEBUG.Trace("LowRuntimeThreshold invalid oid exception" );
			throw new InvalidObjectIdException();
		}
		// The conditions run left to right, so the instanceof test guards the cast in the last
		// one. A null status, a null or non-Integer object, or a value outside 0..70 throws before
		// storage is touched.
		if( ( null == aStatus ) || ( null == aObject ) || ( false == ( aObject instanceof Integer )) || 
				( false == ( validateResponse( (Integer)aObject ) ) ) )
		{
			DEBUG.Trace("LowRuntimeThreshold Verification failed" );
			throw new InvalidValueException();
		}
		Integer temp = (Integer)aObject;
		DataChange change = null;

		try
		{
			// An equal value skips the write and returns a null change but still reports success;
			// setting 10 twice writes once.
			if (( null == theCachedValue ) || ( false == temp.equals(theCachedValue) ))
			{
				thePermanentStorage.writeData(theComponentId, kConfigurationKey, temp );
				// The cache is assigned only after writeData returns, so a failed write keeps the
				// old cached value.
				theCachedValue = temp;
				change  = new DataChange( aObjectId, theCachedValue );								
			}			
			aStatus.setSuccessful( true );
		}
		catch ( StorageEntryException e )
		{
			// A storage failure is reported only through aStatus, not thrown, and the method
			// returns null.
			DEBUG.Trace("LowRuntimeThreshold Storage Entry Exception" );
			aStatus.setSuccessful( false );
		}
		return change;
	}
	
	private boolean validateResponse( Integer aValue )
	{
		boolean status = true;

		// Both ends are inclusive: 0 and 70 pass, -1 and 71 fail.
		if (( aValue.intValue() < 0 ) || ( aValue.intValue() > kMaxValue ))
		{
			status = false;
		}			
		return status;
	}
}
