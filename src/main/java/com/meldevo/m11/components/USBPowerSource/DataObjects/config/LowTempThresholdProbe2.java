/*
 * Holds a Float low-temperature threshold for the second probe as one data object. The value is
 * persisted in the component's permanent storage under its own key and cached in memory. A value
 * read fills the cache from storage once and then serves the cache, giving an error result if the
 * fill fails. A missing storage entry reads as 0. A write needs a Float whose integer part is
 * 0..80, goes to storage only when the value differs from the cache, and surfaces storage failures
 * as CommunicationException.
 */
package com.meldevo.m11.components.USBPowerSource.DataObjects.config;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.arch.storage.StorageEntryException;
import com.meldevo.m11.components.USBPowerSource.BaseDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.DataChange;
import com.meldevo.m11.components.USBPowerSource.Formatters.NumberFormatter;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IConfiguration;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IWritableDataObject;
import com.meldevo.m11.components.USBPowerSource.NotInitializedException;
import com.meldevo.m11.debug.DEBUG;

public class LowTempThresholdProbe2 extends BaseDataObject implements IReadableDataObject, IWritableDataObject
{
	private String theCurrentValue = null;
	private IPermanentStorage thePermanentStorage;
	private ComponentID theComponentId;
	/**
	 * Empty until the first successful load or write, and availability reflects only this.
	 */
	private Float theCachedValue;

	private static final ObjectId kObjectId = com.meldevo.m11.ds.environment.temperature.LowTempThresholdProbe2.kOid;
	private static final String kConfigurationKey = "LowTempThresholdProbe2";
	private static final String kDataObjectName = "LowTempThresholdProbe2";

	/**
	 * Becomes Float 0.0 whenever the key has no stored entry.
	 */
	private static final int kDefaultValue = 0;

	public LowTempThresholdProbe2( IConfiguration aConfiguration )
	{
		thePermanentStorage = aConfiguration.getPermanentStorage();
		theComponentId = aConfiguration.getComponentId();

		setDataObjectName( kDataObjectName );
		addSupportedOid( kObjectId );
	}

	//IReadableDataObject methods
	// This function returns the data, format, and availability of the data point
	public GetResult getData( ObjectId aObjectId, int aDataType ) 
			throws InvalidObjectIdException, NotInitializedException
	{
		// Only the exact object id registered in the constructor is accepted; null throws
		// InvalidObjectIdException.
		if( ( aObjectId == null ) || ( aObjectId.equals( kObjectId ) == false ) )
		{
			throw new InvalidObjectIdException();
		}

		GetResult result = new GetResult();

		switch( aDataType )
		{
			case 0:
				if( theCachedValue == null )
				{
					try
					{
						// A failed load, including a stored value that is not a Float, is traced
						// and swallowed, and the cache remains null.
						result = getNonCachedData( kObjectId );
						theCachedValue = (Float) result.getValue();
					}
					catch( Exception e)
					{
						DEBUG.Trace("LowTempThresholdProbe2 Exception");
					} 
				}
				// The cache is still empty if the load above failed: that gives an error result.
				if( theCachedValue == null )
				{
					result.setError();
					break;
				}
				// Hands out a new Float built from the cached number, not the cached object.
				result.setValue( new Float( theCachedValue.floatValue() ) );
				break;
			case 1:
				// Reports availability from the cache alone, without attempting a load.
				result.setValue( new Availability( ( theCachedValue != null ) ? true : false) );				
				break;
			case 3:
				result.setValue( new NumberFormatter( this ));
				break;
			default:
				{
					result.setError();
				}
		}

		return result;
	}

	public GetResult getNonCachedData( ObjectId aObjectId ) 
		throws InvalidObjectIdException, CommunicationException
	{
		if( ( aObjectId == null ) || ( aObjectId.equals( kObjectId ) == false ) )
		{
			throw new InvalidObjectIdException();
		}

		GetResult result = new GetResult();
		Float value = new Float( kDefaultValue );
		try
		{
			// The stored object is only cast; unlike setData, no range check is applied when
			// reading.
			value = (Float) thePermanentStorage.readData(
					theComponentId, kConfigurationKey );
		}
		catch ( StorageEntryException e )
		{
			value = new Float( kDefaultValue );
		}
		result.setValue( value );

		return result;
	}

	public DataChange setData( ObjectId aObjectId, Object aObject, SetResult aStatus )
		throws InvalidObjectIdException, CommunicationException, InvalidValueException
	{
		if( ( aObjectId == null ) || ( aObjectId.equals( kObjectId ) == false ) )
		{
			throw new InvalidObjectIdException();
		}

		DataChange change = null;
		// verifyValue receives the cast value, so an object that is not a Float raises
		// ClassCastException at the cast.
		if( ( aObject == null ) || ( verifyValue( (Float)aObject ) == false ) )
		{
			throw new InvalidValueException();
		}
		try
		{
			// Exact equality decides the write: 15.5 over a cached 15.5 writes nothing and returns
			// null, yet still reports success.
			if (( null == theCachedValue ) || ( false == aObject.equals( theCachedValue ) ))
			{
				thePermanentStorage.writeData(
					theComponentId, kConfigurationKey, aObject );

				theCachedValue = (Float) aObject;
				change= new DataChange( aObjectId, theCachedValue);								
			}			
			aStatus.setSuccessful( true );
		}
		catch ( StorageEntryException e )
		{
			DEBUG.Trace("LowTempThresholdProbe2 Storage Entry Exception");
			aStatus.setSuccessful( false );
			// After the status is set unsuccessful, the failure is thrown wrapped, and the cached
			// value is left unchanged.
			throw new CommunicationException( e );
		}
		return change;
	}

	private boolean verifyValue( Float aValue )
	{
		boolean valid = true;

		// intValue drops the fraction toward zero, so 80.5 and -0.9 are accepted while 81.0 and
		// -1.0 are rejected.
		if ( aValue.intValue () > 80 || aValue.intValue() < 0 )
		{
			valid = false;
		}

		return valid;
	}
}
