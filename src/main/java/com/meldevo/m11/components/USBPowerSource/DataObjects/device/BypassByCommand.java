/*
 * Reports whether the power source is in bypass by command, reading a Boolean from the device
 * through a translator and caching it. updateData gets a fresh value from getNonCachedData and
 * publishes a DataChange only when it differs from the cache. getData serves the cached value, its
 * availability or a number formatter. Until updateData has succeeded once, attribute 0 throws
 * NotInitializedException.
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
import com.meldevo.m11.ds.powersource.bypass.InBypassByCommand;

import java.util.Vector;

public class BypassByCommand extends BaseDataObject implements IReadableDataObject, IUpdatableDataObject
{
	private IDeviceTranslator theDeviceTranslator;

	/**
	 * Null until the first successful update; afterwards the Boolean last read from the device.
	 */
	private Boolean theCachedValue;

	private static final String kDataObjectName = "BypassByCommand";

	private static final ObjectId kObjectId = InBypassByCommand.kOid;

	public BypassByCommand( IDeviceTranslator aDeviceTranslator )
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
			DEBUG.Trace( "BypassByCommand invalid oid exception" );
			throw new InvalidObjectIdException();
		}

		GetResult getResult = new GetResult();

		// Attributes other than 0, 1 and 3 return an error result.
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
				getResult.setValue( new NumberFormatter( this ) );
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
			DEBUG.Trace( "BypassByCommand invalid oid exception" );
			throw new InvalidObjectIdException();
		}

		GetResult getResult = new GetResult();

		Object newValue = null;

		try
		{
			newValue = this.theDeviceTranslator.queryDevice( kObjectId.toString() );
		}
		catch ( Exception ex )
		{
			// The translator's failure is rewrapped as one of the three declared types, with
			// unrecognised exceptions treated as communication failures.
			if ( ex instanceof InvalidValueException )
				throw new InvalidValueException( ex );
			else if ( ex instanceof InvalidObjectIdException )
				throw new InvalidObjectIdException( ex );
			else
				throw new CommunicationException( ex );
		}

		// A null or non-Boolean reply is rejected as an invalid value.
		if ( newValue instanceof Boolean )
		{
			getResult.setValue( newValue );
		}
		else
		{
			DEBUG.Trace( "BypassByCommand invalid type " + newValue );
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
			// An invalid object id from the read is reported as an invalid value that keeps the
			// cause, so updateData only throws its two declared types and never goes on with a
			// null result.
			throw new InvalidValueException(e);
		}

		Boolean newValue = (Boolean)( getResult.getValue() );

		// Example: with false cached, a true reading replaces the cache and returns one
		// DataChange; a second true returns null.
		if ( ( null == this.theCachedValue ) || !( this.theCachedValue.equals( newValue ) ) )
		{
			this.theCachedValue = newValue;
			dataChangeVector = new Vector();
			dataChangeVector.addElement( new DataChange( kObjectId, this.theCachedValue ) );
		}

		return dataChangeVector;
	}
}
