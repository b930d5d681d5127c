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
 * This class manages the TurnOnDelay data object for the USB PowerSource Component.
 */
public class TurnOnDelay extends BaseDataObject
	implements IReadableDataObject, IUpdatableDataObject, IWritableDataObject
{
	/**
	 * Null until the first successful refresh from the device; getData hint 0 throws
	 * NotInitializedException and hint 1 reports not available while it stays null.
	 */
	private String theCachedValue;

	/**
	 * <b>Description:</b><br>
	 * Data object constructor.
	 * @param aDeviceTranslator (in): pod physical device translator.
	 */
	public TurnOnDelay(IDeviceTranslator aDeviceTranslator)
	{
		// No null check is made here, so every device read, write and allowed-values lookup
		// depends on the translator passed in.
		theDeviceTranslator = aDeviceTranslator;
		setDataObjectName(kDataObjectName);
		setDynamic(true);
		// add the supported OIDs for this data object
		addSupportedOid(kObjectId);
	}

	/**
	 * <b>Description:</b><br>
	 * Return the requested cached data for this data object.
	 * @return requested data.
	 * @param anObjectId (in): OID for the requested data.
	 * @param aGetTypeHint (in): hint for the type of data object being requested.
	 * @exception InvalidObjectIdException, NotInitializedException
	 */
	public GetResult getData(ObjectId anObjectId, int aGetTypeHint)
		throws InvalidObjectIdException, NotInitializedException
	{
		if (!supportsOid(anObjectId))
		{
			DEBUG.Trace("TurnOnDelay invalid oid exception");
			throw new InvalidObjectIdException();
		}

		// create and populate a 'get' result for this request
		GetResult result = new GetResult();
		// Hints: 0 is the cached value, 1 its availability, 2 the allowed values, 3 a formatter;
		// any other hint gives an error result rather than an exception.
		switch (aGetTypeHint)
		{
			case 0:
				if (null == theCachedValue)
				{
					throw new NotInitializedException();
				}
				// return the cached data object value
				result.setValue(theCachedValue);
				break;
			case 1:
				// availability of the cached value
				result.setValue(null == theCachedValue ? kNotAvailable : kAvailable);
				break;
			case 2:
				// get the allowed values from the device translator
				result.setValue(theDeviceTranslator.getAllowedValues(kObjectId.toString()));
				break;
			case 3:
				// return a default formatter for this data object
				result.setValue(new NumberFormatter(this));
				break;
			default:
				result.setError();
				break;
		}
		return result;
	}

	/**
	 * <b>Description:</b><br>
	 * Return the requested data object, retrieved from the device.
	 * @return requested data.
	 * @param anObjectId (in): OID for the requested data.
	 * @exception CommunicationException, InvalidObjectIdException, InvalidValueException
	 */
	public GetResult getNonCachedData(ObjectId anObjectId)
		throws InvalidObjectIdException, CommunicationException, InvalidValueException
	{
		if (!supportsOid(anObjectId))
		{
			DEBUG.Trace("TurnOnDelay invalid oid exception");
			throw new InvalidObjectIdException();
		}

		// initialize the return result
		GetResult result = new GetResult();
		Object myReturnValue = null;
		
		// Translator failures are mapped to the three declared exception types; any other
		// exception becomes a CommunicationException and its cause and message are not kept.
		try
		{
			// query the device for the data
			myReturnValue = theDeviceTranslator.queryDevice(kObjectId.toString());
		}
		catch (Exception e)
		{
			if (e instanceof InvalidValueException)
			{
				throw new InvalidValueException();
			}
			else if (e instanceof InvalidObjectIdException)
			{
				throw new InvalidObjectIdException();
			}
			else
			{
				throw new CommunicationException();
			}
		}
			
		//check class type of return object to ensure it is a String
		if (myReturnValue instanceof String)
		{
			// Only a String reply is accepted; null fails the instanceof test and so also ends in
			// InvalidValueException.
			result.setValue(myReturnValue);
		}
		else
		{
			DEBUG.Trace("TurnOnDelay invalid type " + myReturnValue);
			throw new InvalidValueException();
		}
		return result;
	}

	/**
	 * <b>Description:</b><br>
	 * Set the value of the data object identified by the specified OID. 
	 * @return DataChange object holding the refreshed cached value.
	 * @param anObjectId (in): OID for the data object to be updated.
	 * @param aValue (in): new value for this data object.
	 * @param aResult (out): result of the set call. 
	 * @exception CommunicationException, InvalidObjectIdException, InvalidValueException
	 */
	public DataChange setData(ObjectId anObjectId, Object aValue, SetResult aResult)
		throws InvalidObjectIdException, CommunicationException, InvalidValueException
	{
		Object myValueToSet = null;

		if (!supportsOid(anObjectId))
		{
			DEBUG.Trace("TurnOnDelay invalid oid exception");
			throw new InvalidObjectIdException();
		}
		// The value must be a non-null String and a SetResult must be given before anything is
		// written to the device.
		if ((aResult == null) || (null == aValue) || !(aValue instanceof String))
		{
			DEBUG.Trace("TurnOnDelay invalid value exception");
			throw new InvalidValueException();
		}
		try
		{
			// update the device with the new value for the data object
			theDeviceTranslator.writeToDevice(kObjectId.toString(), aValue);
		}
		catch (Exception e)
		{
			if (e instanceof InvalidObjectIdException)
			{
				throw new InvalidObjectIdException();
			}
			else if (e instanceof InvalidValueException)
			{
				throw new InvalidValueException();
			}
			else
			{
				throw new CommunicationException();
			}
		}
		// The device is read back after the write so the returned change holds what the device
		// reports; a failed read is swallowed, leaving the previous cached value, possibly null,
		// in the change while the call still reports success.
		try
		{
			// update the cache value for this data object from the device
			updateData();
		}
		catch (Exception e)
		{
		}
		
		// package the new cached value as a data object change
		DataChange myDataChange = new DataChange(kObjectId, theCachedValue);
		// flag the call as successful
		aResult.setSuccessful(true);
		
		return myDataChange;
	}

	/**
	 * <b>Description:</b><br>
	 * Refresh the cached value from the device.
	 * @return Vector of DataChange objects representing data objects changed by this call, null if
	 * nothing changed.
	 */
	public Vector updateData()
		throws InvalidValueException, CommunicationException
	{
		GetResult myGetResult = null;
		Vector myChangeVector = null;
		try
		{
			// attempt to get the latest (non-cached data) from the device
			myGetResult = getNonCachedData(kObjectId);
			if(myGetResult.hasError())
			{
				throw new InvalidValueException();
			}
		}
		catch (InvalidObjectIdException e)
		{
			throw new InvalidValueException(e);
		}
		// get the newly retrieved device data
		String myNewValue = (String)myGetResult.getValue();
		
		// see if there is new data
		if ((null == theCachedValue) || (!theCachedValue.equals(myNewValue)))
		{
			// we got a change. update the cache
			theCachedValue = myNewValue;
		
			// make a vector and populate it with data change object.
			myChangeVector = new Vector();
			// A change is reported only when the value differs or the cache was empty; an equal
			// value returns null rather than an empty Vector.
			myChangeVector.addElement(new DataChange(kObjectId, theCachedValue));
		}

		// return the vector of changes we made
		return myChangeVector;
	}

	/**
	 * the data object name
	 */
	private static final String kDataObjectName = "TurnOnDelay";

	/**
	 * data object OID
	 */
	private static final ObjectId kObjectId = com.meldevo.m11.ds.powersource.configuration.TurnOnDelay.kOid;

	/**
	 * the device translator
	 */
	private IDeviceTranslator theDeviceTranslator;
}
