/*
 * Provides battery capacity as a Float read from the device. updateData calls getNonCachedData,
 * which queries the device at the object id and converts the raw reading with a FloatConverter
 * built with -1. The converted value is accepted only when the converter returns a Float. Any
 * change from theCachedValue is cached and returned as a one-element Vector holding a DataChange.
 * getData serves only the cached Float, throwing NotInitializedException before the first
 * successful update, and offers a number formatter as type 3 metadata.
 */
package com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device;

import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IUsageData;
import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.components.MicroLinkPowerSource.BaseDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.DataChange;
import com.meldevo.m11.components.MicroLinkPowerSource.Exceptions.NotInitializedException;
import com.meldevo.m11.components.MicroLinkPowerSource.Formatters.NumberFormatter;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IConverter;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IPowerSourceDataSource;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IUpdatableDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.utils.FloatConverter;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.debug.M11Debug;

import java.util.Vector;

public class BatteryCapacity extends BaseDataObject
	implements IReadableDataObject, IUpdatableDataObject
/**
* Class for handling battery capacity data
*/
{
	private IDeviceTranslator theDeviceTranslator;
	private IPowerSourceDataSource thePowerSource;
	private Float theCachedValue;
	private IConverter theConverter;
	private static final String kDataObjectName = "BatteryCapacity";
	private static final ObjectId kObjectId = com.meldevo.m11.ds.powersource.battery.BatteryCapacity.kOid;

	public BatteryCapacity(IDeviceTranslator aDeviceTranslator, IPowerSourceDataSource aPowerSource)
	{
		thePowerSource = aPowerSource;
		theDeviceTranslator = aDeviceTranslator;
		setDataObjectName(kDataObjectName);
		setDynamic(true);

		addSupportedOid(kObjectId);

		// Created once here and reused for every device read.
		theConverter = new FloatConverter(-1);
	}

	/**
	* get metadata of object
	*/
	@Override
	public GetResult getData(ObjectId anObjectId, int aMetadataType)
		throws InvalidObjectIdException, NotInitializedException
	{
		GetResult aResult;

		if ( !supportsOid(anObjectId) )
		{
			DEBUG.Trace("BatteryCapacity invalid oid exception");
			throw new InvalidObjectIdException();
		}


		aResult = new GetResult();
		switch(aMetadataType)
		{
		case 0: // value
			// The cache is filled only by updateData; status type 1 reports whether it is set
			// without throwing.
			if (null == theCachedValue)
			{
				throw new NotInitializedException();
			}
			aResult.setValue(theCachedValue);
			break;

		case 1: // status
			aResult.setValue((null == theCachedValue) ? kNotAvailable : kAvailable);
			break;

		case 3: // formatter
			aResult.setValue(new NumberFormatter(this));
			break;

		default:
			aResult.setError();
			break;
		}

		return aResult;
	}


	@Override
	public GetResult getNonCachedData(ObjectId anObjectId)  throws InvalidObjectIdException, CommunicationException, InvalidValueException
	{
		GetResult aResult;
		IUsageData aRawData = null;

		if ( !supportsOid(anObjectId) )
		{
			DEBUG.Trace("BatteryCapacity invalid oid exception");
			throw new InvalidObjectIdException();
		}

		aResult = new GetResult();
		try
		{
			aRawData = theDeviceTranslator.queryDevice(kObjectId.toString());
		}
		catch (Exception e)
		{
			// Invalid-value and invalid-id failures are wrapped in their own type; every other
			// query failure becomes a CommunicationException.
			if (e instanceof InvalidValueException)
			{
				throw new InvalidValueException(e);
			}
			else if (e instanceof InvalidObjectIdException)
			{
				throw new InvalidObjectIdException(e);
			}
			else
			{
				throw new CommunicationException(e);
			}
		}


		// A null reading, or one without data present, is rejected as an invalid value.
		if ((aRawData != null) &&
			aRawData.isDataPresent())
		{
			Object aConvertedValue = theConverter.convertToComponentFormat(aRawData);

			// Anything other than a Float from the converter, including null, is rejected as an
			// invalid value.
			if (aConvertedValue instanceof Float)
			{
				aResult.setValue(aConvertedValue);
			}
			else
			{
				if (M11Debug.Development) {M11Debug.log("BatteryCapacity validate failed " + aRawData);}
				throw new InvalidValueException();
			}
		}
		else
		{
			if (M11Debug.Development) {M11Debug.log("BatteryCapacity not present " + aRawData);}
			throw new InvalidValueException();
		}

		return aResult;
	}

	@Override
	public Vector updateData() throws InvalidValueException, CommunicationException
	{
		GetResult aResult = null;
		Float aNewValue;
		Vector aChanges = null;

		try
		{
			aResult = getNonCachedData(kObjectId);

			// An error result is turned into an exception, so it never reaches the cache.
			if (aResult.hasError())
			{
				throw new InvalidValueException();
			}
		}
		catch (InvalidObjectIdException invId_e)
		{
			//
			// This exception won't happen since the object Id is provided in
			// the constructor (it's added to this instance's list of objects)
			//
		}

		assert aResult != null;

		aNewValue = (Float)aResult.getValue();

		// Float.equals compares exact bit values, so any difference, however small, is reported as
		// a change; an unchanged reading returns null.
		if ((null == theCachedValue) || !theCachedValue.equals(aNewValue))
		{
		theCachedValue = aNewValue;

		aChanges = new Vector();

		aChanges.addElement(new DataChange(kObjectId, theCachedValue));
		}

		return aChanges;
	}

}
