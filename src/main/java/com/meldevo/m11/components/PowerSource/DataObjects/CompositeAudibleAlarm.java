package com.meldevo.m11.components.PowerSource.DataObjects;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.PowerSource.BaseDataObject;
import com.meldevo.m11.components.PowerSource.Formatters.CompositeAudibleAlarmFormatter;
import com.meldevo.m11.components.PowerSource.Interfaces.IDataObject;
import com.meldevo.m11.components.PowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.PowerSource.Interfaces.IStateMonitor;
import com.meldevo.m11.components.PowerSource.Interfaces.IUpdatable;
import com.meldevo.m11.components.PowerSource.NotInitializedException;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.ds.powersource.configuration.AlarmDelay;
import com.meldevo.m11.ds.powersource.configuration.LowBatteryRuntime;

import java.util.Vector;

/**
 * Exposes two device settings, the alarm delay and the low battery warning, as separate OIDs plus
 * one composite OID whose value is the delay, or the low battery setting when the delay holds "L".
 */
public class CompositeAudibleAlarm extends BaseDataObject implements IDataObject, IUpdatable
{
	//Data Members
	private IDeviceTranslator theDeviceTranslator = null;
	private IStateMonitor theStateMonitor;
	
	//Object IDs
	private static final ObjectId kAlarmObjectId = AlarmDelay.kOid;
	private static final ObjectId kLowBattObjectId = LowBatteryRuntime.kOid;
	private static final ObjectId kCompositeObjectId = com.meldevo.m11.ds.powersource.configuration.CompositeAudibleAlarm.kOid;
	
	//Data Strings
	private static final String kDataObjectName = "CompositeAudibleAlarm";
	/**
	 * Device object links for the low battery warning and the alarm delay; only the first
	 * character of each is used when parsing the choices.
	 */
	private static final String kLowBatteryUPSLink = "q";
	private static final String kAudibleAlarmUPSLink = "k";
	/**
	 * Alarm delay value meaning the alarm follows the low battery setting; it links the two
	 * settings and is never offered as a composite choice.
	 */
	private static final String kWarnOnLowBattery = "L";
	
	//Cached values - nulls indicate not initialized
	private String theLowBatteryCachedValue;
	/**
	 * Null means the device value has not been read or written yet; getData and setData treat null
	 * as not initialized.
	 */
	private String theAlarmDelayCachedValue;
	
	//Available Values as vectors of strings
	private Vector theLowBatteryAvailableValues;
	private Vector theAlarmDelayAvailableValues;
	/**
	 * Composite choices: delay choices followed by low battery choices, with "L" removed.
	 * Duplicates across the two lists stay in.
	 */
	private Vector theAvailableValues;
	                
	public CompositeAudibleAlarm(IStateMonitor theStateMonitor,
							 	IDeviceTranslator theDeviceTranslator,
							 	String theResponseString,
							 	char theDelimiter)
	{
		this.theDeviceTranslator = theDeviceTranslator;
		this.theStateMonitor = theStateMonitor;

		//For each available values object, construct out of response string 
		//and associated UPS object link
		theLowBatteryAvailableValues =
			EepromSelectDataObject.setAvailableValues(theResponseString, 
			                             	   kLowBatteryUPSLink.charAt(0), 
			                             	   theDelimiter);
		// Both choice lists are parsed from the same response string, keyed by each object's link
		// character.
		theAlarmDelayAvailableValues =
			EepromSelectDataObject.setAvailableValues(theResponseString, 
			                             			  kAudibleAlarmUPSLink.charAt(0), 
			                             			  theDelimiter);
		
		//Combine the two choice sets for use in display validation
		theAvailableValues = new Vector();
		theAvailableValues.addAll(theAlarmDelayAvailableValues);
		theAvailableValues.addAll(theLowBatteryAvailableValues);
		
		//Since it is a special value, remove "L" from available values
		int toRemove = theAvailableValues.indexOf(kWarnOnLowBattery);
							
		// indexOf returns -1 when "L" is not offered, so nothing is removed then. Only the first
		// occurrence is removed.
		if (toRemove >= 0)
		{
			theAvailableValues.remove(toRemove);				
		}
		
		// The name and the three supported OIDs register this object for alarm, low battery and
		// composite requests.
		setDataObjectName(kDataObjectName);
		
		addSupportedOid(kAlarmObjectId);
		addSupportedOid(kLowBattObjectId);
		addSupportedOid(kCompositeObjectId);
	}
	
	//IDataObject Interface
	public GetResult getData(ObjectId id, int property)
		throws InvalidObjectIdException,
		       NotInitializedException
	{
		// Only the three OIDs handled here are accepted; null is rejected before any equals call.
		if ((id == null) || 
		    ((!id.equals(kCompositeObjectId)) &&
			 (!id.equals(kAlarmObjectId)) &&
			 (!id.equals(kLowBattObjectId))))
		{
			throw new InvalidObjectIdException();
		}
		
		GetResult result = new GetResult();
		
		// Property codes: 0 value, 1 availability, 2 valid values, 3 formatter; any other code
		// yields an error result, not an exception.
		switch (property)
		{
			case 0://Value
			{
				if (id.equals(kAlarmObjectId))
				{
					if (theAlarmDelayCachedValue != null)
					{
						result.setValue(new String(theAlarmDelayCachedValue));
					}
					else
					{
						throw new NotInitializedException();
					}
				}
				else if (id.equals(kLowBattObjectId))
				{
					if (theLowBatteryCachedValue != null)
					{
				 		result.setValue(new String(theLowBatteryCachedValue));
					}
					else
					{
						throw new NotInitializedException();
					}
				}
				else
				{
					// The composite needs both cached values, because the delay decides which one
					// is reported.
					if ((theAlarmDelayCachedValue == null) || (theLowBatteryCachedValue == null))
					{
						throw new NotInitializedException();
					}
				 	else if (theAlarmDelayCachedValue.equals(kWarnOnLowBattery))
			 		{
			 			result.setValue(new String(theLowBatteryCachedValue));
		 			}
 					else
 					{
 						result.setValue(new String(theAlarmDelayCachedValue));
					}
				}
				break;
			}
			case 1://availability
			{
				// Availability is false until the needed cached values exist; the composite needs
				// both.
				Availability availability = new Availability(false);
				
				if (id.equals(kAlarmObjectId))
				{
					if (theAlarmDelayCachedValue != null)
					{
						availability = new Availability(true);
					}
				}
				else if (id.equals(kLowBattObjectId))
				{
					if (theLowBatteryCachedValue != null)
					{
						availability = new Availability(true);
					}
				}
				else
				{
					if ((theLowBatteryCachedValue != null) && 
						(theAlarmDelayCachedValue != null))
					{
						availability = new Availability(true);
					}
				}
				result.setValue(availability);
				break;
			}
			case 2://validValues
			{
				if (id.equals(kAlarmObjectId))
				{
					// Clones are returned so callers cannot change the choice lists used for
					// validation.
					result.setValue(theAlarmDelayAvailableValues.clone());
				}
				else if (id.equals(kLowBattObjectId))
				{
					result.setValue(theLowBatteryAvailableValues.clone());
				}
				else
				{
					result.setValue(theAvailableValues.clone());
				}
				break;
			}
			case 3://formatter
			{
				result.setValue(new CompositeAudibleAlarmFormatter());
				break;
			}
			default://handle others here
		    {
		    	result.setError();
		    	break;
		    }
		}//end switch
		return result;
	}
	/**
	 * Reads both settings from the device on every call, even when one OID needs only one of them,
	 * and resolves the composite the same way getData does.
	 */
	public GetResult getNonCachedData(ObjectId id)
		throws InvalidObjectIdException,
			   CommunicationException
	{
		if ((id == null) || 
		    ((!id.equals(kCompositeObjectId)) && 
		     (!id.equals(kAlarmObjectId)) &&
		     (!id.equals(kLowBattObjectId))))
		{
			throw new InvalidObjectIdException();
		}
		
		GetResult result = new GetResult();
		
		String realValue = null;

		//First get the unfiltered alarm and low battery values from the device	
		String tempAlarm = EepromSelectDataObject.selectGetNonCached(theDeviceTranslator, 
		                                                             kAudibleAlarmUPSLink);
		String tempBattery = EepromSelectDataObject.selectGetNonCached(theDeviceTranslator, 
		                                                               kLowBatteryUPSLink);
		
		//Clean the response strings returned from the UPS
		tempAlarm = BaseDataObject.cleanResponse(tempAlarm);
		tempBattery = BaseDataObject.cleanResponse(tempBattery);

		//Now set the supported value here based on what is the real
		//value of this composite					
		if (id.equals(kAlarmObjectId))
		{
			realValue = tempAlarm;
		}
		else if (id.equals(kLowBattObjectId))
		{
			realValue = tempBattery;
		}
		else
		{
			// tempAlarm must be non-null here; cleanResponse is assumed to return a string for any
			// device reply.
			if (tempAlarm.equals(kWarnOnLowBattery))
			{
				realValue = tempBattery;
			}
			else
			{
				realValue = tempAlarm;				
			}
		}
		
		//validate the value against the available choices
		if (!validateValue(realValue, id))
		{
			// A reply outside the known choices becomes an error result rather than an exception,
			// and it is not cached.
			DEBUG.Trace("CompositeAudibleAlarm unknown response " + realValue);
			result.setError();
		}
		else
		{
			result.setValue(realValue);
		}
		
		return result;
	}
	/**
	 * Writes only when the value differs from the cache, so an equal value succeeds without device
	 * traffic. Failed writes report false through result and leave the cache unchanged.
	 */
	public void setData(ObjectId id, Object theValue, SetResult result)
		throws InvalidObjectIdException,
			   CommunicationException,
			   InvalidValueException
	{
		if ((id == null) ||
		    ((!id.equals(kCompositeObjectId)) &&
		     (!id.equals(kAlarmObjectId)) &&
			 (!id.equals(kLowBattObjectId))))
		{
			throw new InvalidObjectIdException();
		}
		// Only String values are accepted; anything else, including null, is an invalid value.
		if ((theValue == null) || (!(theValue instanceof String)))
		{
			throw new InvalidValueException();
		}
		
		String temp = new String("");
		boolean success = true;
		
		//Setting the alarm value specifically
		if (id.equals(kAlarmObjectId))
		{
			//check cached value
			if ((theAlarmDelayCachedValue == null) ||
				(!theAlarmDelayCachedValue.equals(theValue)))
			{
				//check validity
				if (!validateValue((String)theValue, id))
				{
					throw new InvalidValueException();
				}
				
				//write it to the device
				if (writeNewValue(id, (String)theValue, kAudibleAlarmUPSLink))
				{
					theAlarmDelayCachedValue = (String)theValue;
				}
				else
				{
					success = false;
				}
			}
		}//id is the low battery specifically
		else if (id.equals(kLowBattObjectId))
		{
			//check cached value
			if ((theLowBatteryCachedValue == null) ||
				(!theLowBatteryCachedValue.equals(theValue)))
			{
				//check validity
				if (!validateValue((String)theValue, id))
				{
					throw new InvalidValueException();
				}
						
				//write it to the device
				if (writeNewValue(id, (String)theValue, kLowBatteryUPSLink))
				{
					theLowBatteryCachedValue = (String)theValue;
				}
				else
				{
					success = false;
				}
			}
		}//id is the composite
		else
		{
			//Check cached values first
			if ((theAlarmDelayCachedValue == null) ||
				(theLowBatteryCachedValue == null))
			{
				//alarm & battery values unknown: return success, do nothing
			}
			else
			{
				//Figure out which UPS object is being referred to
				String compare = theAlarmDelayCachedValue;
				
				if (theAlarmDelayCachedValue.equals(kWarnOnLowBattery))
				{
					compare = theLowBatteryCachedValue;
				}
				
				//only write if the value differs from the cached one
				if (!compare.equals(theValue))
				{
					//check validity
					if (!validateValue((String)theValue, id))
					{
						throw new InvalidValueException();
					}
					
					//figure out where value belongs first
					int theLowBatteryIndex = 
						theLowBatteryAvailableValues.indexOf(theValue);
						
					//If index  greater -1, new value belongs to Low Batt Value
					if (theLowBatteryIndex != -1) 
					{
						//set alarm value to L first in the UPS
						if (writeNewValue(kAlarmObjectId, kWarnOnLowBattery,
						    kAudibleAlarmUPSLink))
						{
							//now try to set the battery value
							if (writeNewValue(kLowBattObjectId, (String)theValue,
							    kLowBatteryUPSLink))
							{
								// Both caches change only after both writes succeed.
								theAlarmDelayCachedValue = kWarnOnLowBattery;
								theLowBatteryCachedValue = (String)theValue;
							}
							else
							{
								success = false;
							}
						}
						else
						{
							success = false;
						}
					}
					//belongs to alarm delay
					else
					{
						//try to set alarm to the delay and return the status
						if (writeNewValue(kAlarmObjectId, (String)theValue,
						    kAudibleAlarmUPSLink))
						{
							theAlarmDelayCachedValue = (String)theValue;
						}
						else
						{
							success = false;
						}
					}
				}//end cached test
			}//end null test
		}//end default
		
		// Validation failures throw, while device write failures only clear the success flag.
		result.setSuccessful(success);
		return;
	}
    
	//IUpdatable Interface
	public void updateData() 
		throws InvalidValueException
	{
		//Required for composite
		try
		{
			//Get the unfiltered value of the alarm delay configuration
			GetResult result = getNonCachedData(kAlarmObjectId);
			
			if (result.hasError()) 
			{
				// The alarm delay is polled first, so an error here skips the low battery poll in
				// this cycle.
				throw new InvalidValueException();
			}
			
			String temp = (String)result.getValue();
			
			//if it hasnt been initialized or its changed since last poll,
			//notify that it has
			if ((theAlarmDelayCachedValue == null) || (!temp.equals(theAlarmDelayCachedValue)))
			{
				theAlarmDelayCachedValue = temp;
				theStateMonitor.dataChangeNotify(kAlarmObjectId, theAlarmDelayCachedValue);
			}

			//Now get the unfiltered value of the low battery configuration
			result = getNonCachedData(kLowBattObjectId);
			
			if (result.hasError()) 
			{
				throw new InvalidValueException();
			}
			
			temp = (String)result.getValue();
			
			//if it hasnt been initialized or its changed since last poll,
			//notify that it has
			if ((theLowBatteryCachedValue == null) || (!temp.equals(theLowBatteryCachedValue)))
			{
				theLowBatteryCachedValue = temp;
				theStateMonitor.dataChangeNotify(kLowBattObjectId, theLowBatteryCachedValue);
			}
		} 
		catch (CommunicationException ce) 
		{
			// notify device detection of the communication failure
	  		DEBUG.Trace("CompositeAudibleAlarm comm err");
			// A communication failure is reported to device detection with the value 2 instead of
			// being thrown; cached values stay as they were.
			theStateMonitor.dataChangeNotify(BaseDataObject.kDetectDeviceId, 
				new Integer(2));	
		}
		catch (InvalidObjectIdException ioe)
		{
			DEBUG.Trace("CompositeAudibleAlarm invalid object id");
		}
	}
	public boolean isDynamic()
	{
		// Dynamic: the value can change on the device and is refreshed by updateData.
		return true;
	}
	
	//Helper methods
	private boolean validateValue(String value, ObjectId id)
	{
		boolean result = true;

		//This value cannot be null
		if (value == null)
		{
			result = false;
		}
		else
		{
			//Validate against the choices of the UPS object the id refers to
			
			//alarm
			if (id.equals(kAlarmObjectId))
			{
				if (theAlarmDelayAvailableValues.indexOf(value) == -1)
				{
					result = false;
				}
			} //battery
			else if (id.equals(kLowBattObjectId))
			{
				if (theLowBatteryAvailableValues.indexOf(value) == -1)
				{
					result = false;
				}
			} 
			else //composite 
			{
				if (theAvailableValues.indexOf(value) == -1)
				{
					result = false;
				}
			}//end default
		}//end else null check
		
		return result;
	}
	/**
	 * True only when the device echoes back newValue; the state monitor is notified only then.
	 * Communication errors become false, not exceptions.
	 */
	private boolean writeNewValue(ObjectId newId, String newValue, String upsValue)
	{
		boolean result = false;
		
		try
		{
			String temp = EepromSelectDataObject.eepromSelectSet(theDeviceTranslator, newValue, 
			    upsValue);
			// A null or different echo means the device did not take the value.
			if ((temp != null) && (temp.equals(newValue)))
			{
				this.theStateMonitor.dataChangeNotify(newId, newValue);
				result = true;
			}
		}
		catch (CommunicationException ce)
		{
			result = false;
		}
		return result;
	}
}//end class
