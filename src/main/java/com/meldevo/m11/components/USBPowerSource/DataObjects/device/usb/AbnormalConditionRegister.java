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
import com.meldevo.m11.ds.powersource.device.AbnormalConditionRegisterData;

import java.util.Vector;

/**
 * This class manages the AbnormalConditionRegister data object for the USB PowerSource Component.
 */
public class AbnormalConditionRegister extends BaseDataObject
	implements IReadableDataObject, IUpdatableDataObject
{
	/**
	 * <b>Description:</b><br>
	 * Data object constructor.
	 * @param aDeviceTranslator (in): pod physical device translator.
	 */
	public AbnormalConditionRegister(IDeviceTranslator aDeviceTranslator)
	{
		// Unlike the Boolean objects, the cache starts null, so hint 0 throws
		// NotInitializedException until the first successful updateData.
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
			DEBUG.Trace("AbnormalConditionRegister invalid oid exception");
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
	 * @exception CommunicationException, InvalidObjectIdException, InvalidValueException
	 */
	public GetResult getNonCachedData(ObjectId anObjectId)
		throws InvalidObjectIdException, CommunicationException, InvalidValueException
	{
		if (!supportsOid(anObjectId))
		{
			DEBUG.Trace("AbnormalConditionRegister invalid oid exception");
			throw new InvalidObjectIdException();
		}

		// initialize the return result
		GetResult result = new GetResult();
		Object myReturnValue = null;
		
		try
		{
			// query the device for the data
			myReturnValue = theDeviceTranslator.queryDevice(kObjectId.toString());
		}
		catch (Exception e)
		{
			// Here the original exception objects are rethrown, keeping their messages; other
			// failures still become a bare CommunicationException.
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
				throw new CommunicationException();
			}
		}
			
		// the device reports the site wiring fault as a Boolean
		if (myReturnValue instanceof Boolean)
		{
			// The device supplies only a Boolean; the reported value is the register built from
			// it, so this OID yields whatever getRegisterData returns, not the raw Boolean.
			boolean theSiteWiringFault = ((Boolean)myReturnValue).booleanValue();
			
			AbnormalConditionRegisterData data = new AbnormalConditionRegisterData();
			
			// build the register value from the site wiring fault
			data.updateSiteWiringFault(theSiteWiringFault);			
			result.setValue(data.getRegisterData());			
		}
		else
		{
			// A non-Boolean reply, including null, is rejected.
			throw new InvalidValueException();
		}
		return result;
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
		
		// get the new value from the device
		Integer myNewValue = null;
		// Unlike the sibling classes, an invalid OID is converted to CommunicationException and a
		// wrong value type to InvalidValueException, so getValue is never reached with a null
		// result.
		try
		{
			myGetResult = getNonCachedData(kObjectId);
			myNewValue = (Integer) myGetResult.getValue();
		}
		catch (InvalidObjectIdException e)
		{
			throw new CommunicationException(e.getMessage());
		}
		catch (ClassCastException e)
		{
			throw new InvalidValueException(e.getMessage());
		}
		
		// if there's new data, make the cache match and
		// make a vector of data change objects.
		if ((theCachedValue == null) || (!theCachedValue.equals(myNewValue)))
		{
			// update the cache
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
	private static final String kDataObjectName = "AbnormalConditionRegister";

	/**
	 * data object OID
	 */
	private static final ObjectId kObjectId = com.meldevo.m11.ds.powersource.device.AbnormalConditionRegister.kOid;

	/**
	 * the device translator
	 */
	private IDeviceTranslator theDeviceTranslator;

	/**
	 * The data object's cached value.
	 */
	private Integer theCachedValue = null;
}
