package com.meldevo.m11.components.USBPowerSource.DataObjects.device.usb;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.USBPowerSource.BaseDataObject;
import com.meldevo.m11.components.USBPowerSource.DataChange;
import com.meldevo.m11.components.USBPowerSource.Formatters.NumberFormatter;
import com.meldevo.m11.components.USBPowerSource.IndependentPowerSource;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IUpdatableDataObject;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IWritableDataObject;
import com.meldevo.m11.components.USBPowerSource.NotInitializedException;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.events.internalEvents.shutdown.DeviceVerifiedShutdown;
import com.meldevo.util.OEMDebug.OEMDebug;

import java.util.Vector;

/**
 * Read-write data object for managing the delay before shutdown
 * parameter for the power source.
 */
public class DelayBeforeShutdown extends BaseDataObject implements IReadableDataObject,
		IUpdatableDataObject, IWritableDataObject
{
	/**
	 * reference to the device translator
	 */
	private IDeviceTranslator theDeviceTranslator = null;
	/**
	 * reference to the datasource
	 */
	private IndependentPowerSource thePowerSource = null;

	/**
	 * Cached value for the data object
	 */
	private Integer theCachedValue = null;

	/**
	 * DataObject name for this data object
	 */
	private static final String kDataObjectName = "DelayBeforeShutdown";

	/**
	 * ObjectId for this data object
	 */
	private static final ObjectId kObjectId = com.meldevo.m11.ds.powersource.configuration.DelayBeforeShutdown.kOid;

	/**
	 * @param theDeviceTranslator reference to the device translator
	 * @param thePowerSource reference to the datasource
 	 */
	public DelayBeforeShutdown(IDeviceTranslator  theDeviceTranslator,
												IndependentPowerSource thePowerSource)
	{
		// store a local reference to the translator and power source
		this.theDeviceTranslator = theDeviceTranslator;
		this.thePowerSource = thePowerSource;

		// set up base data fields
		setDataObjectName(kDataObjectName);

		// this is a dynamic data object
		setDynamic(true);

		// add supported oids
		addSupportedOid(kObjectId);
	}

	/**
	 * gets attribute data from the cached value.
	 * @param theId ID for the data object we're getting data from
	 * @param theAttribute Attribute id for the data we are retrieving
	 * @exception InvalidObjectIdException Thrown if theId does not match this object's supported id.
	 * @exception NotInitializedException Thrown if cached value is not initialized (VALUE is requested, and object is not available)
	 */
	public GetResult getData(ObjectId theId, int theAttribute)
		throws InvalidObjectIdException,
					 NotInitializedException
	{
		// validate this is a correct ID
		if (! supportsOid(theId))
		{
			DEBUG.Trace("DelayBeforeShutdown invalid oid exception");
			throw new InvalidObjectIdException();
		}

		// create a GetResult to hold the result
		GetResult theItem = new GetResult();

		switch (theAttribute)
		{
		case 0:
			// value: make sure the cached value is not null
			if (null == theCachedValue)
			{
				throw new NotInitializedException();
			}
			else
			{
				theItem.setValue(theCachedValue);
			}
			break;

		case 1:
			// availability
			theItem.setValue(null == theCachedValue ? kNotAvailable
																							: kAvailable);
			break;

		case 3:
			// create a number formatter
			theItem.setValue(new NumberFormatter(this));
			break;

		default:
			theItem.setError();
			break;
		}

		return theItem;
	}
	/**
	 * Calls the device translator to get a value from the device for this data
	 * object.
	 *
	 * @param theOid The Oid of the data object we want to query the device for
	 * @exception InvalidObjectIdException Used the wrong object id
	 * @exception CommunicationException Problem communicating with the device
	 * @exception InvalidValueException The device returned an invalid value
	 */
	public GetResult getNonCachedData(ObjectId theOid)
		throws InvalidObjectIdException, CommunicationException, InvalidValueException
	{
		// validate this is a correct ID
		if (!supportsOid(theOid))
		{
			DEBUG.Trace("DelayBeforeShutdown invalid oid exception");
			throw new InvalidObjectIdException();
		}

		GetResult theResult = new GetResult();

		Object theValue = null;
		// get some data from the device
		try
		{
			theValue = theDeviceTranslator.queryDevice(kObjectId.toString());
		}
		catch (Exception aException)
		{
			if (M11Debug.Critical)
			{
				M11Debug.log(aException);
			}

			if (aException instanceof InvalidValueException)
			{
				throw new InvalidValueException();
			}
			else if (aException instanceof InvalidObjectIdException)
			{
				throw new InvalidObjectIdException();
			}
			else
			{
				throw new CommunicationException();
			}

		}

		if (theValue instanceof Integer)
		{
			theResult.setValue(theValue);
		}
		else
		{
			// throw an exception and log the offending object
			DEBUG.Trace("DelayBeforeShutdown invalid type " + theValue);
			throw new InvalidValueException();
		}

		return theResult;
	}

	/**
	 * {@inheritDoc}
	 */
	public DataChange setData(ObjectId theOid, Object theValue, SetResult theResult)
		throws InvalidObjectIdException, CommunicationException, InvalidValueException
	{
		DataChange theChange;
		// initialize the get result
		Object theGetResult = null;
		// value held in the cache before the set, used for logging; null until updateData has
		// succeeded once.
		Integer preShutdownValue = theCachedValue;

		// validate this is a correct ID
		if ((null != theOid) && (theOid.equals(kObjectId)))
		{
			// try to set the shutdown time
			if ((null == theResult) || (null == theValue) || (!(theValue instanceof Integer)))
			{
				// throw and exception because the client passed a null value or
				// a value of the wrong type
				throw new InvalidValueException();
			}

			try
			{
				// The requested value is written unchanged; no firmware-based adjustment applies
				// here.
				theDeviceTranslator.writeToDevice(kObjectId.toString(),
												  theValue);
			}
			catch (Exception aException)
			{
				if (M11Debug.Critical)
				{
					M11Debug.log(aException);
				}

				if (aException instanceof InvalidObjectIdException)
				{
					throw new InvalidObjectIdException();
				}
				else if (aException instanceof InvalidValueException)
				{
					throw new InvalidValueException();
				}
				else
				{
					throw new CommunicationException();
				}
			}

			// update the data
			try
			{
				// Re-reading the device refreshes theCachedValue for the check below; a failed
				// read marks the set unsuccessful and is reported as a communication error.
				updateData();
			}
			catch (Exception aException)
			{
				if (M11Debug.Critical)
				{
				M11Debug.log(aException);
				}

				theResult.setSuccessful(false);
				throw new CommunicationException();
			}


			theChange = new DataChange(kObjectId, theCachedValue);

			// make sure the shutdown command took effect:
			// the written value must match the cached value or be one more than it,
			// or 0 was written and 65535 is read back
			int theValInt = ((Integer)theValue).intValue();

			// Success means the read-back equals the written value or one less, or the write was 0
			// and the read-back is 65535; for example, writing 30 and reading 29 succeeds, as does
			// writing 0 and reading 65535.
			if ((theValInt != theCachedValue.intValue()) &&
				  (theCachedValue.intValue() != theValInt -1) &&
				  (theValInt != 0 || theCachedValue.intValue() != 65535))
			{
				theResult.setSuccessful(false);

				if (M11Debug.Critical)
				{
					M11Debug.log("Failed to turn off the UPS. (DelayBeforeShutdown)");
				}

				if (OEMDebug.OEM)
				{
					OEMDebug.log(
						"Value before set: " + preShutdownValue +
						" Value to set: " + ((Integer)theValue) +
						" Value after set: " + theCachedValue +
						" (DelayBeforeShutdown)");
				}
			}
			else
			{

				// report that the device verified the shutdown
				Event event = new Event(
						DeviceVerifiedShutdown.kOid,
						true);

				// The verified-shutdown event is sent only when the read-back check passes.
				thePowerSource.sendEvent(event);

				if (OEMDebug.OEM)
				{
					OEMDebug.log("Successfully turned off the UPS via USB. (DelayBeforeShutdown)");
				}

				if (OEMDebug.OEM)
				{
					OEMDebug.log(
						"Cached value before set: " + preShutdownValue +
						" Value to set: " + ((Integer)theValue) +
						" Value after set: " + theCachedValue +
						" (DelayBeforeShutdown)");
				}

				theResult.setSuccessful(true);
			}

			return theChange;
		}
		else
		{
			throw new InvalidObjectIdException();
		}
	}

	/**
	 * updates the data for the cached property
	 * @exception InvalidValueException, CommunicationException
	 */
	public Vector updateData()
		throws InvalidValueException, CommunicationException
	{
		// initialize the property item to null
		GetResult theItem = null;	// the value we get from the device

		Vector theData = null;

		// get some data from the device
		try
		{
			// An InvalidObjectIdException is logged and reported as an invalid value.
			theItem = getNonCachedData(kObjectId);

			if (theItem.hasError())
			{
				throw new InvalidValueException();
			}
		}
		catch (InvalidObjectIdException aException)
		{
			if (M11Debug.Critical)
			{
			M11Debug.log(aException);
			}

			throw new InvalidValueException();
		}

		Integer theNewValue = (Integer) theItem.getValue();

		// A change is reported only on the first read or when the value differs; otherwise null is
		// returned.
		if ((null == theCachedValue)
		|| (!theCachedValue.equals(theNewValue)))
		{
			// value has changed, update and add this to the return vector
			theData = new Vector();
			theCachedValue = theNewValue;
			theData.addElement(new DataChange(kObjectId, theCachedValue));
		}

		return theData;
	}
}
