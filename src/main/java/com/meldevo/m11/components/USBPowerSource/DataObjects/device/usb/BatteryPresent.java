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
 * Data Object for Battery Present.
 *
 */
public class BatteryPresent extends BaseDataObject implements
		IReadableDataObject, IUpdatableDataObject 
{
	/** To talk to device (still needed. ) **/
	private IDeviceTranslator theDeviceTranslator = null;
	
	/** Holds the cached value for the data object. 
	 *  On a device with battery present this should be true;
	 */
	private Boolean theCachedValue = null;

	/** Name of this data object. */
	private static final String kDataObjectName = "BatteryPresent";

	/** The Oid for this data object. */
	private static final ObjectId kObjectId =  com.meldevo.m11.ds.powersource.state.BatteryPresent.kOid;

	/** 
	 * Constructor 
	 *
	 * @param	the_device_translator	to talk to device(USB) 
	 * 
	 */
	
	public BatteryPresent(IDeviceTranslator the_device_translator)
	{
		// Starting at true means getData never reports NotInitialized, and the first updateData
		// raises a change only if the device reports false.
		theCachedValue = true;
		this.theDeviceTranslator = the_device_translator;
		setDataObjectName(kDataObjectName);
		setDynamic(true);
	
		// This is the only Oid supported, so both getData and getNonCachedData reject any other
		// Oid before reaching the device.
		addSupportedOid(kObjectId);
	}
		
		
		
	/** 
	 * Handles GET requests for this data object.
	 *
	 * @param	the_oid					The Oid for the get operation.
	 * @param   get_desc       			Specifies the type of get operation.
	 *
	 * @return	GetResult object.
	 *
	 * @exception   InvalidObjectIdException: The Oid was not supported.
	 * @exception   NotInitializedException: Valid value not yet initialized.
	 */
	public GetResult getData(ObjectId the_oid, int get_desc) 
		throws InvalidObjectIdException, NotInitializedException
	{
		if (!supportsOid(the_oid))
		{
			DEBUGTrace("BatteryPresent invalid oid exception");

			throw new InvalidObjectIdException();
		}

		GetResult get_result = new GetResult();

		switch(get_desc)
		{
			// Descriptor 2 (allowed values) is not handled here and falls to the default error
			// result.
			case 0: // cached data
				// Throw an exception if the cached value is not initialized.
				if (null == theCachedValue)
				{
					throw new NotInitializedException();
				}
				else
				{
					get_result.setValue(theCachedValue);
				}
				break;

			case 1: // init status
				if (null == theCachedValue)
				{
					get_result.setValue(kNotAvailable);
				}
				else
				{
					get_result.setValue(kAvailable);
				}
				break;

			case 3: // formatter
				get_result.setValue(new TranslatingFormatter(this));
				break;

			default:
				get_result.setError();
				break;
		}

	return get_result;
	}
	
	/** 
	 * Gets the data directly from device.
	 *
	 * @param	the_oid					The Oid for the get operation.
	 *
	 * @return	GetResult object.
	 *
	 * @exception   InvalidObjectIdException: The Oid was not supported.
	 * @exception   CommunicationException: communication with serial failed.
	 * @exception   InvalidValueException: Got the wrong value form device.
	 */
	public GetResult getNonCachedData(ObjectId the_oid) 
		throws InvalidObjectIdException, CommunicationException, 
			   InvalidValueException
	{
		if (!supportsOid(the_oid))
		{
			DEBUGTrace("BatteryPresent invalid oid exception");
			throw new InvalidObjectIdException();
		}

		GetResult get_result = new GetResult();
		Object   get_val     = null;
		
		// get the values from the serial line. 
		try
		{
			// The query always uses this object's own Oid; the_oid has only been checked, since it
			// can only equal kObjectId.
			get_val = theDeviceTranslator.queryDevice(kObjectId.toString());
		} 
		catch (Exception e)
		{
			// New exceptions are thrown here, so the cause's message is lost; only the exception
			// type reaches the caller.
			if (e instanceof InvalidValueException)
			{
				// pass raw value up. 
				throw new InvalidValueException();
			}
			else if (e instanceof InvalidObjectIdException)
			{
				// pass raw value up. 
				throw new InvalidObjectIdException();
			}
			else 
			{
				// Everything else is a communication error of some kind. 
				throw new CommunicationException();
			}
		}
		
		
		// If we did get a valid value handle it else throw exception.
		if (get_val == null)
		{
			DEBUGTrace("BatteryPresent null return value ");			
			throw new InvalidValueException();
		}

		// Only a Boolean is accepted, so updateData can cast the result without checking it.
		if (get_val instanceof Boolean) 
		{
			get_result.setValue(get_val);
		} 
		else 
		{
			// a type other than Boolean is not expected.
			DEBUGTrace("BatteryPresent invalid type " + get_val);
			throw new InvalidValueException();
		}		
		
	  return get_result;
	}
	
	
	/** 
	 * Updates the data for this data object by refreshing the values.
	 * 
	 * @return		Vector: a vector of DataChange objects.
	 *				If nothing changes the return value is null.
	 *
	 * @exception   InvalidValueException: Got the wrong value form device.
	 * @exception   CommunicationException: communication with serial failed.
	 */	
	public Vector updateData() 
		throws InvalidValueException, CommunicationException 
	{
		GetResult get_result = null;
		Vector return_vector = null;
		
		// get the values that gets updated.
		try
		{
			// If this throws, the cache is left unchanged and no change is reported.
			get_result = getNonCachedData(kObjectId);
			if (get_result.hasError())
			{
				throw new InvalidValueException();
			}
		} 
		catch (InvalidObjectIdException e) 
		{
			throw new InvalidValueException(e);
		}
		
		Boolean updated_value    = (Boolean)get_result.getValue();
		
		// A change is reported only when the value differs, so repeated polls that read the same
		// state return null rather than an empty Vector.
		if (null == theCachedValue || !theCachedValue.equals(updated_value))
		{ 	
			theCachedValue		= updated_value;	
			return_vector = new Vector();
			return_vector.addElement(new DataChange(kObjectId,
													theCachedValue));
		}
		
		return return_vector;
	}
}
