/*
 * Exposes the last battery replacement date as a readable and writable data object, caching the
 * Date most recently read from the device through a translator. updateData reads through
 * getNonCachedData and replaces the cache when the value changes, and getData answers only from
 * that cache. setData writes a new date to the device and then refreshes the cache by calling
 * updateData. The returned DataChange therefore reflects what the device read back, not the value
 * passed in, as long as a read-back succeeds.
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
import com.meldevo.m11.components.USBPowerSource.Formatters.DateFormatter;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IUpdatableDataObject;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IWritableDataObject;
import com.meldevo.m11.components.USBPowerSource.NotInitializedException;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.ds.powersource.battery.LastBatteryReplacementDate;

import java.util.Date;
import java.util.Vector;

public class BatteryDate extends BaseDataObject implements IReadableDataObject, IUpdatableDataObject, IWritableDataObject
{	
	private IDeviceTranslator theDeviceTranslator;
	
	/**
	 * Null until the first successful updateData; getData treats null as not initialized for
	 * attribute 0 and not available for attribute 1.
	 */
	private Date theCachedValue;
	
	private static final String kDataObjectName = "BatteryDate";
	
	private static final ObjectId kObjectId = LastBatteryReplacementDate.kOid;

	public BatteryDate( IDeviceTranslator aDeviceTranslator )
	{
		this.theDeviceTranslator = aDeviceTranslator;
		this.setDataObjectName( kDataObjectName );
		this.setDynamic( true );
		this.addSupportedOid( kObjectId );
	}
	
	/**
		An exception is thrown if the Object has not been initialized.
	 */
	public GetResult getData( ObjectId oid, int attribute ) throws InvalidObjectIdException, NotInitializedException
	{
		if ( !this.supportsOid( oid ) )
		{
			DEBUG.Trace( "BatteryDate invalid oid exception" );
			throw new InvalidObjectIdException();
		}
		
		GetResult getResult = new GetResult();

		// Attribute 3 returns a date formatter bound to this object; attributes other than 0, 1
		// and 3 produce an error result.
		switch ( attribute )
		{
			case 0:
				if ( null != this.theCachedValue )
				{
					getResult.setValue( this.theCachedValue );
				}
				else
				{
					throw new NotInitializedException();
				}
				break;
				
			case 1:
				getResult.setValue( ( null == this.theCachedValue ) ? kNotAvailable : kAvailable );
				break;
				
			case 3:
				getResult.setValue( new DateFormatter( this ) );
				break;
			
			default:
				getResult.setError();
		}
		
		return getResult;	
	}
	
	/**
		An exception is thrown if the data cannot be read from the USB.
	 */
	public GetResult getNonCachedData( ObjectId oid ) throws InvalidObjectIdException, CommunicationException,
			InvalidValueException
	{
		if ( !this.supportsOid( oid ) )
		{
			DEBUG.Trace( "BatteryDate invalid oid exception" );
			throw new InvalidObjectIdException();
		}
		
		GetResult getResult = new GetResult();
		
		Object newValue = null;
		
		try
		{
			// The device is addressed by the object id's string form and is queried on every call,
			// with no disconnect check beforehand.
			newValue = this.theDeviceTranslator.queryDevice( kObjectId.toString() );
		}
		catch ( Exception ex )
		{
			// InvalidValueException and InvalidObjectIdException keep their type when rewrapped;
			// any other failure is reported as CommunicationException.
			if ( ex instanceof InvalidValueException )
				throw new InvalidValueException( ex );
			else if ( ex instanceof InvalidObjectIdException )
				throw new InvalidObjectIdException( ex );
			else
				throw new CommunicationException( ex );
		}

		// A null or non-Date reply is rejected as an invalid value.
		if ( newValue instanceof Date )
		{
			getResult.setValue( newValue );
		}
		else
		{
			DEBUG.Trace( "BatteryDate invalid type " + newValue );
			throw new InvalidValueException();
		}
		
		return getResult;	
	}

	/**
		Writes the date to the device, then tries up to three times to read it back.
		Failed read-backs are not reported.
	 */
	public DataChange setData( ObjectId objectId, Object value, SetResult setResult )
			throws InvalidObjectIdException, CommunicationException, InvalidValueException	
	{
		if ( !this.supportsOid( objectId ) )
		{
			DEBUG.Trace( "BatteryDate invalid oid exception" );
			throw new InvalidObjectIdException();
		}

		DataChange dataChange = null;

		// A null setResult, a null value or a value that is not a Date all end in
		// InvalidValueException without touching the device.
		if ( ( null != setResult ) && ( null != value ) && ( value instanceof Date ) )
		{
			// Pause after each failed read-back, the last one included, so three failures spend
			// about 150 ms sleeping.
			final int kTimeoutInMilliSeconds = 50;
			
			final int kMaxTries = 3;
			
			try
			{				
				// Write failures map onto the declared exceptions, and anything unrecognised is
				// reported as a communication failure.
				this.theDeviceTranslator.writeToDevice( kObjectId.toString(), value );
			}
			catch ( Exception e )
			{
				if ( e instanceof InvalidObjectIdException )
					throw new InvalidObjectIdException( e );
				else if ( e instanceof InvalidValueException )
					throw new InvalidValueException( e );
				else
					throw new CommunicationException();
			}
			
			// Each attempt calls updateData, which rereads the device and updates the cache; the
			// first success ends the loop, and exceptions are caught so setData still completes.
			for ( int i = 0; i < kMaxTries; i++ )
			{
				try
				{
					this.updateData();
					break;
				}
				catch ( Exception e )
				{
					try
					{
						Thread.sleep( kTimeoutInMilliSeconds );
					}
					catch ( Exception ee )
					{
					}
				}
			}

			// Carries whatever the cache holds after the read-backs: the date just read from the
			// device, or the earlier cached date (possibly null) if all three attempts failed.
			dataChange = new DataChange( kObjectId, this.theCachedValue );
			
			// Success is set once the write itself went through, whatever the read-back outcome.
			setResult.setSuccessful( true );
		}
		else
		{
			DEBUG.Trace( "BatteryDate invalid value exception" );
			throw new InvalidValueException();	
		}
		
		return dataChange;
	}	
	
	/**
		The true value of this Object will throw an exception if it cannot be read.
	 */
	public Vector updateData() throws InvalidValueException, CommunicationException
	{
		GetResult getResult = null;
		Vector dataChangeVector = null;
		
		try
		{
			getResult = this.getNonCachedData( kObjectId );

			if ( getResult.hasError() )
				throw new InvalidValueException();
		}
		catch ( InvalidObjectIdException e )
		{
		}
		
		Date newValue = (Date)( getResult.getValue() );
		
		// Date.equals compares millisecond times, so rereading the same instant yields no
		// DataChange and a null return.
		if ( ( null == this.theCachedValue ) || !( this.theCachedValue.equals( newValue ) ) )
		{
			this.theCachedValue = newValue;
			dataChangeVector = new Vector();
			dataChangeVector.addElement( new DataChange( kObjectId, this.theCachedValue ) );
		}
		
		return dataChangeVector;
	}	
}
