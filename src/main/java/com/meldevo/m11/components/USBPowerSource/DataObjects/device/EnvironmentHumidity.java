/*
 * Caches readings from two humidity probes and serves them to callers. updateData gets a fresh
 * reading for each probe through getNonCachedData, which queries the device translator by the
 * probe's oid string, turns zero or negative readings into null, and rejects the combined humidity
 * oid. Only updateData writes the two cached Float fields, and getData reads them, so values are
 * not initialized or not available until updateData has run. Each probe whose cached value changes
 * is reported as a DataChange keyed by that probe's oid.
 */
package com.meldevo.m11.components.USBPowerSource.DataObjects.device;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.components.USBPowerSource.BaseDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.DataChange;
import com.meldevo.m11.components.USBPowerSource.Formatters.NumberFormatter;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IUpdatableDataObject;
import com.meldevo.m11.components.USBPowerSource.NotInitializedException;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.ds.environment.humidity.HumidityProbe1;
import com.meldevo.m11.ds.environment.humidity.HumidityProbe2;

import java.util.Vector;

/**
 * This class implements a data object for EnvironmentHumidity, a floating-point value used to 
 * store the cached values from the humidity probes and used to retrieve the values
 * from the device.
 * 
 */
public class EnvironmentHumidity
	extends
		BaseDataObject
	implements
		IReadableDataObject,
		IUpdatableDataObject
{		
	private IDeviceTranslator theDeviceTranslator;	//	Used for queries
	/**
	 * Last probe-1 reading; null before the first refresh or when the last reading was zero or
	 * negative.
	 */
	private Float theCachedValue1 = null;
	/**
	 * Last probe-2 reading, under the same null rule as probe 1.
	 */
	private Float theCachedValue2 = null;
	
	//Captures this data object's ObjectId info
	private static final String		kDataObjectName	= "EnvironmentHumidity";
	private static final ObjectId	kObjectId		= com.meldevo.m11.ds.environment.humidity.EnvironmentHumidity.kOid;
	private static final ObjectId 	kProbe1Id = HumidityProbe1.kOid;
	private static final ObjectId	kProbe2Id = HumidityProbe2.kOid;

//  Methods
//  -------
	public EnvironmentHumidity(
			IDeviceTranslator translator
			)
	{
		theDeviceTranslator = translator;
		setDataObjectName( kDataObjectName );
		setDynamic( true );
		// supportsOid accepts all three oids, but getNonCachedData sends only the probe oids to
		// the device.
		addSupportedOid( kObjectId );
		addSupportedOid( kProbe1Id );
		addSupportedOid( kProbe2Id );	
	}


	/**
	 * Returns the cached value of the requested probe
	 */
	public GetResult getData( ObjectId oid, int attribute )
			throws InvalidObjectIdException, NotInitializedException 
	{
		if( false == supportsOid( oid ))
		{
			DEBUG.Trace( "EnvironmentHumidity invalid oid exception" );
			throw new InvalidObjectIdException();  
		}
		GetResult getResult = new GetResult();
		Float probeValue = null;
		switch( attribute )
		{
			case 0:	//	value
				// Any supported oid other than probe 1 reads the probe-2 cache.
				if( kProbe1Id.equals( oid ))
					probeValue = theCachedValue1;
				else 
					probeValue = theCachedValue2;
				// With no usable cached reading, callers get NotInitializedException instead of a
				// null value.
				if( probeValue == null )
					throw new NotInitializedException();
				getResult.setValue( probeValue ); 
				break;
			case 1:	//	availability
				if( kProbe1Id.equals( oid ))
					probeValue = theCachedValue1;
				else 
					probeValue = theCachedValue2;
				// Never throws; a null cache is reported as kNotAvailable.
				getResult.setValue( probeValue == null ? kNotAvailable : kAvailable );
				break;
			case 3:	//	formatter
				getResult.setValue( 
					new NumberFormatter( this ));
				break;
			default:           
				// Attribute 2 and any other unhandled code return an error-flagged result.
				getResult.setError();   
				break;
		} 
		return getResult;
		
    }

	/**
	 * Grabs the most recent value directly from the device
	 */
	public GetResult getNonCachedData( ObjectId oid )
		throws InvalidObjectIdException, 
			CommunicationException,  
			InvalidValueException 
	{
		if( false == supportsOid( oid ))
		{
			DEBUG.Trace( "EnvironmentHumidity invalid oid exception" );
			throw new InvalidObjectIdException();
		}
		// The combined oid passes supportsOid but has no single device reading, so it is refused
		// before reaching the translator.
		if( kObjectId.equals( oid ))
		{
			DEBUG.Trace( "EnvironmentHumidity invalid oid exception" );
			throw new InvalidObjectIdException();
		}
		GetResult getResult = new GetResult();
		Object value = null;
		try
		{
			value = theDeviceTranslator.queryDevice( oid.toString());
		}
		catch( Exception e )
		{
			// Validation and oid exceptions are rethrown as the same instances; every other
			// exception becomes a bare CommunicationException.
			if( e instanceof InvalidValueException )
				throw (InvalidValueException)e; 
			else if( e instanceof InvalidObjectIdException )
				throw (InvalidObjectIdException)e; 
			else 
				throw new CommunicationException(); 
		}
		// A non-Float reply, including null, fails with InvalidValueException. Example: 0.0 and
		// -3.0 are returned as null, while 0.5 is kept.
		if( value instanceof Float )
		{
			// non-positive readings are treated as no value
			if(((Float) value).floatValue() <= 0.0 )
				value = null;
			getResult.setValue( value );
		}
		else
		{
			throw new InvalidValueException();
		}
		
		return getResult;
	}

	/**
	 * Refreshes the cached probe values from the device
	 */
	public Vector updateData()
		throws InvalidValueException,
			CommunicationException
	{
		GetResult getResult = null;
		Vector events = null;
		Float sensor1 = null, sensor2 = null;
		try
		{
			// Probe 1 is read before probe 2, and both reads finish before either cache is
			// touched, so a failure on either leaves both caches as they were.
			getResult = getNonCachedData( kProbe1Id );
			if(getResult.getValue() != null)
			{
				sensor1 = (Float) getResult.getValue();
			}
			getResult = getNonCachedData( kProbe2Id );
			if(getResult.getValue() != null)
			{
				sensor2 = (Float) getResult.getValue();
			}
		}
		catch( InvalidObjectIdException e )
		{
			// Rethrown as a CommunicationException with the original message, because updateData
			// does not declare InvalidObjectIdException.
			throw new CommunicationException( e.getMessage());
		}
		catch( ClassCastException e )
		{
			// Value returned from above is not a Float
			throw new InvalidValueException( e.getMessage());
		}
		// Example: a cached 40.0 and a new reading of 40.0 give no event, while 42.5 replaces the
		// cache and adds one DataChange for probe 1.
		if (theCachedValue1 == null || ( !theCachedValue1.equals(sensor1))) 
		{
			theCachedValue1 = sensor1;
			if (events == null)
				events = new Vector();
			events.addElement( new DataChange( kProbe1Id, theCachedValue1 ));
		}
		if (theCachedValue2 == null || ( !theCachedValue2.equals(sensor2))) 
		{
			theCachedValue2 = sensor2;
			if (events == null)
				events = new Vector();
			events.addElement( new DataChange( kProbe2Id, theCachedValue2 ));
		}
		
		// Null when neither probe changed; otherwise one or two events, with probe 1's first.
		return events;



	}  //  end of method: updateData


}  //  end of class: EnvironmentHumidity
