/*
 * Handles a write to the sleep control object by copying the given Integer into the power source's
 * sleep-time and delay-before-reboot settings. It tries up to three times, 50 ms apart. The
 * outcome is reported through the caller's SetResult, and setData itself returns null.
 */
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
import com.meldevo.util.OEMDebug.OEMDebug;

public class PutToSleep extends BaseDataObject implements IWritableDataObject
{
	private IPowerSourceDataSource thePowerSource;

	private final static String kDataObjectName = "PutToSleep";
	private final static ObjectId kObjectId = Sleep.kOid;
	private final static ObjectId kDelayB4Reboot = com.meldevo.m11.ds.powersource.configuration.DelayBeforeReboot.kOid;
	private final static ObjectId kSleepTimeOid = SleepTime.kOid;


	/**
	 * Registers only the sleep control oid, so setData rejects every other oid with
	 * InvalidObjectIdException.
	 */
	public PutToSleep(IPowerSourceDataSource theSource)
	{
		thePowerSource = theSource;
		setDataObjectName(kDataObjectName);
		addSupportedOid(kObjectId);
	} // PutToSleep()


	public DataChange setData(ObjectId theOid, Object theData, SetResult theResult) throws InvalidObjectIdException, CommunicationException, InvalidValueException
	{
		DataChange theDataChange = null;

        if (supportsOid(theOid) == false)
        {
	        DEBUG.Trace("PutToSleep invalid oid exception");
            throw new InvalidObjectIdException();
        }

		// A null SetResult or a non-Integer value, null included, is rejected with
		// InvalidValueException before anything is written to the device.
		if (null != theResult && theData instanceof Integer)
		{
			for (int i = 0; i < 3; i++) {
				try
				{
					thePowerSource.set(kSleepTimeOid, theData);
					// Success is judged by the delay-before-reboot write alone; when it succeeds
					// the result is marked successful and the retry loop stops.
					if (thePowerSource.set(kDelayB4Reboot, theData).wasSuccessful()) {
						theResult.setSuccessful(true);
						break;
					}
				} catch (Exception e) 
				{
					if (M11Debug.Critical) M11Debug.log(e);
					if (OEMDebug.OEM) OEMDebug.log(e);					
				}
				// A failed write or a caught exception leads to a 50 ms pause, and the result is
				// then marked unsuccessful; after the third failed attempt it stays false and the
				// loop ends.
				try {Thread.sleep(50);} catch (Exception e) {}
				if (i==2 && OEMDebug.OEM) { OEMDebug.log("Failed to set PutToSleep. retry over."); }
				theResult.setSuccessful(false);
			}

		}
		else
		{
			throw new InvalidValueException();
		}

		return theDataChange;
	}	// setData()

} // class PutToSleep
