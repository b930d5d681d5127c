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
 * Data Object for Charging.
 *
 */
public class Charging extends BaseDataObject implements
		IReadableDataObject, IUpdatableDataObject 
{
	/** To talk to device (still needed. ) **/
	private IDeviceTranslator theDeviceTranslator = null;
	
	/** Holds the cached value for the data object. */
	private Boolean theCachedValue = null;

	/** Name of this data object. */
	private static final String kDataObjectName = "Charging";

	/** The Oid for this data object. */
	private static final ObjectId kObjectId =  com.meldevo.m11.ds.powersource.state.Charging.kOid;

	/** 
	 * Constructor 
	 *
	 * @param	the_device_translator	to talk to device(USB) 
	 * 
	 */
	
	public Charging(IDeviceTranslator the_device_translator)
	{
		// Starting at false means the first poll reports a change only if the device says it is
		// charging, and getData works before any poll.
		this.theCachedValue = false;
		this.theDeviceTranslator = the_device_translator;
		setDataObjectName(kDataObjectName);
		setDynamic(true);
	
		// Only this Oid is accepted; queries always use kObjectId whatever the caller passes.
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
			DEBUGTrace("Charging invalid oid exception");

			throw new InvalidObjectIdException();
		}

		GetResult get_result = new GetResult();

		switch(get_desc)
		{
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
			DEBUGTrace("Charging invalid oid exception");
			throw new InvalidObjectIdException();
		}

		GetResult get_result = new GetResult();
		Object   get_val     = null;
		
		// get the values from the serial line. 
		try
		{
			get_val = theDeviceTranslator.queryDevice(kObjectId.toString());
		} 
		catch (Exception e)
		{
			// Wrapping in new exceptions drops the original message; other failures, including
			// runtime ones, become CommunicationException.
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
			DEBUGTrace("Charging null return value ");			
			throw new InvalidValueException();
		}

		// A Boolean is required here, which lets updateData cast the value without a check.
		if (get_val instanceof Boolean) 
		{
			get_result.setValue(get_val);
		} 
		else 
		{
			// a type other than Boolean is not expected.
			DEBUGTrace("Charging invalid type " + get_val);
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
			// An exception here leaves theCachedValue as it was, so the next poll compares against
			// the last good value.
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
		
		// Equal values give a null return, not an empty Vector, so callers must treat null as "no
		// change".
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
