package com.meldevo.m11.components.USBPowerSource.DataObjects.device;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.components.USBPowerSource.BaseDataObject;
import com.meldevo.m11.components.USBPowerSource.DataChange;
import com.meldevo.m11.components.USBPowerSource.Formatters.SimpleFormatter;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IUpdatableDataObject;
import com.meldevo.m11.components.USBPowerSource.NotInitializedException;
import com.meldevo.m11.debug.DEBUG;

import java.util.Vector;

/**
 * SerialNumber.java
 *
 * USB master data object class implementation for the
 * SerialNumber data object.  The object
 * implements the behavior and capabilities of
 * this USB mastered data point.
 *
 */
public class SerialNumber extends BaseDataObject implements IReadableDataObject, IUpdatableDataObject
{
	// The member data
	//
	private IDeviceTranslator theDeviceTranslator;
	/**
	 * Null until the first successful updateData; there is no setter, so only device reads fill
	 * it.
	 */
	private String theCachedValue;

	// The object ID constants
	//
	private static final String kDataObjectName = "SerialNumber";
 	private static final ObjectId kObjectId = com.meldevo.m11.ds.powersource.identification.SerialNumber.kOid;


	/**
	 * Constructor.
	 *
	 * Declare supported object id data object behavior.
	 */
	public SerialNumber(IDeviceTranslator theDeviceTranslator)
	{
		this.theDeviceTranslator = theDeviceTranslator;

        // set object fundaments
		//
		setDataObjectName(kDataObjectName);
		// Marked dynamic, so it is refreshed like the other objects even though it is read-only.
		setDynamic(true);

		// declare supported object id commands
		//
		addSupportedOid(kObjectId);
	}

	/**
	 * Retrieves data value.
	 *
	 * You can use this method to retrieve data and support methods in
	 * this data object.
	 *
	 * If this data object doesn't support this oid, then throw an
	 * invalid oid exception.
	 *
	 * If this data object doesn't support this feature, then the
	 * result is flagged with an error.
	 *
	 *  @param oid        The data object id.
	 *  @param argument   The argument.
	 *  @return           The retrieval result of this data retrieval method.
	 *  @exception InvalidObjectIdException if invalid oid.
	 *  @exception NotInitializedException if the cached value is requested before it was initialized.
	 */
	public GetResult getData(ObjectId oid, int argument) throws InvalidObjectIdException, NotInitializedException
	{
		GetResult result = null;

		// does this data object support this oid?
		//
		if (supportsOid(oid))
		{
			result = new GetResult();

			// perform data retrieval method
			//
			switch(argument)
			{
				case 0: // cached value
					if (null == theCachedValue)
					{
						throw new NotInitializedException();
					}
					result.setValue(theCachedValue);
					break;

			 	case 1: // availability
					// Availability only reflects whether a value has ever been cached.
					result.setValue((null == theCachedValue) ? kNotAvailable : kAvailable);
					break;

                case 3: // formatter
					result.setValue(new SimpleFormatter(this));
					break;

           		// No allowed values exist here, so argument 2 also returns an error result.
           		default:
					result.setError();
					break;
			}
		}
		else
		{
			// invalid oid exception
			//
			DEBUG.Trace("SerialNumber invalid oid exception");
			throw new InvalidObjectIdException();
		}

		// return result
		//
		return result;
  }

	/**
	 * Retrieves data value.
	 *
	 * You can use this method to retrieve data in this data object.
	 *
	 * The implementation of this method gets the value from the
	 * device and returns it in a GetResult.
	 *
	 * @param oid The data object id.
	 * @return   A data object containing the retrieve value.
	 * @exception InvalidObjectIdException If this data object doesn't recognize this oid.
	 * @exception InvalidValueException
	 * @exception CommunicationException
	 */
	public GetResult getNonCachedData(ObjectId oid) throws InvalidObjectIdException, InvalidValueException, CommunicationException
	{
		GetResult result = null;
		Object returnValue = null;

		// this data object does support this oid?
		//
		if (supportsOid(oid))
		{
			result = new GetResult();

			// retrieve from device
			//
			try
			{
				// Translator failures are narrowed to three exception types, dropping the original
				// cause.
				returnValue = theDeviceTranslator.queryDevice(kObjectId.toString());
			}
			catch(Exception ex)
			{
				if (ex instanceof InvalidValueException)
					throw new InvalidValueException();

				else if (ex instanceof InvalidObjectIdException)
					throw new InvalidObjectIdException();

				else
					throw new CommunicationException();
			}

			// is return value the correct type
			//
			if (returnValue instanceof String)
			{
				// Only a String is accepted; null or any other type is treated as invalid.
				result.setValue(returnValue);
			}
			else
			{
				// invalid value exception
				//
				DEBUG.Trace("SerialNumber invalid type " + returnValue);
				throw new InvalidValueException();
			}
		}
		else
		{
			// invalid oid exception
			//
			DEBUG.Trace("SerialNumber invalid oid exception");
			throw new InvalidObjectIdException();
		}

		// return results
		//
		return result;
	}


	/**
	 * Update the cached data value.
	 *
	 * This method is used by the system to notify data objects
	 * that they should update their cached data values.
	 *
	 * @return Vector    A vector containing data change objects or null if no data change objects generated.
	 * @exception InvalidValueException if the device returned an invalid value.
	 * @exception CommunicationException if the device could not be queried.
	 */
	public Vector updateData() throws InvalidValueException, CommunicationException
	{
		GetResult result = null;
		Vector data = null;
		String newValue = null;

		try
		{
			// A swallowed InvalidObjectIdException leaves result null and the cast below would
			// throw.
			result = getNonCachedData(kObjectId);
			if (result.hasError())
				throw new InvalidValueException();
		}
		catch(InvalidObjectIdException ex)
		{
			// not possible to receive this exception since this data object supports this oid
		}

		// have we previously initialized the value and are they different?
		//
		newValue = (String)result.getValue();
		// The first read always reports a change; later equal values report none.
		if ((null == theCachedValue) || !(theCachedValue.equals(newValue)))
		{
			// save new value
			//
			theCachedValue = newValue;

			// add this data object's changes result
			//
			data = new Vector();
			data.addElement(new DataChange(kObjectId, theCachedValue));
		}
		// Null when unchanged, not an empty vector.
		return data;
	}
}
