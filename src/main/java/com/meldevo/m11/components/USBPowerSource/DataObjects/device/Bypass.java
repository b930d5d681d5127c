/*
 * Tracks whether the power source is in bypass, turning the device's Boolean reply into a cached
 * integer state: 1 unknown, 2 not in bypass, 3 in bypass. It answers two object ids, the bypass
 * state and the bypass reason, but both rest on the same single device query and the same cache.
 * updateData reads through getNonCachedData and emits a DataChange only when the mapped state
 * changes. getData derives the reason from the cached state on demand.
 */
package com.meldevo.m11.components.USBPowerSource.DataObjects.device;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.components.USBPowerSource.BaseDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.DataChange;
import com.meldevo.m11.components.USBPowerSource.Formatters.TranslatingFormatter;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IUpdatableDataObject;
import com.meldevo.m11.components.USBPowerSource.NotInitializedException;
import com.meldevo.m11.ds.powersource.bypass.BypassReason;
import com.meldevo.m11.ds.powersource.bypass.BypassState;

import java.util.Vector;

public class Bypass extends BaseDataObject implements IReadableDataObject, IUpdatableDataObject
{	
	private IDeviceTranslator theDeviceTranslator;
	
	/**
	 * Holds one of the three state constants once updateData has seen a reading; null before that.
	 */
	private Integer theCachedValue;
	
	private static final String kDataObjectName = "BypassStatus";
	
	private static final ObjectId kObjectId = BypassState.kOid;
	
	private static final ObjectId kBypassReasonId = BypassReason.kOid;
	
	/**
	 * State codes stored in the cache and published in DataChange events.
	 */
	private static final int kStateUnknown = 1;
	
	private static final int kStateInBypass = 3;
	
	private static final int kStateNotInBypass = 2;
	
	public Bypass( IDeviceTranslator aDeviceTranslator )
	{
		this.theDeviceTranslator = aDeviceTranslator;
		this.setDataObjectName( kDataObjectName );
		this.setDynamic( true );
		this.addSupportedOid( kObjectId );
		// The reason id has no device value of its own; getData computes it from the cached state.
		this.addSupportedOid( kBypassReasonId );
	}
	
	/**
		An exception is thrown if the Object has not been initialized.
	 */
	public GetResult getData( ObjectId oid, int attribute ) throws InvalidObjectIdException, NotInitializedException
	{
		if ( !this.supportsOid( oid ) )
		{
			DEBUGTrace( "BypassStatus invalid oid exception" );
			throw new InvalidObjectIdException();
		}
		
		GetResult getResult = new GetResult();

		switch ( attribute )
		{
			case 0:
				// For the state id an empty cache throws NotInitializedException, but the reason
				// id never does: with no cached state it reports 1.
				if ( oid.equals( kObjectId ) )
				{
					if ( null != this.theCachedValue )
					{
						getResult.setValue( this.theCachedValue );
					}
					else
					{
						throw new NotInitializedException();
					}
				}
				else if ( oid.equals( kBypassReasonId ) )
				{
					// bypass reason is 2 while in bypass, otherwise 1
					if ( ( null != this.theCachedValue ) && ( this.theCachedValue.intValue() == kStateInBypass ) )
					{
						getResult.setValue( new Integer( 2 ) );
					}
					else
					{
						getResult.setValue( new Integer( 1 ) );
					}
				}
				break;
				
			case 1:
				// Availability follows the shared cache for both ids.
				getResult.setValue( ( null == this.theCachedValue ) ? kNotAvailable : kAvailable );
				break;
				
			case 3:
				// Attribute 3 returns a translating formatter bound to this object; other
				// attributes give an error result.
				getResult.setValue( new TranslatingFormatter( this ) );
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
			DEBUGTrace( "BypassStatus invalid oid exception" );
			throw new InvalidObjectIdException();
		}
		
		GetResult getResult = new GetResult();
		
		Object newValue = null;
		
		try
		{
			// Both supported ids lead to the same query on the state id, so asking for the reason
			// still reads the bypass flag.
			newValue = this.theDeviceTranslator.queryDevice( kObjectId.toString() );
		}
		catch ( Exception ex )
		{
			if ( ex instanceof InvalidValueException )
				throw new InvalidValueException( ex );
			else if ( ex instanceof InvalidObjectIdException )
				throw new InvalidObjectIdException( ex );
			else
				throw new CommunicationException( ex );
		}
		
		// A null reply is rejected here on its own; a reply of the wrong type is handled by the
		// next check.
		if ( newValue == null )
		{
			DEBUGTrace( "BypassStatus null return value " );
			throw new InvalidValueException();
		}

		if ( newValue instanceof Boolean )
		{
			getResult.setValue( newValue );
		}
		else
		{
			DEBUGTrace( "BypassStatus invalid type " + newValue );
			throw new InvalidValueException();
		}
		
		return getResult;	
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
		
		// If the read ended in an invalid object id, getResult stays null and the method returns
		// null without touching the cache.
		if ( getResult != null )
		{
			Boolean newValue = (Boolean)( getResult.getValue() );
			
			if ( newValue != null )
			{
				if ( this.theCachedValue == null )
				{
					// Seeding the cache with the unknown state guarantees the first reading
					// differs from it, so the first successful update always publishes either 2 or
					// 3.
					this.theCachedValue = new Integer( kStateUnknown );
				}
				
				// Example: with 2 cached, a true reply gives 3 and one DataChange; a further true
				// leaves 3, publishes nothing and returns null.
				if ( newValue.booleanValue() == true )
				{
					if ( ( this.theCachedValue != null ) && ( this.theCachedValue.intValue() != kStateInBypass ) )
					{				
						this.theCachedValue = new Integer( kStateInBypass );
						dataChangeVector = new Vector();
						dataChangeVector.addElement( new DataChange( kObjectId, this.theCachedValue ) );
					}
				}
				else
				{
					if ( ( this.theCachedValue != null ) && ( this.theCachedValue.intValue() != kStateNotInBypass ) )
					{
						this.theCachedValue = new Integer( kStateNotInBypass );
						dataChangeVector = new Vector();
						dataChangeVector.addElement( new DataChange( kObjectId, this.theCachedValue ) );
					}
				}
			}
		}
		
		return dataChangeVector;
	}	
}
