package com.meldevo.m11.components.USBPowerSource.DataObjects.device.usb;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.USBPowerSource.BaseDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.DataChange;
import com.meldevo.m11.components.USBPowerSource.Formatters.NumberFormatter;
import com.meldevo.m11.components.USBPowerSource.IndependentPowerSource;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IPowerSourceDataSource;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IUpdatableDataObject;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IWritableDataObject;
import com.meldevo.m11.components.USBPowerSource.NotInitializedException;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.events.internalEvents.shutdown.DeviceVerifiedShutdown;
import com.meldevo.m11.ds.powersource.configuration.SleepTime;
import com.meldevo.m11.ds.powersource.control.Sleep;
import com.meldevo.m11.ds.powersource.identification.USBFirmwareRevision;
import com.meldevo.util.OEMDebug.OEMDebug;

import java.util.Vector;

/**
 * Read-write data object for managing the delay before reboot
 * parameter for the power source.
 */
public class DelayBeforeReboot extends BaseDataObject implements IReadableDataObject,
		IUpdatableDataObject, IWritableDataObject
{
	/**
	 * reference to the device translator
	 */
	private IDeviceTranslator theDeviceTranslator = null;
	/**
	 * reference to the datasource 
	 */
	private IPowerSourceDataSource thePowerSource = null;

	/**
	 * Cached value for the data object
	 */
	private Integer theCachedValue = null;

	/**
	 * DataObject name for this data object
	 */
	private static final String kDataObjectName = "DelayBeforeReboot";

	/**
	 * ObjectId for this data object
	 */
	private static final ObjectId kObjectId = com.meldevo.m11.ds.powersource.configuration.DelayBeforeReboot.kOid;
	/**
	 * Object id for the putToSleep object - used in setData
	 */
	private static final ObjectId kPutToSleep = Sleep.kOid; 
	/**
	 * ObjectId for sleep time (it also changes when this changes)
	 */
	private static final ObjectId kSleepTime = SleepTime.kOid;

	/**
	 * Hardware adjustment (in seconds) added to the reboot delay on older USB firmware.
	 */
	private static final int kHardwareAdjustment = 360;

	/**
	 * USB FW Cutoff used to determine the hardware adjustment for reboot delay.
	 */
	private static final float kUsbFwCutoff = 1.4f;

	/**
	 * @param theDeviceTranslator reference to the device translator
	 * @param thePowerSource reference to the datasource
 	 */
	public DelayBeforeReboot(IDeviceTranslator  theDeviceTranslator,
												IPowerSourceDataSource thePowerSource)
	{
		// store a local reference to the translator and power source
		this.theDeviceTranslator = theDeviceTranslator;
		this.thePowerSource = thePowerSource;

		// set up base data fields
		setDataObjectName(kDataObjectName);

		// this is a dynamic data object
		setDynamic(true);

		// add supported oids
		// note: the sleep time changes along with this value (see updateData)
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
			DEBUG.Trace("DelayBeforeReboot invalid type " + theValue);
			throw new InvalidValueException();
		}

		return theResult;
	}

	/**
	 * Sets the delay before reboot on the device. When the USB firmware revision is
	 * below kUsbFwCutoff, kHardwareAdjustment seconds are added to the requested value.
	 */
	public DataChange setData(ObjectId theOid, Object theValue, SetResult theResult)
		throws InvalidObjectIdException, CommunicationException, InvalidValueException
	{
		DataChange theChange;
		// initialize the get result
		Object theGetResult = null;
		// The value before the set is null if updateData has never succeeded.
		Integer preSleepValue = theCachedValue;

		// validate this is a correct ID
		if ((!kObjectId.equals(theOid)) && (!kPutToSleep.equals(theOid)) )
		{
			throw new InvalidObjectIdException();
		}

		if ((null == theResult) || (null == theValue) || (!(theValue instanceof Integer)))
		{
			// throw and exception because the client passed a null value or
			// a value of the wrong type
			throw new InvalidValueException();
		}

		//Determine whether to reboot delay time needs to be adjusted
		Object passTheValue = theValue;
		try
		{
			// The firmware revision is read as a String and parsed as a float, so "1.3" is below
			// the 1.4 cutoff and gets the adjustment while "1.4" does not.
			String tempString = (String)thePowerSource.get(USBFirmwareRevision.kOid).getValue();

			Float firmVersion = new Float(tempString);

			if(firmVersion.floatValue() < kUsbFwCutoff)
			{
				Integer adjDelay = new Integer(theValue.toString());
				passTheValue = new Integer(adjDelay.intValue() + kHardwareAdjustment);
			}
		}
		catch(Exception e)
		{
			if(OEMDebug.OEM)OEMDebug.log(e);
			passTheValue = theValue;
		}

		// try to set the reboot delay
		try
		{
			// The value is sent as its decimal string, unlike the other delay objects, which pass
			// the Integer itself.
			theDeviceTranslator.writeToDevice(kObjectId.toString(),
											  passTheValue.toString());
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
			// Re-reading the device refreshes theCachedValue so the check below compares against
			// what the device reports after the write; a failed read marks the set unsuccessful
			// and is reported as a communication error.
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


		// The change reports the cached value read back from the device, which can differ from the
		// requested value by the hardware adjustment.
		theChange = new DataChange(kObjectId, theCachedValue);


		// make sure the put to sleep command took effect:
		// the written value must match the cached value or be one more than it
		int theValInt = ((Integer)passTheValue).intValue();
		// A read-back equal to the written value or one less is accepted; for example, writing 420
		// and reading 419 still counts as success.
		if (theValInt != theCachedValue.intValue() &&
			(theValInt -1 != theCachedValue.intValue()))
		{
			theResult.setSuccessful(false);

			if (M11Debug.Critical)
			{
				M11Debug.log("Failed to put the UPS to sleep.");
			}

			if (OEMDebug.OEM)
			{
				OEMDebug.log(
					"Raw value: " + ((Integer)theValue) +
					" Rounded value: " + ((Integer)passTheValue) +
					" Memory before set: " + preSleepValue +
					" Memory after set: " + theCachedValue +
					" (DelayBeforeReboot)");
			}

		}
		else
		{

			// The shutdown is reported as verified only after the read-back check passes.
			Event event = new Event(DeviceVerifiedShutdown.kOid, true);

			((IndependentPowerSource)thePowerSource).sendEvent(event);

			if (OEMDebug.OEM)
			{
				OEMDebug.log("Successfully put the UPS to sleep via USB. (DelayBeforeReboot)");
			}

			theResult.setSuccessful(true);

		}
		return theChange;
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

			throw new InvalidValueException(aException);
		}

		Integer theNewValue = (Integer) theItem.getValue();

		// A change is reported only on the first read or when the value differs, so a null return
		// means nothing changed.
		if ((null == theCachedValue)
		|| (!theCachedValue.equals(theNewValue)))
		{
			// value has changed, update and add this to the return vector
			theData = new Vector();
			theCachedValue = theNewValue;
			theData.addElement(new DataChange(kObjectId, theCachedValue));
			// The sleep time is reported with the same value, because it follows the reboot delay.
			theData.addElement(new DataChange(kSleepTime, theCachedValue));
		}

		return theData;
	}
}
