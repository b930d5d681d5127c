/*
 * Exposes one writable device configuration value as a String, with a cache that updateData
 * refreshes. getData answers from the cache, except for the allowed-values attribute, which it
 * asks the device translator for on every call. getNonCachedData queries the translator and
 * accepts only String replies. setData writes a new String through the translator, then calls
 * updateData so the cache holds what the device reports after the write, and returns a DataChange
 * built from that cache.
 */
package com.meldevo.m11.components.USBPowerSource.DataObjects.device;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.USBPowerSource.BaseDataObject;
import com.meldevo.m11.components.USBPowerSource.DataChange;
import com.meldevo.m11.components.USBPowerSource.Formatters.NumberFormatter;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IUpdatableDataObject;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IWritableDataObject;
import com.meldevo.m11.components.USBPowerSource.NotInitializedException;
import com.meldevo.m11.debug.DEBUG;

import java.util.Vector;

public class HighTransferVoltage
	extends
		BaseDataObject
	implements
		IReadableDataObject,
		IUpdatableDataObject,
		IWritableDataObject
{

	private IDeviceTranslator	theDeviceTranslator;
	/**
	 * Written only by updateData; null until the first successful refresh.
	 */
	private String				theCachedValue;

	private static final String		kDataObjectName	= "HighTransferVoltage";
	private static final ObjectId	kObjectId		= com.meldevo.m11.ds.powersource.configuration.HighTransferVoltage.kOid;
	
	
//  Methods
//  -------
	public HighTransferVoltage(
			IDeviceTranslator translator
			)
	{
		theDeviceTranslator = translator;
		
		setDataObjectName( kDataObjectName );
		setDynamic( true );
		
		addSupportedOid( kObjectId );
	}  //  end of constructor: HighTransferVoltage


	public GetResult getData( ObjectId oid, int attribute )
		throws InvalidObjectIdException, NotInitializedException
	{
		if( false == supportsOid( oid ))
		{
			DEBUG.Trace( "HighTransferVoltage invalid oid exception" );
			throw new InvalidObjectIdException();  
		}
		
		GetResult getResult = new GetResult();
		switch( attribute ) 
		{
			case 0:	//	value
				// Until updateData has cached a value, reading it throws NotInitializedException
				// instead of returning null.
				if( null == theCachedValue )
				{
					throw new NotInitializedException();
				}
				getResult.setValue( theCachedValue );
				break;
			case 1:	//	availability
				getResult.setValue( null == theCachedValue ? kNotAvailable : kAvailable );
				break;
			case 2:	//	allowed values
				// Not cached: every request for this attribute goes to the translator.
				getResult.setValue( theDeviceTranslator.getAllowedValues( kObjectId.toString()));
				break;
			case 3:	//	formatter
				getResult.setValue( 
					new NumberFormatter( this ));
				break;
			default:
				// Unknown attribute codes return an error-flagged result instead of throwing.
				getResult.setError();
				break;
		}
		return getResult;
		
	}  //  end of method: getData


	public GetResult getNonCachedData( ObjectId oid )
			throws InvalidObjectIdException, CommunicationException, InvalidValueException 
	{
				
		if( false == supportsOid( oid ))
		{
			DEBUG.Trace( "HighTransferVoltage invalid oid exception" );
			throw new InvalidObjectIdException();
		}
		
		GetResult getResult = new GetResult();
		Object value = null;
		try
		{
			// Only one oid is registered, so querying by the constant is the same as querying by
			// the argument.
			value = theDeviceTranslator.queryDevice( kObjectId.toString());
		}
		catch( Exception e )
		{
			// Translator exceptions of the two known kinds are replaced by new instances without
			// message or cause; anything else becomes CommunicationException.
			if( e instanceof InvalidValueException )
				throw new InvalidValueException(); 
			else if( e instanceof InvalidObjectIdException )
				throw (new InvalidObjectIdException()); 
			else 
				throw new CommunicationException(); 
		}
		// A null or non-String reply is logged with its value and rejected.
		if( value instanceof String )
		{
			getResult.setValue(( String )value ); 
		}
		else
		{
			DEBUG.Trace( "HighTransferVoltage invalid type " + value );
			throw new InvalidValueException();
		}
		
		return getResult;
	}


	public DataChange setData( ObjectId oid, Object newValue, SetResult setResult )
			throws 	InvalidObjectIdException, 
            		CommunicationException,
					InvalidValueException
	{
		DataChange dataChange = null;
		if( false == supportsOid( oid ))
		{
			DEBUG.Trace( "HighTransferVoltage invalid oid exception" );
			throw new InvalidObjectIdException();  
		}
		// A SetResult and a non-null String value are both required before anything is written to
		// the device.
		if(   ( null == setResult )
				|| ( null == newValue )
				|| ( false == (newValue instanceof String )))
		{
			DEBUG.Trace( "HighTransferVoltage invalid value exception" );
			throw new InvalidValueException();
		}
		try
		{
			// If the write throws, the method leaves here and setResult is never marked
			// successful.
			theDeviceTranslator.writeToDevice( kObjectId.toString(), newValue );
		}
		catch( Exception e )
		{
			if( e instanceof InvalidObjectIdException )
				throw new InvalidObjectIdException(); 
			else if( e instanceof InvalidValueException )
				throw new InvalidValueException(); 
			else  
				throw new CommunicationException(); 
		}
		try
		{
			// Re-reads the device so the cache and the returned DataChange show the stored value;
			// if the refresh fails, the DataChange carries the previous cached value.
			updateData();
		}
		catch( Exception e )
		{
			// ignored
		}
		// report the cached value as refreshed after the write
		dataChange = new DataChange( kObjectId, theCachedValue ); 
		// Reached only when the write returned without an exception.
		setResult.setSuccessful(true);
		return dataChange;
	}  //  end of method: setData


	public Vector updateData()
		throws InvalidValueException,
			CommunicationException
	{
		GetResult getResult = null;
		String currentValue = null;
		Vector events = null;
		try
		{
			getResult = getNonCachedData( kObjectId );
			if( getResult.hasError())
			{
				throw new InvalidValueException();
			}
		}
		catch( InvalidObjectIdException e )
		{
			// not needed
		}
		currentValue = ( String )getResult.getValue(); 
		// Example: a cached "120" with the device returning "120" gives no event, while "125"
		// replaces the cache and yields one DataChange.
		if(    ( null == theCachedValue )
			|| !theCachedValue.equals( currentValue ))
		{
			theCachedValue = currentValue;
			events = new Vector();
			events.addElement( new DataChange( kObjectId, theCachedValue ));
		}		
		// Null when the value did not change.
		return events;

	}  //  end of method: updateData


}  //  end of class: HighTransferVoltage
