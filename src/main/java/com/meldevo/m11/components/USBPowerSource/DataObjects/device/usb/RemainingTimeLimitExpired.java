package com.meldevo.m11.components.USBPowerSource.DataObjects.device.usb;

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
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.ds.powersource.state.LowRuntime;

import java.util.Vector;

/**
 * Implements <code>RemainingTimeLimitExpired</code> data object to communicate
 * the low runtime state with the client.
 */
public class RemainingTimeLimitExpired extends BaseDataObject implements IReadableDataObject,
	IUpdatableDataObject
{
	private IDeviceTranslator	theDeviceTranslator;

	/**
	 * Starts as FALSE rather than null, so reads succeed before the first update and the
	 * not-initialised branches below cannot be reached until an update stores null.
	 */
	private Boolean				theCachedValue			= Boolean.FALSE;

	// Properties
	private static final String	kDataObjectName	= "RemainingTimeLimitExpired";

	private static final ObjectId	kObjectId				= LowRuntime.kOid;

	/**
	 * Constructs an instance of this data object.
	 */
	public RemainingTimeLimitExpired(IDeviceTranslator deviceTranslator)
	{
		theDeviceTranslator = deviceTranslator;

		setDataObjectName(kDataObjectName);

		setDynamic(true);

		addSupportedOid(kObjectId);
	}

	/**
	 * Returns the current value of this data object.
	 * 
	 * @param objectId The Id of the <code>DataObject</code> to retreive
	 *            data for.
	 * @param request Indicates the type of data to retreive
	 * 
	 * @return The current value of data.
	 */
	public GetResult getData(ObjectId objectId, int request) throws InvalidObjectIdException,
		NotInitializedException
	{
		if (supportsOid(objectId) == false)
		{
			DEBUG.Trace("RemainingTimeLimitExpired invalid oid exception");
			throw new InvalidObjectIdException();
		}

		GetResult result = new GetResult();

		Object value = null;

		switch (request)
		{
			// Object value
			case 0:
				if (theCachedValue == null)
				{
					throw (new NotInitializedException());
				}

				value = theCachedValue;

				result.setValue(value);
				break;

			// Object status
			case 1:
				if (theCachedValue == null)
				{
					value = BaseDataObject.kNotAvailable;
				}
				else
				{
					value = BaseDataObject.kAvailable;
				}

				result.setValue(value);
				break;

			// Object as string
			case 3:
				result.setValue(new TranslatingFormatter(this));
				break;

			default:
				result.setError();
				break;
		}

		return result;
	}

	/**
	 * Retreives uncached value from the device.
	 * 
	 * @param objectId The Id of the <code>DataObject</code> to retreive
	 *            data for.
	 * 
	 * @return The latest value of the data.
	 */
	public GetResult getNonCachedData(ObjectId objectId) throws InvalidObjectIdException,
		CommunicationException, InvalidValueException
	{
		if (supportsOid(objectId) == false)
		{
			DEBUG.Trace("RemainingTimeLimitExpired invalid oid exception");
			throw new InvalidObjectIdException();
		}

		GetResult result = new GetResult();

		Object value = null;

		try
		{
			// Exceptions from the translator other than invalid value or invalid oid are all
			// reported as a communication failure.
			value = theDeviceTranslator.queryDevice(kObjectId.toString());
		}
		catch (Exception e)
		{
			if (e instanceof InvalidValueException)
			{
				throw ((InvalidValueException) e);
			}
			else if (e instanceof InvalidObjectIdException)
			{
				throw ((InvalidObjectIdException) e);
			}
			else
			{
				throw (new CommunicationException());
			}
		}

		// Only a Boolean from the device is accepted. A null or any other type raises
		// InvalidValueException.
		if (value instanceof Boolean)
		{
			result.setValue(value);
		}
		else
		{
			throw (new InvalidValueException());
		}

		return result;
	}

	/**
	 * Updates the data.
	 * 
	 * @return A list of <code>DataChange</code> for this object else null if
	 *         there is no change.
	 */
	public Vector updateData() throws InvalidValueException, CommunicationException
	{
		Boolean value = null;

		Vector dataChange = null;

		GetResult result = null;

		try
		{
			result = getNonCachedData(kObjectId);

			value = (Boolean) result.getValue();
		}
		catch (InvalidObjectIdException e)
		{
			// The oid here is always this object's own, so an invalid-oid error is treated as a
			// communication problem.
			throw (new CommunicationException(e.getMessage()));
		}
		catch (ClassCastException e)
		{
			throw (new InvalidValueException(e.getMessage()));
		}

		// A change is reported only when the new value differs from the cache, so repeated
		// identical reads return null.
		if ((theCachedValue == null) || (! theCachedValue.equals(value)))
		{
			theCachedValue = value;

			dataChange = new Vector();

			dataChange.addElement(new DataChange(kObjectId, theCachedValue));
		}

		return (dataChange);
	}
}
