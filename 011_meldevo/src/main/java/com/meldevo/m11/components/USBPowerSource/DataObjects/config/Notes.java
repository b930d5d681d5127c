/*
 * Holds a free-text note as one data object, persisted in the component's permanent storage under
 * a fixed key and cached in memory. getData serves the value from the cache and loads it through
 * getNonCachedData only while the cache is empty. Loading falls back to the default when storage
 * has no entry or the stored text is null or longer than 255 characters. setData validates the
 * text, always writes it, and returns a DataChange only when it differs from the previous cached
 * value.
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
import com.meldevo.m11.components.USBPowerSource.Formatters.SimpleFormatter;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IConfiguration;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IWritableDataObject;
import com.meldevo.m11.components.USBPowerSource.NotInitializedException;
import com.meldevo.m11.debug.DEBUG;

public class Notes extends BaseDataObject implements IReadableDataObject, IWritableDataObject
{
	private IPermanentStorage thePermanentStorage;
	private ComponentID theComponentId;
	/**
	 * Null until loaded or set; once it holds any string, including the default, availability
	 * reports available.
	 */
	private String theCachedValue;

	private static final String kDataObjectName = "Notes";
	private static final ObjectId  kObjectId = com.meldevo.m11.ds.powersource.identification.Notes.kOid;
	private static final String kConfigurationKey = "Notes";
	private static final String kDefaultValue = "";

	public Notes( IConfiguration aConfiguration )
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
		if( supportsOid( aObjectId ) == false )
		{
			DEBUG.Trace("Notes invalid oid exception" );
			throw new InvalidObjectIdException();
		}
		GetResult result = new GetResult();

		// Type 0 is the value, 1 its availability and 3 a simple formatter; other types give an
		// error result.
		switch( aDataType )
		{
			case 0:
			{
				if( theCachedValue == null )
				{
					// Exceptions from the load are swallowed, so a failed load leaves a null cache
					// and a null value in the result.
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
				// Checks only the cache and never loads, so this is not available until a value
				// read or write has filled it.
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

	public GetResult getNonCachedData( ObjectId aObjectId ) throws InvalidObjectIdException,
			CommunicationException, InvalidValueException
	{
		if( supportsOid( aObjectId ) == false )
		{
			DEBUG.Trace("Notes invalid oid exception" );
			throw new InvalidObjectIdException();
		}
		GetResult result = new GetResult();
		String value = kDefaultValue;

		try
		{
			value = (String) thePermanentStorage.readData(
					theComponentId, kConfigurationKey );
			// A stored note of 256 characters fails this check, and the default is returned
			// instead of an error.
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
			DEBUG.Trace("Notes invalid oid exception" );
			throw new InvalidObjectIdException();
		}
		// The instanceof test runs before the cast in the last condition, so non-String input
		// throws InvalidValueException instead of ClassCastException.
		if( ( null == aStatus ) || ( null == aObject ) || ( false == ( aObject instanceof String)) || 
				( false == ( validateResponse( (String)aObject ) ) ) )
		{
			DEBUG.Trace("Notes Verification failed" );
			throw new InvalidValueException();
		}
		String temp = (String)aObject;
		DataChange change = null;
		// Compare against the previous value before it is overwritten below
		boolean changed = ( null == theCachedValue ) || ( false == temp.equals( theCachedValue ) );

		try
		{
			// The write happens even when the text equals the cached one, so every accepted call
			// rewrites storage.
			thePermanentStorage.writeData(theComponentId, kConfigurationKey, temp);
			theCachedValue = temp;
		}
		catch ( StorageEntryException e )
		{
			DEBUG.Trace("Notes Storage Entry Exception" );
			aStatus.setSuccessful( false );
			// The cache assignment above is skipped on failure, so the old value stays cached
			// while the wrapped exception propagates.
			throw new CommunicationException( e );
		}
		if ( changed )
		{
			// Repeating the same text still succeeds but returns a null change.
			change  = new DataChange( aObjectId, theCachedValue );
		}
		aStatus.setSuccessful( true );
		return change;
	}
		
	private boolean validateResponse( String aValue )
	{
		// Null fails and the limit is inclusive: 255 characters pass, 256 fail.
		return (( null != aValue ) && ( aValue.length() <= 255 )) ;
	}
}
