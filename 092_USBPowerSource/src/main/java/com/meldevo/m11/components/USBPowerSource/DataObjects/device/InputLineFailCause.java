/*
 * Reads one read-only String value from the device and caches it for callers. updateData fetches
 * it through getNonCachedData, which asks the device translator and accepts only String replies.
 * It replaces the cache and returns a DataChange when the value differs. getData serves only the
 * cached copy, so the value reads as not initialized until updateData has succeeded once. The
 * formatter it hands out is a TranslatingFormatter bound to this object.
 */
package com.meldevo.m11.components.USBPowerSource.DataObjects.device;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.components.USBPowerSource.BaseDataObject;
import com.meldevo.m11.components.USBPowerSource.DataChange;
import com.meldevo.m11.components.USBPowerSource.Formatters.TranslatingFormatter;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IUpdatableDataObject;
import com.meldevo.m11.components.USBPowerSource.NotInitializedException;
import com.meldevo.m11.debug.DEBUG;

import java.util.Vector;

public class InputLineFailCause
	extends
		BaseDataObject
	implements
        IReadableDataObject,
		IUpdatableDataObject
{

	private IDeviceTranslator	theDeviceTranslator;
	/**
	 * Null until the first successful updateData.
	 */
	private String				theCachedValue;
    
	private static final String		kDataObjectName	= "InputLineFailCause";
	private static final ObjectId	kObjectId		= com.meldevo.m11.ds.powersource.input.InputLineFailCause.kOid;
	
    
//  Methods
//  -------
	public InputLineFailCause(
			IDeviceTranslator translator
			)
	{
		theDeviceTranslator = translator;
		
		setDataObjectName( kDataObjectName );
		setDynamic( true );
		
		addSupportedOid( kObjectId );
	}  //  end of constructor: InputLineFailCause


	public GetResult getData( ObjectId oid, int attribute )
			throws InvalidObjectIdException, NotInitializedException 
	{
		// first check oid
		if( false == supportsOid( oid ))
		{
			DEBUG.Trace( "InputLineFailCause invalid oid exception" );
			throw new InvalidObjectIdException();  
		}
		
		GetResult getResult = new GetResult();
		switch( attribute ) 
		{
			case 0:	//	value
				// Throwing instead of returning null lets callers tell an unread value from a real
				// one; attribute 1 reports the same state without an exception.
				if( null == theCachedValue )
				{
					throw new NotInitializedException();
				}
				getResult.setValue( theCachedValue ); 
				break;
			case 1:	//	availability
				getResult.setValue( null == theCachedValue ? kNotAvailable : kAvailable );
				break;
			case 3:	//	formatter
				getResult.setValue( 
					new TranslatingFormatter( this ));
				break;
			default:           
				// Attribute 2 and codes above 3 are not served here and return an error-flagged
				// result.
				getResult.setError();   
				break;
		}  //  end switch on attribute
		return getResult;
		
	}  //  end of method: getData


	public GetResult getNonCachedData( ObjectId oid )
			throws InvalidObjectIdException, 
			CommunicationException, 
			InvalidValueException 
	{
		// first check oid
		if( false == supportsOid( oid ))
		{
			DEBUG.Trace( "InputLineFailCause invalid oid exception" );
			throw new InvalidObjectIdException();
		}
		
		GetResult getResult = new GetResult();
		Object value = null;
		try
		{
			value = theDeviceTranslator.queryDevice( kObjectId.toString());
		}
		catch( Exception e )
		{
			// Translator exceptions are replaced by fresh ones of the same kind without message or
			// cause; everything else becomes CommunicationException.
			if( e instanceof InvalidValueException )
				throw new InvalidValueException(); 
			else if( e instanceof InvalidObjectIdException )
				throw new InvalidObjectIdException(); 
			else 
				throw new CommunicationException(); 
		}
		// A null or non-String reply is rejected with InvalidValueException.
		if( value instanceof String )
		{
			getResult.setValue(( String )value ); 
		}
		else
		{
			throw new InvalidValueException();
		}
		
		return getResult;
		
	}  //  end of method: getNonCachedData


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
		// Example: with an empty cache a reply of "x" is stored and yields one event; a later
		// refresh that again returns "x" yields no event.
		if(    ( null == theCachedValue )
			|| !theCachedValue.equals( currentValue ))
		{
			theCachedValue = currentValue;
			events = new Vector();
			events.addElement( new DataChange( kObjectId, theCachedValue ));
		}
		// Null when the cached value did not change.
		return events;

	}  //  end of method: updateData

	
}  //  end of class: InputLineFailCause
