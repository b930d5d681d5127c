/*
 * Reads an abnormal-condition register from the device and reduces it to register data built by
 * AbnormalConditionRegisterData. getNonCachedData queries the device with ".1" appended to the
 * object id and tests the site-wiring bit of the returned number. It returns the built register
 * value, which updateData casts to Integer. updateData caches that value and returns a one-element
 * Vector holding a DataChange when the value differs from the previous one. getData answers value
 * requests only from the cache, so it throws NotInitializedException until updateData has
 * succeeded once.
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
import com.meldevo.m11.ds.powersource.device.AbnormalConditionRegisterData;

import java.util.Vector;

public class AbnormalConditionRegister extends BaseDataObject
	implements IReadableDataObject, IUpdatableDataObject

/**
* Class for handling abnormal condition register data
*/
{
	private IDeviceTranslator theDeviceTranslator;
	private Integer theCachedValue;
	private static final String kDataObjectName = "AbnormalConditionRegister";
	private static final ObjectId kObjectId = com.meldevo.m11.ds.powersource.device.AbnormalConditionRegister.kOid;

	/**
	 * Bit 0 of the raw register flags a site wiring fault.
	 */
	private static long kSiteWiringMask = 0x00000001;
	private static long kEEPROMMask = 0x00000002;
	private static long kADConverterMask = 0x00000004;
	/**
	 * Initial value handed to AbnormalConditionRegisterData before any fault is flagged.
	 */
	private static int kNoError = 0x0;

	/**
	* Constructor for the class
	*/
	public AbnormalConditionRegister(IDeviceTranslator aDeviceTranslator)
	{
		theCachedValue = null;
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
			if (M11Debug.Development) {M11Debug.log("AbnormalConditionRegister invalid oid exception");}
			throw new InvalidObjectIdException();
		}


		aResult = new GetResult();

		switch(aMetadataType)
		{
		case 0: // value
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
			if (M11Debug.Development) {M11Debug.log("AbnormalConditionRegister invalid oid exception");}
			throw new InvalidObjectIdException();
		}

		aResult = new GetResult();
		try
		{
			// The query key is the object id string with ".1" appended, whereas the other device
			// objects here query the bare id.
			aRawData = theDeviceTranslator.queryDevice(kObjectId.toString() + ".1");
		}
		catch (Exception e)
		{
			// Invalid-value and invalid-id failures are rethrown as the same instance; any other
			// failure is wrapped in CommunicationException.
			if (e instanceof InvalidValueException)
			{
				throw (InvalidValueException)e;
			}
			else if (e instanceof InvalidObjectIdException)
			{
				throw (InvalidObjectIdException)e;
			}
			else
			{
				throw new CommunicationException(e);
			}
		}

		// toLong is checked for null before use, so a reading that cannot be read as a number
		// counts as an invalid value.
		if ((aRawData != null) &&
			aRawData.isDataPresent() &&
			aRawData.toLong() != null)
		{
			Long data = aRawData.toLong();

			AbnormalConditionRegisterData acrData =
				new AbnormalConditionRegisterData(kNoError);

			// Example: raw 3 has bit 0 set and flags the site wiring fault; raw 0 leaves the data
			// at its initial value.
			if ( (data.longValue() & kSiteWiringMask) != 0 )
			{
				acrData.updateSiteWiringFault(true);
			}

			aResult.setValue(acrData.getRegisterData());
		}
		else
		{
			throw new InvalidValueException();
		}

		return aResult;
	}

	@Override
	public Vector updateData() throws InvalidValueException, CommunicationException
	{
		Integer aNewValue = null;
		Vector aChanges = null;
		GetResult aResult = null;

		try
		{
			aResult = getNonCachedData(kObjectId);

			// Here an invalid object id becomes a CommunicationException and a non-Integer value
			// becomes an InvalidValueException, so updateData reports both through its declared
			// types.
			aNewValue = (Integer)aResult.getValue();
		}
		catch (InvalidObjectIdException invOid_e)
		{
		//
		// The object Id is added in the constructor, so this won't happen
		//
			throw new CommunicationException(invOid_e.getMessage(), invOid_e);
		}
		catch (ClassCastException cce)
		{
			throw new InvalidValueException(cce.getMessage(), cce);
		}

		// An unchanged value returns null rather than an empty Vector.
		if ((null == theCachedValue) || !theCachedValue.equals(aNewValue))
		{
			theCachedValue = aNewValue;

			aChanges = new Vector();

			aChanges.addElement(new DataChange(kObjectId, theCachedValue));
		}

		return aChanges;
	}
}
