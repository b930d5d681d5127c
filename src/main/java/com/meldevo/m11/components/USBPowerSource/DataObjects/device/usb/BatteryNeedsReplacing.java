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

import java.util.Vector;

/**
 * This class manages the BatteryNeedsReplacing data object for the USB PowerSource Component.
 */
public class BatteryNeedsReplacing extends BaseDataObject
	implements IReadableDataObject, IUpdatableDataObject
{
	/**
	 * The cached value for the data object.
	 */
	private Boolean theCachedValue = Boolean.FALSE;
	
	/**
	 * <b>Description:</b><br>
	 * Data object constructor.
	 * @param aDeviceTranslator (in): pod physical device translator.
	 */
	public BatteryNeedsReplacing(IDeviceTranslator aDeviceTranslator)
	{
		// The cache starts as FALSE rather than null, so hint 0 never throws
		// NotInitializedException and hint 1 reports available before any device read.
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
			DEBUGTrace("BatteryNeedsReplacing invalid oid exception");
			throw new InvalidObjectIdException();
		}

		// create and populate a 'get' result for this request
		GetResult result = new GetResult();
		// There is no allowed-values case, so hint 2 falls to the default and returns an error
		// result.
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
			case 3:
				// return a default formatter for this data object
				result.setValue(new TranslatingFormatter(this));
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
	 * @exception CommunicationException InvalidObjectIdException InvalidValueException 
	 */
	public GetResult getNonCachedData(ObjectId anObjectId)
		throws InvalidObjectIdException, CommunicationException, InvalidValueException
	{
		if (!supportsOid(anObjectId))
		{
			DEBUGTrace("BatteryNeedsReplacing invalid oid exception");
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
			
		// A null reply gets its own trace message before being rejected; otherwise the instanceof
		// check below would reject it as well.
		if ( null == myReturnValue)
		{
			DEBUGTrace("BatteryNeedsReplacing null return value ");
			throw new InvalidValueException();
		}
		
		// check class type of return object to ensure it is a Boolean
		if (myReturnValue instanceof Boolean)
		{
			result.setValue(myReturnValue);
		}
		else
		{
			DEBUGTrace("BatteryNeedsReplacing invalid type " + myReturnValue);
			throw new InvalidValueException();
		}
		return result;
	}

	/**
	 * <b>Description:</b><br>
	 * Refresh the cached value from the device.
	 * @return Vector of DataChange objects representing data objects changed by this call, null if
	 * nothing changed.
	 * @exception InvalidValueException, CommunicationException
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
		Boolean myNewValue = (Boolean)myGetResult.getValue();
		
		// see if there is new data
		if ((null == theCachedValue) || (!theCachedValue.equals(myNewValue)))
		{
			// we got a change. update the cache
			theCachedValue = myNewValue;
		
			// make a vector and populate it with data change object.
			myChangeVector = new Vector();
			myChangeVector.addElement(new DataChange(kObjectId, theCachedValue));
		}

		// return the vector of changes we made
		return myChangeVector;
	}

	/**
	 * the data object name
	 */
	private static final String kDataObjectName = "BatteryNeedsReplacing";

	/**
	 * data object OID
	 */
	private static final ObjectId kObjectId = com.meldevo.m11.ds.powersource.state.BatteryNeedsReplacing.kOid;

	/**
	 * the device translator
	 */
	private IDeviceTranslator theDeviceTranslator;
}
