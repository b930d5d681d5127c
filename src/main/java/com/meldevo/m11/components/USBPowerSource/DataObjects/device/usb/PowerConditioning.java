package com.meldevo.m11.components.USBPowerSource.DataObjects.device.usb;

import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.components.USBPowerSource.BaseDataObject;
import com.meldevo.m11.components.USBPowerSource.BaseStateDataObject;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IPowerSourceDataSource;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IStateDataObject;
import com.meldevo.m11.components.USBPowerSource.NotInitializedException;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.ds.powersource.configuration.HighTransferVoltage;
import com.meldevo.m11.ds.powersource.configuration.LowTransferVoltage;
import com.meldevo.m11.ds.powersource.device.SmartBoostStatus;
import com.meldevo.m11.ds.powersource.device.SmartTrimStatus;
import com.meldevo.m11.ds.powersource.input.InputLineVoltage;
import com.meldevo.m11.ds.powersource.output.OutputLineVoltage;

import java.util.Vector;

/**
 * Implements an object that will maintain the PowerConditioning
 * DataObjects
 */
public class PowerConditioning extends BaseStateDataObject implements IReadableDataObject, IStateDataObject
{
	// Data Source
	private IPowerSourceDataSource thePowerSource;

	// Cached Data
	
	private Boolean					theCachedTrimValue				= Boolean.FALSE;

	private Boolean					theCachedBoostValue				= Boolean.FALSE;

	// Constants
	private static final String		kDataObjectName					= "PowerConditioning";

	private static final ObjectId	kSmartTrimId					= SmartTrimStatus.kOid;

	private static final ObjectId	kSmartBoostId					= SmartBoostStatus.kOid;

	private static final ObjectId	kInputVoltageId					= InputLineVoltage.kOid;
	
	private static final ObjectId	kOutputVoltageId				= OutputLineVoltage.kOid;

	private static final ObjectId	kHiXferVoltageId				= HighTransferVoltage.kOid;

	private static final ObjectId	kLowXferVoltageId				= LowTransferVoltage.kOid;
	
	// Values received through data change notifications
	
	private Float					theInputVoltage					= null;

	private Float					theOutputVoltage				= null;

	private Float					theHiXferVoltage				= null;

	private Float					theLoXferVoltage				= null;
	
	// State return voltages derived from the transfer voltages
	
	private Float					theHiStateReturn				= null;

	private Float					theLoStateReturn				= null;
	
	/**
	 * Offset of 4 volts applied to each transfer voltage to form a return point, so trim and boost
	 * only clear once the input has moved back past the threshold. For example a high transfer of
	 * "127" gives a high return of 123, and a low transfer of "106" gives a low return of 110.
	 */
	private static final float		kStateReturnOffset				= (float) 4;

	/**
	 * Constructor for the PowerConditioning object
	 * 
	 * @param ds
	 *            The data source to be used with this object
	 */
	public PowerConditioning(IPowerSourceDataSource ds)
	{
		thePowerSource = ds;

		setDataObjectName(kDataObjectName);

		addSupportedOid(kSmartTrimId);
		addSupportedOid(kSmartBoostId);
	}

	/**
	 * Returns the data value
	 * 
	 * @param oid
	 *            The oid that the data is requested for.
	 * @param request
	 *            Describes the type of data that is requested.
	 * @return The data value.
	 */
	public GetResult getData(ObjectId oid, int request) throws InvalidObjectIdException, NotInitializedException
	{
		if (supportsOid(oid) == false)
		{
			DEBUG.Trace("PowerConditioning invalid oid exception");
			throw new InvalidObjectIdException();
		}

		GetResult result = new GetResult();

		Object returnValue = null;

		// Any supported oid that is not the trim oid reads the boost value, so this relies on only
		// the trim and boost oids being registered.
		Boolean cachedValue = oid.equals(kSmartTrimId) ? theCachedTrimValue : theCachedBoostValue;

		switch (request)
		{
			// Object value
			case 0:
				if (cachedValue == null)
				{
					throw new NotInitializedException();
				}
				returnValue = cachedValue;
				result.setValue(returnValue);			

				break;

			// Object status
			case 1:
				if (cachedValue == null)
				{
					returnValue = BaseDataObject.kNotAvailable;
				}
				else
				{
					returnValue = BaseDataObject.kAvailable;
				}
				result.setValue(returnValue);			

				break;

			default:
				result.setError();
				break;
		}

		return result;
	}

	/**
	 * Used to update values.
	 * 
	 * @return null
	 */
	public Vector dataChangeNotify(ObjectId oid, Object theValue)
	{
		Vector returnValue = null;
		boolean dataIsOk;
		boolean okToGo = false;

		if (oid != null && theValue != null)
		{
			dataIsOk = true;
			
			if (oid.equals(kInputVoltageId) == true)
			{
				if (theValue instanceof Float)
				{
					theInputVoltage = (Float) theValue;
				}
				else
				{
					dataIsOk = false;
				}
			}
			else if (oid.equals(kOutputVoltageId) == true)
			{
				if (theValue instanceof Float)
				{
					theOutputVoltage = (Float) theValue;
				}
				else
				{
					dataIsOk = false;
				}
			}	
			else if (oid.equals(kHiXferVoltageId) == true)
			{
				if (theValue instanceof String)
				{
					theHiXferVoltage = stringToFloat((String) theValue);
					// A high transfer string that does not parse leaves both the transfer and its
					// return value null, which keeps okToProcess false until a parsable value
					// arrives.
					theHiStateReturn = (theHiXferVoltage != null) ? new Float(theHiXferVoltage.floatValue() - kStateReturnOffset) : null;
				}
				else
				{
					dataIsOk = false;
				}
			}
			else if (oid.equals(kLowXferVoltageId) == true)
			{
				if (theValue instanceof String)
				{
					theLoXferVoltage = stringToFloat((String) theValue);
					// The low return sits above the low transfer by the offset, whereas the high
					// return sits below the high transfer.
					theLoStateReturn = (theLoXferVoltage != null) ? new Float(theLoXferVoltage.floatValue() + kStateReturnOffset) : null;
				}
				else
				{
					dataIsOk = false;
				}
			}
			else
			{
				dataIsOk = false;
			}

			// Any rejected notification (wrong type or unknown oid) skips the state machine
			// entirely, so the cached trim and boost values stay as they were.
			if (dataIsOk == true)
			{
				okToGo = okToProcess();

				if (okToGo == true)
				{
					// An input below 10 volts clears both trim and boost regardless of the
					// thresholds. okToProcess runs first, so theInputVoltage is not null here.
					if (theInputVoltage < (float) 10.0)
					{
						theCachedTrimValue = Boolean.FALSE;
						theCachedBoostValue = Boolean.FALSE;
					}
					else if (theCachedTrimValue.booleanValue() == true)
					{
						returnValue = transitionFromTrim();
					}
					else if (theCachedBoostValue.booleanValue() == true)
					{
						returnValue = transitionFromBoost();
					}
					else
					{
						returnValue = transitionToConditioning();
					}
				}
			}
		}

		return returnValue;
	}

	/**
	 * If the input voltage rises above the high transfer voltage, set the Smart
	 * Trim status.
	 * 
	 * if the occurs below the low transfer voltage, set the smart boost status
	 * 
	 * @return a list of the changed values as a Vector
	 */
	private Vector transitionToConditioning()
	{
		Vector returnValue = null;
		
		// Trim is tested before boost, so if the thresholds ever overlap, trim wins.
		if (theInputVoltage >= theHiXferVoltage)
		{
			theCachedTrimValue = Boolean.TRUE;
		}
		else if (theInputVoltage <= theLoXferVoltage)
		{
			theCachedBoostValue = Boolean.TRUE;
		}
		
		return returnValue;
	}

	/**
	 * I the input voltage drops below the Hi-State-Return, reset the Smart Trim
	 * state and check for a change.
	 * 
	 * @return a list of the changed values as a Vector
	 */
	private Vector transitionFromTrim()
	{
		Vector returnValue = null;

		if (theInputVoltage <= theHiStateReturn)
		{
			theCachedTrimValue = Boolean.FALSE;
			// After trim clears, the same reading is re-checked, so a voltage that falls straight
			// to the low threshold sets boost in one step.
			returnValue = transitionToConditioning();
		}

		return returnValue;
	}

	/**
	 * If the Input line voltage rises above the Lo-State-Return voltage, reset
	 * the Smart Boost state and check for a change.
	 * 
	 * @return a list of the changed values as a Vector
	 */
	private Vector transitionFromBoost()
	{
		Vector returnValue = null;

		// theLoStateReturn is non-null here because okToProcess requires theLoXferVoltage, and the
		// two are always assigned together.
		if (theInputVoltage >= theLoStateReturn)
		{
			theCachedBoostValue = Boolean.FALSE;
			returnValue = transitionToConditioning();
		}

		return returnValue;
	}

	/**
	 * Make sure all trasfer values have been non-null and the output line
	 * voltage is within the voltage range.
	 * 
	 * @return true if none of the values are null. pfalse if any of the values
	 *         are not set.
	 */
	private boolean okToProcess()
	{
		boolean okToGo = false;

		// Besides the null checks, the output voltage must lie within the transfer window,
		// inclusive at both ends. Outside it, no state change is evaluated.
		if ((theInputVoltage != null) &&
			(theOutputVoltage != null) &&
			(theHiXferVoltage != null) &&
			(theLoXferVoltage != null) && 
			(theOutputVoltage <= theHiXferVoltage) &&
			(theOutputVoltage >= theLoXferVoltage))
		{
			okToGo = true;
		}

		return okToGo;
	}

	/**
	 * Convert the passed in String to a float. If it can't parse correctly, set
	 * the return value to null.
	 * 
	 * @param value
	 *            String to be converted.
	 * @return converted value as a float
	 */
	private Float stringToFloat(String value)
	{
		Float returnValue = null;

		try
		{
			// Any parse failure, including a null string, is swallowed and reported as a null
			// return.
			returnValue = Float.valueOf(value);
		}
		catch (Exception e)
		{
		}

		return returnValue;
	}
}
