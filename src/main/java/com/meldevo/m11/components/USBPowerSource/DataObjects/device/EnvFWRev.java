/*
 * Holds one String value read from the device and answers reads from a cache filled by updateData;
 * the object is registered with the dynamic flag cleared. getNonCachedData queries the device
 * translator by this object's oid and keeps only String replies. updateData stores a reply that
 * differs from the cache and reports it as a DataChange. getData returns the cached value, its
 * availability, or a SimpleFormatter bound to this object.
 */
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
import com.meldevo.m11.ds.environment.EnvironmentFirmwareRevision;

import java.util.Vector;

public class EnvFWRev
	extends
		BaseDataObject
	implements
		IReadableDataObject,
		IUpdatableDataObject
{

	private IDeviceTranslator	theDeviceTranslator;
	/**
	 * Null until updateData stores a reply.
	 */
	private String				theCachedValue;

	private static final String		kDataObjectName	= "EnvFWRev";
	private static final ObjectId	kObjectId		= EnvironmentFirmwareRevision.kOid;
	
//  Methods
//  -------
	public EnvFWRev(
			IDeviceTranslator translator
			)
	{
		theDeviceTranslator = translator;
		
		setDataObjectName( kDataObjectName );
		setDynamic( false );
		
		addSupportedOid( kObjectId );
	}  //  end of constructor: EnvFWRev


	/* (non-Javadoc)
	 * @see com.meldevo.m11.components.USBPowerSource.Interfaces.IReadableDataObject#getData(com.meldevo.m11.arch.ObjectId, int)
	 */
	public GetResult getData( ObjectId oid, int attribute )
			throws InvalidObjectIdException, NotInitializedException 
	{
		// first check oid
		if( false == supportsOid( oid ))
		{
			DEBUG.Trace( "EnvFWRev invalid oid exception" );
			throw new InvalidObjectIdException();  
		}
		
		GetResult getResult = new GetResult();
		switch( attribute ) 
		{
			case 0:	//	value
				// Throws NotInitializedException before updateData has run; attribute 1 reports
				// the same state without throwing.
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
					new SimpleFormatter( this ));
				break;
			default:           
				// Other attribute codes, including 2, return an error-flagged result.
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
			DEBUG.Trace( "EnvFWRev invalid oid exception" );
			throw new InvalidObjectIdException();
		}
		
		GetResult getResult = new GetResult();
		Object value = null;
		try{ value = theDeviceTranslator.queryDevice( kObjectId.toString());
		}catch( Exception e )
		{
			// Translator exceptions of the two known kinds are rethrown as new instances without
			// message or cause; any other exception becomes CommunicationException.
			if( e instanceof InvalidValueException )
				throw new InvalidValueException();
			else if( e instanceof InvalidObjectIdException )
				throw (new InvalidObjectIdException());
			else 
				throw new CommunicationException(); 
		}
		if( value instanceof String )
		{
			getResult.setValue(( String )value ); 
		}
		else
		{
			// A null or non-String reply is logged with its value and rejected.
			DEBUG.Trace( "EnvFWRev invalid type " + value );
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
			// Wrapped with the original as its cause, so the failure leaves through updateData's
			// declared exceptions.
			throw new InvalidValueException(e);
		}
		currentValue = ( String )getResult.getValue(); 
		// A refresh that returns the same string produces no event. Example: with "x" cached, a
		// reply of "x" returns null, while "y" updates the cache and yields one event.
		if(    ( null == theCachedValue )
			|| !theCachedValue.equals( currentValue ))
		{
			theCachedValue = currentValue;
			events = new Vector();
			events.addElement( new DataChange( kObjectId, theCachedValue ));
		}
		
		// Null when the cache did not change.
		return events;

	}  //  end of method: updateData


}  //  end of class: EnvFWRev
