package com.meldevo.m11.components.USBPowerSource.DataObjects.device.usb;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.components.USBPowerSource.BaseDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.DataChange;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IPowerSourceDataSource;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IUpdatableDataObject;
import com.meldevo.m11.components.USBPowerSource.NotInitializedException;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.ds.powersource.device.SmartBoostStatus;
import com.meldevo.m11.ds.powersource.device.SmartTrimStatus;
import com.meldevo.m11.ds.powersource.diagnostics.runtimeCalibration.CalibrationStatus;
import com.meldevo.m11.ds.powersource.diagnostics.selfTest.SelfTestStatus;
import com.meldevo.m11.ds.powersource.state.LowRuntime;
import com.meldevo.m11.ds.powersource.state.StatusRegisterData;

import java.util.Vector;

/**
 * Implements <code>StatusRegister</code> data object that builds the status
 * register from the individual device states.
 */
public class StatusRegister extends BaseDataObject implements IReadableDataObject,
	IUpdatableDataObject
{
	private IPowerSourceDataSource	thePowerSource;

	/**
	 * Stays null until the first successful update. Value reads throw NotInitializedException
	 * until then.
	 */
	private Integer						theCachedValue	= null;


	// Properties
	private static final String		kDataObjectName		= "StatusRegister";

	private static final ObjectId	kObjectId			= com.meldevo.m11.ds.powersource.state.StatusRegister.kOid;

	private static final ObjectId	kCalibrationId		= CalibrationStatus.kOid;
	
	private static final ObjectId	kSmartTrimId		= SmartTrimStatus.kOid;
	
	private static final ObjectId	kSmartBoostId		= SmartBoostStatus.kOid;
	
	private static final ObjectId	kOnBatteryId		= com.meldevo.m11.ds.powersource.state.Discharging.kOid;
	
	private static final ObjectId	kOnLineId			= com.meldevo.m11.ds.powersource.state.ACPresent.kOid;
	
	private static final ObjectId	kOverloadId			= com.meldevo.m11.ds.powersource.state.usb.Overload.kOid;
	
	private static final ObjectId	kLowBatteryId		= LowRuntime.kOid;
	
	private static final ObjectId	kBadBatteryId		= com.meldevo.m11.ds.powersource.state.BatteryNeedsReplacing.kOid;
	
	private static final ObjectId	kSelfTestId			= SelfTestStatus.kOid;
	
	private static final ObjectId	kChargingId			= com.meldevo.m11.ds.powersource.state.Charging.kOid;
	
	/**
	 * Constructs an instance of this data object.
	 */
	public StatusRegister(IPowerSourceDataSource powerSource)
	{
		thePowerSource = powerSource;

		setDataObjectName(kDataObjectName);

		setDynamic(true);

		addSupportedOid(kObjectId);
	}

	/**
	 * Returns the current value of this data object.
	 * 
	 * @param objectId The Id of the <code>DataObject</code> to retreive
	 *            data for.
	 * @param request Indicates the type of data to retreive
	 * 
	 * @return The current value of data.
	 */
	public GetResult getData(ObjectId objectId, int request) throws InvalidObjectIdException,
		NotInitializedException
	{
		if (supportsOid(objectId) == false)
		{
			DEBUG.Trace("StatusRegister invalid oid exception");
			throw new InvalidObjectIdException();
		}

		GetResult result = new GetResult();

		Object value = null;

		switch (request)
		{
			// Object value
			case 0:
				if (theCachedValue == null)
				{
					throw (new NotInitializedException());
				}

				value = theCachedValue;

				result.setValue(value);
				break;

			// Object status
			case 1:
				if (theCachedValue == null)
				{
					value = BaseDataObject.kNotAvailable;
				}
				else
				{
					value = BaseDataObject.kAvailable;
				}

				result.setValue(value);
				break;

			default:
				result.setError();
				break;
		}

		return result;
	}

	/**
	 * Retreives uncached value from the device.
	 * 
	 * @param objectId The Id of the <code>DataObject</code> to retreive
	 *            data for.
	 * 
	 * @return The latest value of the data.
	 */
	public GetResult getNonCachedData(ObjectId objectId) throws InvalidObjectIdException,
		CommunicationException, InvalidValueException
	{
		if (supportsOid(objectId) == false)
		{
			DEBUG.Trace("StatusRegister invalid oid exception");
			throw new InvalidObjectIdException();
		}

		GetResult result = new GetResult();

		// Get the Data from the device
		result.setValue(getStatusData());

		return result;
	}

	/**
	 * Updates the data.
	 * 
	 * @return A list of <code>DataChange</code> for this object else null if
	 *         there is no change.
	 */
	public Vector updateData() throws InvalidValueException, CommunicationException
	{
		Integer value = null;

		Vector dataChange = null;

		GetResult result = null;

		try
		{
			// Get the Data from the device
			result = getNonCachedData(kObjectId);
			
			value = (Integer) result.getValue();
		}
		catch (InvalidObjectIdException e)
		{
			throw (new CommunicationException(e.getMessage()));
		}
		catch (ClassCastException e)
		{
			throw (new InvalidValueException(e.getMessage()));
		}

		// Do the value comparison here

		if ((theCachedValue == null) || (! value.equals(theCachedValue)))
		{
			theCachedValue = value;

			dataChange = new Vector();

			dataChange.addElement(new DataChange(kObjectId, theCachedValue));
		}

		return (dataChange);
	}

	/**
	 * Retrieves the state data from the device
	 * @return The current Status Register data
	 */
	private Integer getStatusData() throws InvalidObjectIdException, CommunicationException, InvalidValueException
	{
		Integer returnValue = null;
		
		// Starts from 0 so any bit not explicitly updated below stays clear.
		StatusRegisterData theStatusData = new StatusRegisterData(0);
		
		// Add the calibration mode bit data
		theStatusData.updateBitValue(1, isStateSet(kCalibrationId));
		
		// Add the on battery bit data
		theStatusData.updateBitValue(8, isStateSet(kOnBatteryId));
		
		// Add the on line bit data
		theStatusData.updateBitValue(16, isStateSet(kOnLineId));
		
		// Add the overload bit data
		theStatusData.updateBitValue(32, isStateSet(kOverloadId));
		
		// Add the low battery bit data
		theStatusData.updateBitValue(64, isStateSet(kLowBatteryId));
		
		// Add the bad battery bit data
		theStatusData.updateBitValue(128, isStateSet(kBadBatteryId));
		
		// Add the self test bit data
		theStatusData.updateBitValue(256, isStateSet(kSelfTestId));
		
		// Add the charger status bit data
		theStatusData.updateBitValue(512, isStateSet(kChargingId));
		
		
		// Check is we're online
		if (theStatusData.isBitSet(16) == true)
		{
			// Add the smart trim bit data
			theStatusData.updateBitValue(2, isStateSet(kSmartTrimId));
			
			// Add the smart boost bit data
			theStatusData.updateBitValue(4, isStateSet(kSmartBoostId));
		}
		
		// Get the return value
		returnValue = theStatusData.getRegisterData();
		
		// Check the upsMode;
		if (theStatusData.getUpsMode() == 0)
		{
			// Check for valid cached data
			if (theCachedValue != null)
			{
				// Couldn't do the query. Go to a transition state
				returnValue = theCachedValue;
			}
			else
			{
				// Couldn't do query and don't have cached value
				// We must be waking up while on battery
				throw (new CommunicationException());
			}
		}
		
		return (returnValue);
	}

	/**
	 * Determines if the remote state is true or not
	 * 
	 * @param theStateOid Object Id of the state to query for the state
	 * 
	 * @return <code>true</code> if the state is True, <code>false</code>
	 * if it is False.
	 */
	private boolean isStateSet(ObjectId theStateOid) throws InvalidObjectIdException, CommunicationException, InvalidValueException
	{
		boolean returnValue = false;
		
		GetResult stateQueryResult = null;
		
		Object stateQueryValue = null;
		
		// Query for the current state
		stateQueryResult = thePowerSource.get(theStateOid);
		stateQueryValue = stateQueryResult.getValue();
		
		// Make sure we have a valid Object
		if (stateQueryValue instanceof Boolean)
		{
			// Get the value from the Object
			returnValue = ((Boolean) stateQueryValue).booleanValue();
		}
		else
		{
			// A null or non-Boolean state value fails the entire register read rather than
			// counting as false.
			throw ( new InvalidValueException());
		}

		return (returnValue);
	}	
}
