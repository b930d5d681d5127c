/*
 * Holds a persisted Integer threshold under a single object id, defaulting to 300 and limited to
 * the range 0 to 3600. getData serves the value from theCachedValue, loading it once through
 * getNonCachedData. That method reads permanent storage and substitutes the default when the entry
 * is missing or out of range. setData range-checks the new Integer and writes it to storage only
 * when it differs from the cache, then updates the cache and returns a DataChange. Each public
 * method is synchronized, serializing cache and storage access.
 */
package com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.config;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.arch.storage.StorageEntryException;
import com.meldevo.m11.components.MicroLinkPowerSource.BaseDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.DataChange;
import com.meldevo.m11.components.MicroLinkPowerSource.Exceptions.NotInitializedException;
import com.meldevo.m11.components.MicroLinkPowerSource.Formatters.NumberFormatter;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IConfiguration;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IWritableDataObject;
import com.meldevo.m11.debug.DEBUG;

public class TimeOnBatteryThreshold extends BaseDataObject
	implements IReadableDataObject, IWritableDataObject

/**
* Class for handling TimeOnBatteryThreshold data
*/
{
	private IPermanentStorage thePermanentStorage;
	private ComponentID theComponentId;
	private Integer theCachedValue;

	private static final String kDataObjectName = "TimeOnBatteryThreshold";
	private static final ObjectId kObjectId = com.meldevo.m11.ds.powersource.battery.TimeOnBatteryThreshold.kOid;
	private static final String kConfigurationKey = "TimeOnBatteryThreshold";
	/**
	 * Returned when storage has no entry or holds a value that fails validateResponse.
	 */
	private static final Integer kDefaultValue = 300;
	private static final int kMaxValue = 3600;

	public TimeOnBatteryThreshold(IConfiguration aCommonData)
	{
		thePermanentStorage = aCommonData.getPermanentStorage();

		theComponentId = aCommonData.getComponentId();

		setDataObjectName(kDataObjectName);

		addSupportedOid(kObjectId);
	}

	/**
	 * get metadata of object
	 */
	@Override
	public synchronized GetResult getData(ObjectId anObjectId, int aMetadataType)
		throws InvalidObjectIdException, NotInitializedException
	{
		GetResult result;

		if ( !supportsOid(anObjectId) )
		{
		DEBUG.Trace("TimeOnBatteryThreshold invalid oid exception");
			throw new InvalidObjectIdException();
		}

		result = new GetResult();
		switch (aMetadataType)
		{
		case 0: // value
			// Loaded once; if the load throws, the cache stays null and a later value request
			// retries storage.
			if (null == theCachedValue)
			{
				try
				{
					result = getNonCachedData(kObjectId);

					theCachedValue = (Integer)result.getValue();
				}
				catch (Exception e)
				{
				}
			}

			result.setValue(theCachedValue);
			break;
		case 1: // status
			// Available means a value is cached, not that storage holds one.
			result.setValue((null == theCachedValue) ? kNotAvailable : kAvailable);
				break;
		case 3: // formatter
			// Types other than 0, 1 and 3 produce an error result.
			result.setValue(new NumberFormatter(this));
			break;
		default:
			result.setError();
			break;
		}

		return result;
	}

	@Override
	public synchronized GetResult getNonCachedData(ObjectId anObjectId) throws InvalidObjectIdException, CommunicationException, InvalidValueException
	{
		GetResult result;
		Integer aResult = kDefaultValue;

		if ( !supportsOid(anObjectId) )
		{
		DEBUG.Trace("TimeOnBatteryThreshold invalid oid exception");
			throw new InvalidObjectIdException();
		}

		result = new GetResult();

		try
		{
			// Example: a stored 4000 fails validation and 300 is returned instead, while a stored
			// 0 or 3600 is kept.
			aResult = (Integer)thePermanentStorage.readData(theComponentId, kConfigurationKey);

			if (! validateResponse(aResult) )
			{
				aResult = kDefaultValue;
			}
		}
		catch (StorageEntryException sto_e)
		{
			// its ok, go with the default;
		}

		result.setValue(aResult);

		return result;
	}

	@Override
	public synchronized DataChange setData(ObjectId anObjectId, Object aNewValue, SetResult result) throws InvalidObjectIdException, CommunicationException, InvalidValueException
	{
		Integer aParsedValue;
		DataChange aChange;

		if ( !supportsOid(anObjectId) )
		{
		DEBUG.Trace("TimeOnBatteryThreshold invalid oid exception");
			throw new InvalidObjectIdException();
		}

		// The conditions are evaluated left to right, so the instanceof test runs before the cast
		// passed to validateResponse. Example: -1 or 3601 throws InvalidValueException, while 3600
		// passes.
		if ((null == result) || (null == aNewValue) || !(aNewValue instanceof Integer) || !validateResponse((Integer)aNewValue))
		{
		DEBUG.Trace("TimeOnBatteryThreshold Verification failed");
			throw new InvalidValueException();
		}

		aParsedValue = (Integer)aNewValue;
		aChange = null;

		try
		{
			// Setting the value already cached skips the write and returns null, with success
			// still true.
			if ((null == theCachedValue) || !aParsedValue.equals(theCachedValue))
			{
				thePermanentStorage.writeData(theComponentId, kConfigurationKey, aParsedValue);

				theCachedValue = aParsedValue;

				aChange = new DataChange(anObjectId, theCachedValue);
			}

			result.setSuccessful(true);
		}
		catch (StorageEntryException sto_ee)
		{
		// On a failed write the cache is unchanged, success is false and no change is returned.
		DEBUG.Trace("TimeOnBatteryThreshold Storage Entry Exception");
			result.setSuccessful(false);
		}

		return aChange;
	}

	private boolean validateResponse(Integer aResponse)
	{
		boolean result;

		// Both bounds are inclusive, so 0 and kMaxValue are accepted.
		result = (aResponse.intValue() >= 0) && (aResponse.intValue() <= kMaxValue);
		return result;
	}
}
