package com.meldevo.m11.components.USBPowerSource.DataObjects.device;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.USBPowerSource.BaseDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.DataChange;
import com.meldevo.m11.components.USBPowerSource.Formatters.NumberFormatter;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IUpdatableDataObject;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IWritableDataObject;
import com.meldevo.m11.components.USBPowerSource.NotInitializedException;
import com.meldevo.m11.debug.DEBUG;

import java.util.Vector;

/**
 * OutputVoltageSelection.java
 *
 * USB master data object class implementation for the
 * OutputVoltageSelection data object.  The object
 * implements the behavior and capabilities of
 * this USB mastered data point.
 *
 */
public class OutputVoltageSelection extends BaseDataObject implements IReadableDataObject, IUpdatableDataObject, IWritableDataObject
{
	// The member data
	//
	private IDeviceTranslator theDeviceTranslator;
	/**
	 * Stays null until the first successful updateData; getData reports not-initialized or
	 * not-available while it is null.
	 */
	private String theCachedValue;

	// The object ID constants
	//
	private static final String kDataObjectName = "OutputVoltageSelection";
 	/**
 	 * The device is queried and written by this oid's string form, so the translator must know the
 	 * same name.
 	 */
 	private static final ObjectId kObjectId = com.meldevo.m11.ds.powersource.configuration.OutputVoltageSelection.kOid;


	/**
	 * Constructor.
	 *
	 * Declare supported object id data object behavior.
	 *
	 * @param theDeviceTranslator  The device translator
	 */
	public OutputVoltageSelection(IDeviceTranslator theDeviceTranslator)
	{
		this.theDeviceTranslator = theDeviceTranslator;

		// set object fundaments
		//
		setDataObjectName(kDataObjectName);
		// Dynamic objects are refreshed through updateData rather than read once.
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
					// Reading before the first successful refresh is an error, not an empty value.
					if (null == theCachedValue)
					{
						throw new NotInitializedException();
					}
					result.setValue(theCachedValue);
					break;

			 	case 1: // availability
					// Availability only reflects whether a value has ever been cached, not whether
					// the device still answers.
					result.setValue((null == theCachedValue) ? kNotAvailable : kAvailable);
					break;

				case 2: // allowed values
					// Allowed values come from the translator each call and are not cached here.
					result.setValue(theDeviceTranslator.getAllowedValues(kObjectId.toString()));
					break;

                case 3: // formatter
					result.setValue(new NumberFormatter(this));
					break;

		      // Argument 2 and 3 are the only extra queries; any other argument returns an error
		      // result instead of throwing.
		      default:
					result.setError();
					break;
			}
		}
		else
		{
			// invalid oid exception
			//
			DEBUG.Trace("OutputVoltageSelection invalid oid exception");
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
				// Any translator failure is rethrown as one of three types, dropping the original
				// message and cause.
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
			    // Only String values are accepted; a null or other type from the device is treated
			    // as invalid.
			    result.setValue(returnValue);
			}
			else
			{
				// invalid value exception
				//
				DEBUG.Trace("OutputVoltageSelection invalid type " + returnValue);
				throw new InvalidValueException();
			}
		}
		else
		{
			// invalid oid exception
			//
			DEBUG.Trace("OutputVoltageSelection invalid oid exception");
			throw new InvalidObjectIdException();
		}

		// return results
		//
		return result;
	}


	/**
	 * Sets a new value (oid, value) for this data object.
	 *
	 * You can use this method to set the data object
	 * with a new value.
	 *
	 * The implementation of this method sets the new
	 * value (oid, value) into this data object.
	 *
	 * @param oid The data object id.
	 * @param data The new data value.
	 * @param result The result data object.
	 * @return A data change object containing the changes made by the call to this method.
	 * @exception InvalidObjectIdException if invalid oid.
	 * @exception InvalidValueException if result or value is null or value is not a String.
	 */
	public DataChange setData(ObjectId oid, Object data, SetResult result) throws InvalidObjectIdException, InvalidValueException, CommunicationException
	{
		DataChange returnChange = null;

		// this data object does support this oid?
		//
		if (supportsOid(oid))
		{
			// if result given, value not null and expected type
			//
			if ((null != result) && (null != data) && (data instanceof String))
			{
			    // set value in device
				//
				try
				{
					// The written value is not cached directly; the cache is refreshed from the
					// device below so it holds what the device reports.
					theDeviceTranslator.writeToDevice(kObjectId.toString(), data);
				}
				catch(Exception ex)
				{
					if (ex instanceof InvalidObjectIdException)
						throw new InvalidObjectIdException();

					else if (ex instanceof InvalidValueException)
						throw new InvalidValueException();

					else
						throw new CommunicationException();
				}

				// refresh the cached value from the device
				//
				try
				{
					// A failed refresh is ignored because the write already succeeded; the
					// returned change may then carry the previous cached value, or null if none
					// was ever read.
					updateData();
				}
				catch (Exception ex)
				{
					// ignore exceptions here
					//
				}

				// we need to return a data change object
				//
				returnChange = new DataChange(kObjectId, theCachedValue);

				// set the successful flag to true
				//
				result.setSuccessful(true);
			}
			else
			{
				// invalid value exception
				//
				DEBUG.Trace("OutputVoltageSelection invalid value exception");
				// Reached when result is null, data is null or data is not a String; nothing is
				// written to the device.
				throw new InvalidValueException();
			}
		}
		else
		{
			// invalid oid exception
			//
			DEBUG.Trace("OutputVoltageSelection invalid oid exception");
			throw new InvalidObjectIdException();
		}

		// return result
		//
		return returnChange;
	}

	/**
	 * Update the cached data value.
	 *
	 * This method is used by the system to notify data objects
	 * that they should update their cached data values.
	 *
	 * @return Vector   A vector containing data change objects or null if no data change objects generated.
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
			result = getNonCachedData(kObjectId);
			if (result.hasError())
				throw new InvalidValueException();
		}
		catch(InvalidObjectIdException ex)
		{
			throw new InvalidValueException(ex);
		}

		// have we previously initialized the value and are they different?
		//
		newValue = (String)result.getValue();
		// The first successful read always counts as a change, so listeners get the initial value.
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
		// Null, not an empty vector, when the value is unchanged.
		return data;
	}
}
