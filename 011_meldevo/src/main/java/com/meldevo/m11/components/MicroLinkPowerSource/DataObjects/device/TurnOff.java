/*
 * Handles the command that turns the UPS off after the configured delay and announces it with a
 * DeviceVerifiedShutdown event. setData ignores its value. It reads the shutdown delay through
 * thePowerSource, writes those seconds to the device under this id, marks the result successful
 * and then sends the event.
 */
package com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.MicroLinkPowerSource.BaseDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.DataChange;
import com.meldevo.m11.components.MicroLinkPowerSource.IndependentPowerSource;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IWritableDataObject;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.events.internalEvents.shutdown.DeviceVerifiedShutdown;

import org.apache.log4j.Logger;

public class TurnOff extends BaseDataObject implements IWritableDataObject {

	/**
	 * The Logger for this class.
	 */
	private static final Logger theLogger = Logger.getLogger(TurnOff.class);

	/**
	 * MicroLink Translator used for communicating with the device.
	 */
	private IDeviceTranslator theDeviceTranslator;

	/**
	 * Independent PowerSource used for communicating with the device.
	 */
	private IndependentPowerSource thePowerSource;

	/**
	 * Name for the dataobject.
	 */
	private static final String kDataObjectName = "TurnOff";

	/**
	 * ObjectId for this data object.
	 */
	private static final ObjectId kObjectId = com.meldevo.m11.ds.powersource.control.TurnOff.kOid;

	/**
	 * ObjectId for the power down delay time.
	 */    
	private static final ObjectId kShutdownDelay = com.meldevo.m11.ds.powersource.configuration.ShutdownDelay.kOid;

	public TurnOff(IDeviceTranslator theDeviceTranslator, IndependentPowerSource thePowerSource) {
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
				M11Debug.log("TurnOff invalid oid exception");
			}
			throw new InvalidObjectIdException();
		}

		if (null == result) {
			throw new InvalidValueException();
		}

		// Up to three attempts are made, 50 ms apart, and any exception counts as a failed
		// attempt. After the third failure the method returns normally with the result marked
		// unsuccessful instead of throwing.
		final int kMaxRetries = 3;
		Integer second = null;
		int retries = 0;

		while (retries < kMaxRetries) {
			try {
				// get the delayed number of seconds 
				GetResult secondsResult = thePowerSource.get(kShutdownDelay);
				// The delay must be a numeric string; for example "30" is written to the device as
				// Integer 30. A null, non-String or non-numeric value fails the attempt.
				second = new Integer((String) secondsResult.getValue());

				// write it to the slave
				theLogger.warn("turn off ups " + second.toString());
				theDeviceTranslator.writeToDevice(kObjectId.toString(), second);

				result.setSuccessful(true);
				theLogger.warn("turn off ups OK");

				// The event is sent inside the try, after success has been recorded. If sendEvent
				// throws, the result is set back to false and the next attempt writes the device
				// again.
				Event event = new Event(DeviceVerifiedShutdown.kOid, true);
				thePowerSource.sendEvent(event);

				break;
			} catch (Exception e) {
				theLogger.error(e);
				try {
					Thread.sleep(50);
				} catch (Exception ignored) {}
				if (retries == kMaxRetries-1) {
					theLogger.warn("Failed to set TurnOff. retry over.");
				}
				// Set to false on each failure; a later successful attempt sets it back to true.
				result.setSuccessful(false);
				retries++;
			}
		}

		// No DataChange is returned, whether or not the write succeeded.
		return null;
	}
}
