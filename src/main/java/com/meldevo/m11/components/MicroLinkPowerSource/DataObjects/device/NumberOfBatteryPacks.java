/*
 * Answers reads for its own OID by asking the power source for a different master OID,
 * NumberOfBatteriesConfigurable.kOid, which is also the OID that NumberOfBatteryPacksConfigurable
 * registers. It stores no value of its own and is marked non-dynamic. After the OID check, both
 * the cached and the non-cached read simply pass the request on.
 */
package com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.components.MicroLinkPowerSource.BaseDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.Exceptions.NotInitializedException;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IPowerSourceDataSource;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.ds.powersource.battery.NumberOfBatteriesConfigurable;

public class NumberOfBatteryPacks extends BaseDataObject implements IReadableDataObject
{

	/**
	 * Supplies every value this object returns; both read methods query it with kMasterObjectId,
	 * never with the oid the caller passed in.
	 */
	private IPowerSourceDataSource thePowerSource;

	private static final String kDataObjectName = "NumberOfBatteryPacks";
	private static final ObjectId kObjectId = com.meldevo.m11.ds.powersource.battery.NumberOfBatteryPacks.kOid;
	private static final ObjectId kMasterObjectId = NumberOfBatteriesConfigurable.kOid;

	public NumberOfBatteryPacks(IPowerSourceDataSource powerSource)
	{
		super();

		thePowerSource = powerSource;

		setDataObjectName(kDataObjectName);
		setDynamic(false);

		addSupportedOid(kObjectId);
	}

	public GetResult getData(ObjectId oid, int attType) throws InvalidObjectIdException, NotInitializedException
	{
		if (oid == null)
		{
			DEBUG.Trace(kDataObjectName + " invalid oid exception - null OID");
			throw new InvalidObjectIdException();
		} else if (supportsOid(oid) == false)
		{
			DEBUG.Trace(kDataObjectName + " invalid oid exception"+"-"+oid.toString());
			throw new InvalidObjectIdException();
		}

		GetResult result = null;

		GetResult aValue;
		try
		{
			// The caller's attType is passed through unchanged, so how each attribute is answered
			// depends on the power source's handling of the master OID.
			aValue = thePowerSource.get (kMasterObjectId,attType);
		} catch (CommunicationException c)
		{
			// A communication failure is reported as NotInitializedException carrying the original
			// message, so getData exposes only the two exception types it declares.
			throw new NotInitializedException (c.getMessage());
		}
		
			// The power source's result is returned as is, including any error flag it carries.
			result = aValue;

		

		return result;
	}
	public GetResult getNonCachedData(ObjectId oid)
		throws InvalidObjectIdException, CommunicationException,InvalidValueException
	{
		if(oid == null)
		{
			DEBUG.Trace(kDataObjectName + " invalid oid exception - null OID");
			throw new InvalidObjectIdException();
		}
		else if( supportsOid(oid) == false )
		{
			DEBUG.Trace(kDataObjectName + " invalid oid exception"+"-"+oid.toString());
			throw new InvalidObjectIdException();
		}
		// Unlike getData, a communication failure here reaches the caller as
		// CommunicationException rather than being rewrapped.
		return thePowerSource.getNonCached (kMasterObjectId);
	
	}

}
