/*
 * Reports whether AC power is present as a Boolean read live from the device. updateData drives
 * the flow: it fetches a reading through getNonCachedData, which queries the device and derives
 * the Boolean with getBooleanValue, passing 1 as the accepted value. When that Boolean differs
 * from theCachedValue, updateData caches it, logs it and returns a one-element Vector holding a
 * DataChange. getData serves only the cached value and throws NotInitializedException until an
 * update has succeeded.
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
import com.meldevo.m11.components.MicroLinkPowerSource.Formatters.TranslatingFormatter;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IUpdatableDataObject;
import com.meldevo.m11.debug.M11Debug;

import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ACPresent extends BaseDataObject
	implements IReadableDataObject, IUpdatableDataObject

/**
* Class for handling AC Present data
*/
{
	private static final Logger theLogger =
		LogManager.getLogger(ACPresent.class);
	private IDeviceTranslator theDeviceTranslator;
	private Boolean theCachedValue;
	private static final String kDataObjectName = "ACPresent";
	private static final ObjectId kObjectId = com.meldevo.m11.ds.powersource.state.ACPresent.kOid;
	private static long kAcceptable = 1;

	/**
	* Constructor for the class
	*/
	public ACPresent(IDeviceTranslator aDeviceTranslator)
	{
		theDeviceTranslator = aDeviceTranslator;
		setDataObjectName(kDataObjectName);
		setDynamic(true);

		addSupportedOid(kObjectId);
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
			if (M11Debug.Development) {M11Debug.log("ACPresent invalid oid exception");}
			throw new InvalidObjectIdException();
		}

		aResult = new GetResult();

		switch(aMetadataType)
		{
		case 0: // value
			// Only updateData fills the cache; status type 1 reports the same condition without
			// throwing.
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
			aResult.setValue(new TranslatingFormatter(this));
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
			if (M11Debug.Development) {M11Debug.log("ACPresent invalid oid exception");}
			throw new InvalidObjectIdException();
		}

		aResult = new GetResult();
		try
		{
			// The device is addressed by the object id's string form.
			aRawData = theDeviceTranslator.queryDevice(kObjectId.toString());
		}
		catch (Exception e)
		{
			// Every query failure is mapped onto the declared exceptions. Invalid-value and
			// invalid-id failures are wrapped in their own type, and anything else becomes a
			// CommunicationException.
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

		// A null reading, or one without data present, is treated as an invalid value rather than
		// as false.
		if ((aRawData != null) && aRawData.isDataPresent() )
		{
			aResult.setValue(getBooleanValue(kDataObjectName, aRawData, kAcceptable));
		}
		else
		{
			if (M11Debug.Development) {M11Debug.log("ACPresent not present " + aRawData);}
			throw new InvalidValueException();
		}

		return aResult;
	}

	@Override
	public Vector updateData() throws InvalidValueException, CommunicationException
	{
		GetResult aResult = null;
		Boolean aNewValue;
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

		aNewValue = (Boolean)aResult.getValue();

		// Only a first or changed reading is reported; an unchanged reading returns null rather
		// than an empty Vector.
		if ((null == theCachedValue) || !theCachedValue.equals(aNewValue))
		{
			// Each change of state is logged at warn level with the new Boolean.
			theLogger.warn(aNewValue);

			theCachedValue = aNewValue;

			aChanges = new Vector();

			aChanges.addElement(new DataChange(kObjectId, theCachedValue));
		}

		return aChanges;
	}
}
