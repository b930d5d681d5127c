package com.meldevo.m11.components.USBPowerSource.DataObjects.device;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.components.USBPowerSource.BaseDataObject;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IPowerSourceDataSource;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.USBPowerSource.NotInitializedException;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.ds.powersource.battery.NumberOfBatteriesConfigurable;

/**
 * Read-only alias that holds no value of its own; each read is passed through to the power source
 * under NumberOfBatteriesConfigurable's OID.
 */
public class NumberOfBatteryPacks extends BaseDataObject
		implements IReadableDataObject {
	
	// The power source this Data Object reads from
	private IPowerSourceDataSource thePowerSource;
	
	// The data object name
	private static final String kDataObjectName = "NumberOfBatteryPacks";
	
	private static final ObjectId kObjectId = 
		com.meldevo.m11.ds.powersource.battery.NumberOfBatteryPacks.kOid;

	// The value is delegated to this object
	private static final ObjectId kMasterObjectId = 
		NumberOfBatteriesConfigurable.kOid;
		
	/**
	 * There is no cache here and no updateData, so freshness depends entirely on the power source.
	 */
	public NumberOfBatteryPacks( IPowerSourceDataSource powerSource )
	{
		super();
		
		thePowerSource = powerSource;
		
		// Set up the common portions of this Data Object
		setDataObjectName( kDataObjectName );
		setDynamic( false );
		
		// Only this alias OID is accepted, even though reads are served from the master OID.
		addSupportedOid( kObjectId );
	}
	
	
	////////////////////////////////////////////////////////////
	//			IDataObject METHODS FOLLOW					  //
	////////////////////////////////////////////////////////////
	@Override
	public GetResult getData( ObjectId oid,
                              int   attribute )
		throws InvalidObjectIdException, NotInitializedException
	{
		// Make sure this is a supported OID
		if ( null == oid )
		{
			// Checked before supportsOid because the failure message below calls oid.toString().
			DEBUG.Trace( "NumberOfBatteryPacks invalid oid exception - null OID" );
			throw new InvalidObjectIdException();
		}
		if ( ( ! supportsOid( oid ) ) )
		{
			DEBUG.Trace( "NumberOfBatteryPacks invalid oid exception-" + oid.toString() );
			throw new InvalidObjectIdException();
		}
		
		// Holds the resulting attribute
		GetResult result = null;
		try
		{
			// The caller's attribute number is passed through unchanged to the master object.
			result = thePowerSource.get( kMasterObjectId, attribute );
		}
		catch ( CommunicationException ex )
		{
			// A communication failure is reported as not-initialized, keeping only its message, so
			// getData throws only the two declared exception types.
			throw new NotInitializedException( ex.getMessage() );
		}
			
		// Success, return the result.
		return result;			
	}

	@Override
	public GetResult getNonCachedData( ObjectId oid )
		throws InvalidObjectIdException, CommunicationException, InvalidValueException
	{
		// Make sure this is a supported OID
		if ( null == oid )
		{
			DEBUG.Trace( "NumberOfBatteryPacks invalid oid exception - null OID" );
			throw new InvalidObjectIdException();
		}
		if ( ( ! supportsOid( oid ) ) )
		{
			DEBUG.Trace( "NumberOfBatteryPacks invalid oid exception-" + oid.toString() );
			throw new InvalidObjectIdException();
		}
		
		// Holds the resulting value
		GetResult result = null;
		// Exceptions from the non-cached read propagate as they are, with no rewrapping.
		result = thePowerSource.getNonCached( kMasterObjectId );

		// Success, return the result.
		return result;			
	}

	////////////////////////////////////////////////////////////
	//		END IDataObject METHODS					  		  //
	////////////////////////////////////////////////////////////
	

} // END CLASS DECLARATION
