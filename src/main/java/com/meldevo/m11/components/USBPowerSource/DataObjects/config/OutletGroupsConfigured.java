/*
 * Exposes a fixed flag saying outlet groups are configured, as one read-only data object with no
 * storage behind it. getData fills its cache once from getNonCachedData, which yields the string
 * "1", and serves that cache afterwards. setData only checks the object id and returns null
 * without changing anything. All three methods are synchronized on the instance, so the cache fill
 * in getData cannot interleave with the other calls.
 */
package com.meldevo.m11.components.USBPowerSource.DataObjects.config;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.USBPowerSource.BaseDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.DataChange;
import com.meldevo.m11.components.USBPowerSource.Formatters.SimpleFormatter;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IWritableDataObject;
import com.meldevo.m11.components.USBPowerSource.NotInitializedException;
import com.meldevo.m11.debug.M11Debug;

public class OutletGroupsConfigured extends BaseDataObject implements IReadableDataObject, IWritableDataObject
{
	/**
	 * Null until the first value read fills it; availability reads not available until then.
	 */
	private String theCachedValue;

	private static final String kDataObjectName = "OutletGroupsConfigured";
	private static final ObjectId  kObjectId = com.meldevo.m11.ds.powersource.microlink.OutletGroupsConfigured.kOid;
	/**
	 * The only value getNonCachedData returns.
	 */
	private static final String kTrue = "1";

	public OutletGroupsConfigured()
	{
		setDataObjectName( kDataObjectName );
		addSupportedOid( kObjectId );
	}

	//IReadableDataObject methods
	// This function returns the data, format, and availability of the data point
	public synchronized GetResult getData( ObjectId aObjectId, int aDataType ) 
			throws InvalidObjectIdException, NotInitializedException
	{
		if( supportsOid( aObjectId ) == false )
		{
			// The message is logged only when M11Debug.Development is true; the exception is
			// thrown either way.
			if( M11Debug.Development == true )
			{
				M11Debug.log( "OutletGroupsConfigured invalid oid exception" );
			}
			throw new InvalidObjectIdException();
		}
		GetResult result = new GetResult();

		switch( aDataType )
		{
			case 0:
			{
				if( theCachedValue == null )
				{
					// Any exception from the load is swallowed, leaving the cache and the returned
					// value null.
					try
					{
						result = getNonCachedData( kObjectId );
						theCachedValue = (String)result.getValue();
					}
					catch( Exception e)
					{
					}
				}
				result.setValue( theCachedValue );
				break;
			}
			case 1:
				// Checks only the cache, so this reports not available until a value read has
				// happened.
				result.setValue( ( null == theCachedValue ) ? kNotAvailable : kAvailable );
				break;
			case 3:
				result.setValue( new SimpleFormatter(this) );
				break;
			default:
			{
				result.setError();
			}
		}

		return result;
	}

	public synchronized GetResult getNonCachedData( ObjectId aObjectId ) throws InvalidObjectIdException,
			CommunicationException, InvalidValueException
	{
		if( supportsOid( aObjectId ) == false )
		{
			if( M11Debug.Development == true )
			{
				M11Debug.log( "OutletGroupsConfigured invalid oid exception" );
			}
			throw new InvalidObjectIdException();
		}
		GetResult result = new GetResult();

		// Always reports outlet groups as configured
		result.setValue( kTrue );
		return result;
	}

	/**
	 * Leaves aStatus untouched and produces no DataChange, whatever aObject holds; only an
	 * unsupported id raises an exception.
	 */
	public synchronized DataChange setData( ObjectId aObjectId, Object aObject, SetResult aStatus )
		throws InvalidObjectIdException, CommunicationException, InvalidValueException
	{
		if( supportsOid( aObjectId ) == false )
		{
			if( M11Debug.Development == true )
			{
				M11Debug.log( "OutletGroupsConfigured invalid oid exception" );
			}
			throw new InvalidObjectIdException();
		}

		// Read-only; the value is never changed
		return null;
	}
}
