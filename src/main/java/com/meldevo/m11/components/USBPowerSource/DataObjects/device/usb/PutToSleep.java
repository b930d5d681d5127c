package com.meldevo.m11.components.USBPowerSource.DataObjects.device.usb;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.USBPowerSource.BaseDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.DataChange;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IPowerSourceDataSource;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IWritableDataObject;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.powersource.configuration.SleepTime;
import com.meldevo.m11.ds.powersource.control.Sleep;

/**
 * Implements <code>putToSleep</code> data object to send device to
 * sleep mode.
 */
public class PutToSleep extends BaseDataObject implements IWritableDataObject
{
	private IPowerSourceDataSource	thePowerSource;

	// Properties
	private static final String		kDataObjectName	= "PutToSleep";

	private static final ObjectId	kObjectId		= Sleep.kOid;

	private static final ObjectId kDelayB4Reboot = com.meldevo.m11.ds.powersource.configuration.DelayBeforeReboot.kOid;
	
	private static final ObjectId kSleepTimeOid = SleepTime.kOid;

	/**
	 * Constructs an instance of this data object.
	 */
	public PutToSleep(IPowerSourceDataSource theDataSource)
	{
		thePowerSource = theDataSource;

		setDataObjectName(kDataObjectName);

		addSupportedOid(kObjectId);
	}

	/**
	 * Sets the putToSleep time.
	 * 
	 * @param objectId The Id of the <code>DataObject</code>
	 * @param theValue The value of the <code>DataObject</code> to be
	 *            set
	 * @param result Contains data <code>DataSource</code> will
	 *            populate prior to returning
	 * 
	 * @return <code>null</code> , no changes to report.
	 */
	public DataChange setData(ObjectId objectId, Object theValue, SetResult result)
		throws InvalidObjectIdException, CommunicationException, InvalidValueException
	{
		if (supportsOid(objectId) == false)
		{
			DEBUG.Trace("PutToSleep invalid oid exception");
			throw new InvalidObjectIdException();
		}

		// A null result or any non-Integer value is rejected before either set is attempted.
		if (null != result && theValue instanceof Integer)
		{
			try
			{
				// Set sleep time
				thePowerSource.set(kSleepTimeOid, theValue);
			}
			catch (Exception e)
			{
				if (M11Debug.Critical)
				{
					M11Debug.log(e);
				}
			}
			
			try
			{
				//set delay before reboot
				result.setSuccessful(thePowerSource.set(kDelayB4Reboot, theValue).wasSuccessful());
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

		}
		else
		{
			throw (new InvalidValueException());
		}

		return (null);
	}
}
