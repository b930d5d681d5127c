/*
 * Handles the command that tells the device to shut the UPS down after the configured delay.
 * setData ignores the value it is given. It reads the shutdown delay through thePowerSource,
 * converts it to an Integer and writes that number of seconds to the device under this object's
 * id.
 */
package com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.MicroLinkPowerSource.BaseDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.DataChange;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IPowerSourceDataSource;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IWritableDataObject;
import com.meldevo.m11.debug.M11Debug;

import org.apache.log4j.Logger;

public class ShutdownUPSOnBattery extends BaseDataObject implements IWritableDataObject {

	/**
	 * The Logger for this class.
	 */
	private static final Logger theLogger = Logger.getLogger(ShutdownUPSOnBattery.class);

	/**
	 * MicroLink Translator used for communicating with the device.
	 */
	private IDeviceTranslator theDeviceTranslator;

	/**
	 * IPowerSourceDataSource used for communicating with the device.
	 */
	private IPowerSourceDataSource thePowerSource;

	/**
	 * Name for the dataobject.
	 */
	private static final String kDataObjectName = "ShutdownUPSOnBattery";

	/**
	 * ObjectId for this data object.
	 */
	private static final ObjectId kObjectId = com.meldevo.m11.ds.powersource.control.ShutdownUPSOnBattery.kOid;

	/**
	 * ObjectId for the power down delay time.
	 */    
	private static final ObjectId kShutdownDelay = com.meldevo.m11.ds.powersource.configuration.ShutdownDelay.kOid;

	public ShutdownUPSOnBattery(IDeviceTranslator theDeviceTranslator, IPowerSourceDataSource thePowerSource) {
		this.theDeviceTranslator = theDeviceTranslator;
		this.thePowerSource = thePowerSource;

		setDataObjectName(kDataObjectName);
		addSupportedOid(kObjectId);
	}

	/**
	 * @see com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IWritableDataObject#setData(ObjectId, Object, SetResult)
	 */
	public DataChange setData(ObjectId oid, Object value, SetResult result)
	throws InvalidObjectIdException, CommunicationException, InvalidValueException {

		if (!supportsOid(oid)) {
			if (M11Debug.Development) {
				M11Debug.log("ShutdownUPSOnBattery invalid oid exception");
			}
			throw new InvalidObjectIdException();
		}

		if (null == result) {
			throw new InvalidValueException();
		}

		// Up to three attempts are made, 50 ms apart. Any exception counts as a failed attempt,
		// whether it comes from the delay read, the string conversion or the device write. After
		// the third failure the method returns normally with the result marked unsuccessful
		// instead of throwing.
		final int kMaxRetries = 3;
		Integer second = null;
		int retries = 0;

		while (retries < kMaxRetries) {
			try {
				// get the delayed number of seconds 
				GetResult secondsResult = thePowerSource.get(kShutdownDelay);
				// The delay must come back as a numeric string; for example "120" is written to
				// the device as Integer 120. A null, non-String or non-numeric value fails this
				// attempt.
				second = new Integer((String) secondsResult.getValue());

				// write it to the slave
				theLogger.warn("turn off ups " + second.toString());
				theDeviceTranslator.writeToDevice(kObjectId.toString(), second);

				result.setSuccessful(true);
				theLogger.warn("turn off ups OK");

				break;
			} catch (Exception e) {
				theLogger.error(e);
				try {
					Thread.sleep(50);
				} catch (Exception ignored) {}
				if (retries == kMaxRetries-1) {
					theLogger.warn("Failed to set ShutdownUPSOnBattery. retry over.");
				}
				// Set to false on each failure; a later successful attempt sets it back to true.
				result.setSuccessful(false);
				retries++;
			}
		}

		// No DataChange is returned for this command, whether or not the write succeeded.
		return null;
	}
}
