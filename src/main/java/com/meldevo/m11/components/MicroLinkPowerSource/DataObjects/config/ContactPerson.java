/*
 * Exposes a contact-person string as a readable and writable data object, persisted in permanent
 * storage under the component's id and a fixed key. getData serves the value from theCachedValue,
 * filling it lazily through getNonCachedData. setData validates a new string, writes it to
 * storage, updates the cache and returns a DataChange. All public methods are synchronized on the
 * instance, which guards the cache between reads and writes. Null strings and strings over 32
 * characters are rejected on write and replaced by the empty default on read.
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
import com.meldevo.m11.components.MicroLinkPowerSource.Formatters.SimpleFormatter;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IConfiguration;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IWritableDataObject;
import com.meldevo.m11.debug.M11Debug;

public class ContactPerson extends BaseDataObject implements IReadableDataObject, IWritableDataObject
{
	// It handles all data reading and writing for the contact person through Permanent Storage Manager
	//
	private IPermanentStorage	thePermanentStorage;
	private ComponentID				theComponentId;

    // CACHE VALUES
	private String theCachedValue;
	
	
	// CONST DATA OBJECT DATA
	private final static String			kDataObjectName			= "ContactPerson";
	private final static ObjectId			kObjectId					= com.meldevo.m11.ds.powersource.identification.ContactPerson.kOid;
	
	// CONST ENDPIONT DATA
	private final static String 			kConfigurationKey		= "ContactPerson";
	private final static String 			kDefaultValue			= "";
	
	
	
	/*************************************************************************\
	*-------------------------------------------------------------------------*
	*  Description: Constructor
	*-------------------------------------------------------------------------*
	\*************************************************************************/
	public ContactPerson(IConfiguration config)
	{ 
		// Storage and component id are fetched once here; every read and write below uses this
		// pair together with kConfigurationKey.
		thePermanentStorage 	= config.getPermanentStorage();	
		theComponentId 			= config.getComponentId();
		
		setDataObjectName( kDataObjectName );
		
		addSupportedOid( kObjectId );
		
		return;
	}
	
	
	
	/**
	 * iResponseMask selects the answer: 0 the value, 1 its availability, 3 a SimpleFormatter over
	 * this object; any other mask, including 2, sets the error flag on the result.
	 */
	public synchronized GetResult getData( ObjectId objectId, int iResponseMask ) throws InvalidObjectIdException, NotInitializedException
	{
		GetResult getResult;
		
		if ( !supportsOid( objectId ) )
		{
			if(M11Debug.Development) M11Debug.log("ContactPerson invalid oid exception");
			throw  new InvalidObjectIdException();
		}
		getResult = new GetResult();
		switch( iResponseMask )
		{ 
			case 0:	// value
				// If the read throws, the exception is swallowed and the result created before the
				// switch is returned with a null value; the cache stays null, so the next value
				// request retries the read.
				if(null == theCachedValue)	// If it is not cached yet, read it from the raw data object
				{
					try
					{
						getResult = getNonCachedData( kObjectId );
						theCachedValue = (String)getResult.getValue();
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

				getResult.setValue( new SimpleFormatter(this) );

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
		String			value;
		
		if ( !supportsOid( objectId ) )
		{
			if(M11Debug.Development)  M11Debug.log("ContactPerson invalid oid exception");
			throw  new InvalidObjectIdException();
		}
		getResult 	= new GetResult();
		value 		= "";
		try
		{
			value = (String)thePermanentStorage.readData( theComponentId, kConfigurationKey );
			// A null or over-long stored value is replaced by the empty default, as is a missing
			// entry; the default is only returned, never written back to storage.
			if( !validateResponse( value ) )
			{
				value = kDefaultValue;				
			}				
		}
		catch( StorageEntryException storageEntryException )
		{
			value = kDefaultValue;				
		}
		
		getResult.setValue(value);

		return getResult;		
	}

	
	
	public synchronized DataChange setData( ObjectId objectId, Object value, SetResult result ) throws InvalidObjectIdException, CommunicationException, InvalidValueException
	{
		if ( !supportsOid( objectId ) )
		{
			if(M11Debug.Development) M11Debug.log("ContactPerson invalid oid exception");
			throw  new InvalidObjectIdException();
		}
		
		// All four checks must pass; a null result, a non-String value or a string over 32
		// characters falls through to InvalidValueException, so an invalid value never reaches
		// storage or the cache.
		if( null!=result && null!=value && value instanceof String && validateResponse( (String)value ) )
		{
			String			newContactPerson		= (String)value;
			DataChange 	dataChange					= null;
			
			try
			{
				// An equal value skips the write and returns a null DataChange but still reports
				// success; while the cache is empty, even an unchanged value is written again.
				if( null != theCachedValue && newContactPerson.equals( theCachedValue ) )
				{
					// Do nothing, the requested value is the same as the cached one
				}
				else
				{				
					thePermanentStorage.writeData( theComponentId, kConfigurationKey, newContactPerson );
					// The cache changes only after writeData returns, so a StorageEntryException
					// keeps the old cached value, reports failure and returns null.
					theCachedValue = newContactPerson;
					
					// give a notification as data object value has changed after a set op.
					dataChange = new DataChange( objectId, theCachedValue );
				}
				result.setSuccessful(true);
			}
			catch( StorageEntryException storageEntryException )
			{
				if(M11Debug.Development)  M11Debug.log("ContactPerson Storage Entry Exception");
				result.setSuccessful(false);
			}		
			return dataChange;
		}	
		if(M11Debug.Development) M11Debug.log("ContactPerson Verification failed");
		throw new InvalidValueException();
	}
	
	
	
	/**
	 * Accepts any non-null string of 0 to 32 characters; the empty string passes, so the empty
	 * default is itself valid.
	 */
	private boolean validateResponse( String value )
	{
		boolean bValid = true;
		
		// Validate if the value is in correct length
		if( null == value || value.length() > 32 )
		{
			bValid = false;
		}

		return bValid;		
	}
}
