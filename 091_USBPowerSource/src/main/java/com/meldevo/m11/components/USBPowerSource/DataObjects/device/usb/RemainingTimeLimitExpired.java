/*
 * Exposes the low-runtime flag as a readable, updatable data object backed by a device translator.
 * updateData queries the device through getNonCachedData, keeps the Boolean answer in a cache and
 * reports a DataChange only when it differs from the cached one. getData serves the value and
 * availability from that cache without touching the device. Device errors are narrowed to the
 * exception types each method declares.
 */
package com.meldevo.m11.components.USBPowerSource.DataObjects.device.usb;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.components.USBPowerSource.BaseDataObject;
import com.meldevo.m11.components.USBPowerSource.DataChange;
import com.meldevo.m11.components.USBPowerSource.Formatters.TranslatingFormatter;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IUpdatableDataObject;
import com.meldevo.m11.components.USBPowerSource.NotInitializedException;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.ds.powersource.state.LowRuntime;

import java.util.Vector;

public class RemainingTimeLimitExpired extends BaseDataObject implements IReadableDataObject, IUpdatableDataObject
{
	private IDeviceTranslator theDeviceTranslator;
	/**
	 * Holds the last value stored by updateData; it starts as FALSE, not null, so reads before the
	 * first update report false and available.
	 */
	private Boolean theCachedValue;

	private final static String kDataObjectName = "RemainingTimeLimitExpired";
	private final static ObjectId kObjectId = LowRuntime.kOid;


	public RemainingTimeLimitExpired(IDeviceTranslator theTranslator)
	{
		theCachedValue = Boolean.FALSE;
		theDeviceTranslator = theTranslator;
		setDataObjectName(kDataObjectName);
		setDynamic(true);
		addSupportedOid(kObjectId);
	}	// RemainingTimeLimitExpired()


	public GetResult getData(ObjectId theOid, int theAttribute) throws InvalidObjectIdException, NotInitializedException
	{
		GetResult theResult;

		if (supportsOid(theOid) == false) {
			DEBUG.Trace("RemainingTimeLimitExpired invalid oid exception");
			throw new InvalidObjectIdException();
		}

		theResult = new GetResult();

		// Attribute 0 returns the cached value, 1 its availability and 3 a new formatter bound to
		// this object; 2 and any other number only flag an error on the result.
		switch (theAttribute)
		{
			case 0:		// value
			{
				if (theCachedValue == null)
				{
					throw new NotInitializedException();
				}
				else
				{
					theResult.setValue(theCachedValue);
				}
			}							// case

			break;

			case 1:		// availability
			{
				theResult.setValue((theCachedValue == null) ? kNotAvailable : kAvailable);
			}							// case

			break;

			case 3:		// formatter
			{
				theResult.setValue(new TranslatingFormatter(this));
			}							// case

			break;

			default:
			{
				theResult.setError();
			}
		}								// switch

		return theResult;
	}									// getData()


	public GetResult getNonCachedData(ObjectId theOid) throws InvalidObjectIdException, CommunicationException, InvalidValueException
	{
		Object theData = null;
		GetResult theResult;

		if (supportsOid(theOid) == false) {
			DEBUG.Trace("RemainingTimeLimitExpired invalid oid exception");
			throw new InvalidObjectIdException();
		}

		theResult = new GetResult();

		try
		{
			// The device is queried by the oid's string form and must answer with a Boolean, or
			// InvalidValueException is thrown below.
			theData = theDeviceTranslator.queryDevice(kObjectId.toString());
		}
		catch (Exception e)
		{
			// InvalidValueException and InvalidObjectIdException pass through unchanged; any other
			// failure becomes a plain CommunicationException without the original cause.
			if (e instanceof InvalidValueException)
			{
				throw(InvalidValueException)e;
			}
			else
			if (e instanceof InvalidObjectIdException)
			{
				throw(InvalidObjectIdException)e;
			}
			else
			{
				throw new CommunicationException();
			}
		}

		if (theData instanceof Boolean)
		{
			theResult.setValue(theData);
		}
		else
		{
			throw new InvalidValueException();
		}

		return theResult;
	}									// getNonCachedData()


	public Vector updateData() throws InvalidValueException, CommunicationException
	{
		Boolean theData = null;
		Vector theDataChanges = null;

		try
		{
			// Failures are remapped to the two exceptions updateData declares: an oid error
			// becomes a CommunicationException and a failed cast an InvalidValueException.
			theData = (java.lang.Boolean)getNonCachedData(kObjectId).getValue();
		}
		catch (InvalidObjectIdException e)
		{
			throw new CommunicationException(e.getMessage());
		}
		catch (ClassCastException e)
		{
			throw new InvalidValueException(e.getMessage());
		}

		// A change is reported only when the new flag differs from the cache; for example FALSE
		// then TRUE yields one DataChange, while TRUE twice returns null on the second call.
		if ((theCachedValue == null) || (!theCachedValue.equals(theData)))
		{
			theCachedValue = theData;
			theDataChanges = new Vector();
			theDataChanges.addElement(new DataChange(kObjectId, theCachedValue));
		}

		return theDataChanges;
	}	// updateData()
}	// class RemainingTimeLimitExpired
