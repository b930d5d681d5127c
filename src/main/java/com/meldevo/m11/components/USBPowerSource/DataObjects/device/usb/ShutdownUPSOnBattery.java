package com.meldevo.m11.components.USBPowerSource.DataObjects.device.usb;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.USBPowerSource.BaseDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.DataChange;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IPowerSourceDataSource;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IWritableDataObject;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.powersource.configuration.ShutdownDelay;

/**
 * Implements object to control the ShutdownUPSOnBattery data object
 */
public class ShutdownUPSOnBattery extends BaseDataObject implements IWritableDataObject
{
	private IPowerSourceDataSource	thePowerSource;

	// Properties
	private static final String		kDataObjectName	= "ShutdownUPSOnBattery";

	private static final ObjectId	kObjectId		= com.meldevo.m11.ds.powersource.control.ShutdownUPSOnBattery.kOid;

	private static final ObjectId	kShutdownDelay	= ShutdownDelay.kOid;
	
	private static final ObjectId	kDelayB4Startup	= com.meldevo.m11.ds.powersource.configuration.DelayBeforeStartup.kOid;
	
	private static final ObjectId	kDelayB4Shutdown= com.meldevo.m11.ds.powersource.configuration.DelayBeforeShutdown.kOid;
	
	/** Added to the shutdown delay to form the delay before startup. */
	private static final int kWaitForPowerIncrement = 4;
	


	/**
	 * Constructs an instance of this data object.
	 */
	public ShutdownUPSOnBattery(IPowerSourceDataSource dataSource)
	{
		setDataObjectName(kDataObjectName);

		addSupportedOid(kObjectId);

		thePowerSource = dataSource;
	}

	/**
	 * Sets the delays before startup and shutdown from the configured
	 * shutdown delay.
	 *
	 * @param objectId   The Id of the data object whose value is specified
	 * @param theValue   The value of the data object
	 * @param result     Receives whether the sets succeeded
	 */
	public DataChange setData(ObjectId objectId, Object theValue, SetResult result) throws InvalidObjectIdException,
																						CommunicationException,
																						InvalidValueException
	{
		if (supportsOid(objectId) == false)
		{
			DEBUG.Trace("ShutdownUPSOnBattery invalid oid exception");
			throw new InvalidObjectIdException();
		}

		// Checked before any device access because both the success and failure paths write to
		// result.
		if (  null == result )
		{
			throw ( new InvalidValueException());
		}
		
		GetResult delayResult = null;
		
		Integer delayBeforeStartup = null;
		
		int startupTimeInput = 0;
		
		Integer delayBeforeReboot = null;
		
		try
		{
			delayResult = thePowerSource.get(kShutdownDelay);
			
			// The shutdown delay is expected as a numeric String. A non-String value or a
			// non-numeric one falls into the catch and reports failure.
			delayBeforeReboot=new Integer((String)delayResult.getValue());
			
			startupTimeInput = Integer.parseInt((String) delayResult.getValue());
			
			// For example, a shutdown delay of "60" sets the delay before startup to 64 and the
			// delay before shutdown to 60.
			delayBeforeStartup=new Integer(startupTimeInput + kWaitForPowerIncrement);
			
			// The shutdown delay is written only if the startup delay succeeded, so a failed first
			// set leaves the shutdown delay untouched.
			if (thePowerSource.set(kDelayB4Startup, delayBeforeStartup).wasSuccessful()==true)
			{
				result.setSuccessful(thePowerSource.set(kDelayB4Shutdown, delayBeforeReboot).wasSuccessful());
			}
			else
			{
				result.setSuccessful(false);
			}
			
		}
		catch (Exception e)
		{
			if (M11Debug.Critical)
			{
				M11Debug.log(e);
			}
			
			// Could not do the set
			result.setSuccessful(false);
		}

		return ( null );
	}
}
