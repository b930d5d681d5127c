package com.meldevo.m11.components.USBPowerSource.DataObjects.device.usb;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.USBPowerSource.BaseDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.DataChange;
import com.meldevo.m11.components.USBPowerSource.Formatters.CompositeAudibleAlarmFormatter;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IUpdatableDataObject;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IWritableDataObject;
import com.meldevo.m11.components.USBPowerSource.NotInitializedException;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.ds.powersource.configuration.AlarmDelay;
import com.meldevo.m11.ds.powersource.configuration.LowBatteryRuntime;

import java.util.Vector;

/**
 * Data Object for Composite Audible Alarm.
 *
 */
public class CompositeAudibleAlarm extends BaseDataObject implements
	IReadableDataObject, IWritableDataObject,IUpdatableDataObject
{
	/** To talk to device (still needed. ) **/
	private IDeviceTranslator theDeviceTranslator = null;
	
	/** Holds the cached Values for the data object. */
	private String theCachedAlarmValue = null;
	/**
	 * Both caches start null, so getData reports NotInitialized until the first successful
	 * updateData.
	 */
	private String theCachedBatteryValue = null;

	/** Name of this data object. */
	private static final String kDataObjectName = "CompositeAudibleAlarm" ;

	/** The Oids for this data object. */
	private static final ObjectId kObjectId =  com.meldevo.m11.ds.powersource.configuration.CompositeAudibleAlarm.kOid;
	private static final ObjectId kAlarmDelayId = AlarmDelay.kOid;
	private static final ObjectId kLowBatteryId = LowBatteryRuntime.kOid ;
	

	//Special case: if alarm delay is set to 'L' then low battery runtime will
	//indicate when the alarm goes off. Otherwise the alarm delay indicates when to go off.
	//after a low battery or a periodic test
	private static final String kUseLowBattery = "L" ;
				
	// Formatter 
	private static final String kLowBatteryTemplate = "LowBatteryTemplate";

	/** 
	 * Constructor 
	 *
	 * @param	the_device_translator	to talk to device(USB) 
	 * 
	 */
	
	public CompositeAudibleAlarm(IDeviceTranslator the_device_translator)
	{

		this.theDeviceTranslator = the_device_translator;
		setDataObjectName(kDataObjectName);
		setDynamic(true);
	
		addSupportedOid(kObjectId);
		addSupportedOid(kAlarmDelayId);
		// All three Oids share this object; the composite Oid has no device value of its own and
		// is worked out from the other two.
		addSupportedOid(kLowBatteryId);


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
			DEBUG.Trace("CompositeAudibleAlarm invalid oid exception for ");

			throw new InvalidObjectIdException();
		}

		GetResult get_result = new GetResult();


		switch(get_desc)
		{
			case 0: // cached data
				// Throw an exception if the cached value is not initialized.

				Object valueToReturn = getCachedValue(the_oid) ;

				if (null == valueToReturn) 
				{
					throw new NotInitializedException();
				}
				else
				{
					get_result.setValue(valueToReturn);
				}
				break;

			case 1: // init status
				// Uses the same derivation as case 0, so the composite shows as available once the
				// cached value it would return is non-null.
				if (null == getCachedValue(the_oid) )
				{
					get_result.setValue(kNotAvailable);
				}
				else
				{
					get_result.setValue(kAvailable);
				}
				break;
			case 2: // allowed values
				// May return null if the translator has no allowed values for the Oid.
				get_result.setValue(getAllowedValues(the_oid));
				break;

			case 3: // formatter
				// A new formatter is built for every request and gets the template name for the
				// low-battery form.
				get_result.setValue(new CompositeAudibleAlarmFormatter(this,kLowBatteryTemplate));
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
			DEBUG.Trace("CompositeAudibleAlarm invalid oid exception");
			throw new InvalidObjectIdException();
		}

		GetResult get_result = new GetResult();
		Object   get_val     = null;
		
		// get the values from the serial line. 

		try
		{
			// The delay and low battery Oids map directly to one device query each.
			if (the_oid.equals(kAlarmDelayId) ||
				the_oid.equals(kLowBatteryId))
			{
				get_val = theDeviceTranslator.queryDevice(the_oid.toString());

			}
			else
			{
				//Get the value of the alarm delay. If 'L' then go get our alarm based on low battery that is active instead
				get_val =theDeviceTranslator.queryDevice(kAlarmDelayId.toString());
				// need to make sure we got a string obj
				if(!(get_val instanceof String)) throw new InvalidValueException();
				if (((String)get_val).equals(kUseLowBattery))
				{
					get_val = theDeviceTranslator.queryDevice(kLowBatteryId.toString());
				}		
			}
		}
		catch (Exception e)
		{
			// Unlike the Boolean objects, the caught exception is rethrown as is, so its message
			// is kept.
			if (e instanceof InvalidValueException)
			{
				// pass raw value up. 
				throw (InvalidValueException) e;
			}
			else if (e instanceof InvalidObjectIdException)
			{
				// pass raw value up. 
				throw (InvalidObjectIdException) e;
			}
			else 
			{
				// Everything else is a communication error of some kind. 
				throw new CommunicationException();
			}
		}
		
		
		// If we did get a valid value handle it else throw exception.
		
		if (get_val instanceof String )
		{
			get_result.setValue(get_val);
		} 
		else 
		{
			// a type other than String is not expected.
			throw new InvalidValueException();
		}		
		
	  return get_result;
	}

	/**
	* This method sets the data for this plugin and returns a DataChange object
	* with the result.
	*
	* @param	the_oid					The oid for the set operation.
	* @param	new_value				The new data value.
	*
	* @result	SetResult				The new result of the data change.
	*									Must not be null.
	*
	* @return	DataChange				The resultiung data change.
	*
	* @exception	InvalidObjectIdException.
	* @exception	CommunicationException.
	* @exception	InvalidValueException.
	*/
	public DataChange setData(ObjectId the_oid, Object new_value,
							  SetResult result)
		throws InvalidObjectIdException, CommunicationException, 
			   InvalidValueException
	{

		if (!supportsOid(the_oid))
		{
			DEBUG.Trace("CompositeAudibleAlarm invalid oid exception");
			throw new InvalidObjectIdException();
		}

		// Check that there is a result and the new value is a String before casting.
		if ((result == null) || (new_value == null) || (!(new_value instanceof String)))
		{
			throw new InvalidValueException();
		}
		
		// send the values to the serial line.
		try
		{

			//check oid to set appropriate value
			if (the_oid.equals(kAlarmDelayId))
			{
				//if we are being set, just pass the value to the serial port
				//it will handle any special case for kUseLowBattery
				theDeviceTranslator.writeToDevice(kAlarmDelayId.toString(),new_value);
				//On change, we may now have a change in the low battery runtime
			}
			else if (the_oid.equals(kLowBatteryId))
			{					
				theDeviceTranslator.writeToDevice(kLowBatteryId.toString(),new_value);
				//On change, we may now have a change in the alarm delay
			}
			else
			{
				//This is for composite. SO we want the delay to be set, unless it is only allowing
				// 'L'
				if (the_oid.equals(kObjectId))
				{
					// For the composite, the value is written to the delay first. If the device
					// rejects it there, it is taken as a runtime value.
					try
					{
						theDeviceTranslator.writeToDevice(kAlarmDelayId.toString(),new_value);
					}
					catch(InvalidValueException ive)
					{
						//It doesn't allow the value, so set the low battery instead,
						//and now make the delay 'L' . Allowed sets of 'L' are implementation
						// dependent, so we don't know a priori that it would succeed
						// do try it.
						theDeviceTranslator.writeToDevice(kLowBatteryId.toString(),new_value);
						// The runtime is written before the delay becomes "L", so the composite
						// never points at a runtime that has not been set. If this second write
						// fails, the runtime has already changed.
						theDeviceTranslator.writeToDevice(kAlarmDelayId.toString(),kUseLowBattery);
					}
				}
				else
				{
					//Invalid object id!
					throw new InvalidObjectIdException() ;
				}
				//On change, we may now have a change in either the low battery
			}

		}
		catch (Exception e)
		{
			if (e instanceof InvalidValueException)
			{
				// pass raw value up. 
				throw (InvalidValueException) e;
			}
			else if (e instanceof InvalidObjectIdException)
			{
				// pass raw value up. 
				throw (InvalidObjectIdException) e;
			}
			else 
			{
				// Everything else is a communication error of some kind. 
				throw new CommunicationException();
			}
		}
		
		// The refresh result is discarded and any failure is ignored, so the write still counts as
		// successful even if the cache could not be updated.
		try
		{
			// After sending, try to update values immediately.
			updateData();
		} catch (Exception e) {}

		// Create data change event.
		DataChange data_change         = null;
		// Built from the cache after the refresh; if the refresh failed, this holds the value from
		// before the write.
		data_change                    = new DataChange( the_oid,
														getCachedValue(the_oid));

		// Set result for calling method.
		result.setSuccessful(true);
		
		return data_change;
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
		String mainVal = null ;
		Vector return_vector = null;
		String delayVal = null ;
		String batteryVal = null ;

		// This local hides no field; it holds the composite value after the refresh, to compare
		// with mainVal.
		String theCachedValue = null ;
					
		// get the values that gets updated.
		try
		{
			// The composite value is captured before the caches are refreshed, so a change can be
			// detected afterwards.
			mainVal		 			= (String)getCachedValue(kObjectId);
			// Both queries must succeed before any cache is touched; a failure in the second
			// leaves both caches as they were.
			delayVal				= (String)(getNonCachedData(kAlarmDelayId)).getValue();
			batteryVal				= (String)(getNonCachedData(kLowBatteryId)).getValue();
		} 
		catch (InvalidObjectIdException e) 
		{
			// A rejected Oid here means a translator-level problem, so it is reported as a
			// communication failure.
			throw (new CommunicationException(e.getMessage())) ;
		}
		catch (ClassCastException e) 
		{
			throw (new InvalidValueException(e.getMessage())) ;
		}

		//See if the delay has changed.
		if ((theCachedAlarmValue == null) || (!theCachedAlarmValue.equals(delayVal))) {
			theCachedAlarmValue = delayVal ;
			if (return_vector == null){
				return_vector = new Vector();
			}
			return_vector.addElement(new DataChange(kAlarmDelayId, 
												theCachedAlarmValue)) ;
		}

		//Now perform the same check on the battery value
		if ((theCachedBatteryValue == null) || (!theCachedBatteryValue.equals(batteryVal))) {
			theCachedBatteryValue = batteryVal ;
			if (return_vector == null) return_vector = new Vector();
			return_vector.addElement(new DataChange(kLowBatteryId, 
												theCachedBatteryValue)) ;
		}

		//It is implied when either of the other two change (same circumstances for update), 
		// we can add ourselves to the vector 
		//check for change. 
		try
		{
			theCachedValue = (String)getCachedValue(kObjectId);
		}
		catch (ClassCastException e) 
		{
			throw (new InvalidValueException(e.getMessage())) ;
		}

		// A null mainVal (the first poll) always reports the composite, even if its new value is
		// also null.
		if ((mainVal == null) || (!mainVal.equals(theCachedValue)))
		{ 	
			if (return_vector == null)
				return_vector = new Vector();
			return_vector.addElement(new DataChange(kObjectId, theCachedValue));	
		}		
		return return_vector;
	}
	/** 
	 * Gets the appropriate value to return
	 *
	 * @param	the_oid		The OID from set and get requests
	 *
	 * @return	returnVal - the appropriate value from the plugin cache based
	 * on the OID and other variables
	 *
	 */
	private Object getCachedValue(ObjectId the_oid)
	{
		// For any Oid other than the two underlying ones, the composite derivation is used.
		Object returnVal = null ;
		//Choose which value to return based on the oid and other things
		//returns alarm delay for all normal alarms, and low battery for alarm when low battery
		//is happening.
		if (the_oid.equals(kAlarmDelayId))
		{
			returnVal = theCachedAlarmValue ;
		}
		else if (the_oid.equals(kLowBatteryId))
		{
			returnVal =  theCachedBatteryValue ;
		}
		//Don't switch based on anything else, they all need to dependent on whether 
		//or not the generic alarm delay is set to L
		else
		{
			// With no cached delay, this gives null and so reports not initialized.
			if ((theCachedAlarmValue != null) && (theCachedAlarmValue.equals(kUseLowBattery)))
			{
				returnVal =  theCachedBatteryValue ;
			}
			else
			{
				returnVal = theCachedAlarmValue ;
			}
		}

		return returnVal ;
	}

	/** 
	 * Gets the appropriate allowed values to return
	 *
	 * @param	the_oid		The OID from set and get requests
	 *
	 * @return	allowedValues - the appropriate value from the plugin cache based
	 * on the OID and other variables
	 *
	 */
	private Vector getAllowedValues(ObjectId the_oid) throws InvalidObjectIdException
	{
		Vector allowedValues = null ;

		if (the_oid.equals(kAlarmDelayId))
		{
			allowedValues = theDeviceTranslator.getAllowedValues(kAlarmDelayId.toString());
		}
		else if (the_oid.equals(kLowBatteryId))
		{
			allowedValues = theDeviceTranslator.getAllowedValues(kLowBatteryId.toString());
		}
		else if (the_oid.equals(kObjectId))
		{
			//Start by getting allowed values of the delay
			allowedValues = theDeviceTranslator.getAllowedValues(kAlarmDelayId.toString());
			// Combining the two lists changes the Vector returned by the translator in place.
			if (allowedValues != null)
			{
				//Find out if the possible values of the delay includes 'L'
				boolean containsL = false ;
				String currentVal = null ;

				// The scan stops at the first "L"; every element is cast to String, so a
				// non-String entry throws ClassCastException.
				for(int varr = 0; !containsL && varr < allowedValues.size(); varr++)
				{
					currentVal = (String)allowedValues.elementAt(varr);
					if (currentVal.equals(kUseLowBattery))
						containsL = true ;
				}
				//if containsL is true, we need to add allowed values of the low battery.
				if (containsL)
				{
					Vector extraVals = theDeviceTranslator.getAllowedValues(kLowBatteryId.toString());
					if (extraVals != null){
						for(int varr = 0; varr < extraVals.size(); varr++)
						{
							// The combined list keeps "L" itself and may hold duplicates if a
							// value appears in both lists.
							allowedValues.addElement(extraVals.elementAt(varr)) ;
						}
					}
				}
			}
		}
		else
		{
			//Invalid object id!
			throw new InvalidObjectIdException() ;
		}
		return allowedValues ;
	}
}
