package com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.state;

import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.MicroLinkPowerSource.BaseStateDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.Exceptions.NotInitializedException;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IPowerSourceDataSource;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IStateDataObject;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.events.flexEvents.powerSource.temperature.InternalTemperatureExceeded;
import com.meldevo.m11.ds.events.flexEvents.powerSource.temperature.InternalTemperatureInRange;
import com.meldevo.m11.ds.events.flexEvents.powerSource.temperature.InternalTemperatureWarning;
import com.meldevo.m11.ds.powersource.battery.InternalBatteryTemp;
import com.meldevo.m11.ds.powersource.device.HiInternalTempThreshold;
import com.meldevo.m11.ds.powersource.device.InternalBatteryTempExceeded;
import com.meldevo.m11.ds.powersource.device.InternalBatteryTempWarning;
import com.meldevo.m11.ds.powersource.device.InternalTempWarningThreshold;

import java.util.Vector;

/**
 * Tracks the internal temperature against warning and high thresholds and emits warning, exceeded
 * and in-range events as the state moves between normal, warning and fault.
 */
public class InternalTemp extends BaseStateDataObject implements
		IReadableDataObject, 
		IStateDataObject 
{

	// Data fields
	private IPowerSourceDataSource thePowerSource = null;
	private Float theCachedTemp = null;
	private Float theCachedWarningThreshold = null;
	private Float theCachedHiThreshold = null;
	/**
	 * isInWarning and isInFault are never both true; checkViolations keeps them exclusive.
	 */
	private Boolean isInWarning = false;
	private Boolean isInFault = false;
	private Event theLastEvent = null;

	// Constants
	private static final ObjectId kFaultEventId = InternalTemperatureExceeded.kOid;
	private static final ObjectId kWarningEventId = InternalTemperatureWarning.kOid;
	private static final ObjectId kNormalEventId = InternalTemperatureInRange.kOid;

	private static final ObjectId kInternalTempId = InternalBatteryTemp.kOid;
	private static final ObjectId kWarningTempThresholdId = InternalTempWarningThreshold.kOid;
	private static final ObjectId kHiTempThresholdId = HiInternalTempThreshold.kOid;

	private static final String kDataObjectName = "InternalTemp";
	private static final ObjectId kObjectId1 = InternalBatteryTempExceeded.kOid;
	private static final ObjectId kObjectId2 = InternalBatteryTempWarning.kOid;

	private static final String kWarningTemp = "WarningTemp";
	private static final String kHiTemp = "HiTemp";

	/**
	 * Constructor
	 */
	public InternalTemp(IPowerSourceDataSource powerSourceObject) {
		thePowerSource = powerSourceObject;
		setDataObjectName(kDataObjectName);

		// We are responsible for implementing these OIDs
		this.addSupportedOid(kObjectId1);
		this.addSupportedOid(kObjectId2);
	}

	/**
	 * getData - common entry point to this DataObject for reads.
	 * 
	 * @param oid
	 *            - OID of requested data.
	 * @param access_type
	 *            - type of access attempted (direct vs. calculated).
	 * @return the value for the requested oid
	 */
	@Override
	public GetResult getData(ObjectId oid, int access_type)
			throws InvalidObjectIdException, NotInitializedException {
		// Test that the supplied oid belongs here:
		if (!this.supportsOid(oid)) {
			if (M11Debug.Development) {
				M11Debug.log("InternalTemp invalid oid exception");
			}
			throw new InvalidObjectIdException();
		}
		// This object supports direct access; create the GetResult to return:
		GetResult result = new GetResult();
		switch (access_type) {
		case 0: // direct access

			// If the temperature is not currently valid, the not initialized
			// exception is thrown
			if (theCachedTemp != null) {
				// The direct value is the warning flag for the warning OID and the fault
				// flag otherwise.
				result.setValue(oid.equals(kObjectId2) ? isInWarning : isInFault);
			} else {
				throw new NotInitializedException();
			}
			break;
		case 1: // availability
			result.setValue((null == theCachedTemp) ? kNotAvailable
					: kAvailable);
			break;
		default:
			// This access type is not supported
			result.setError();
			break;
		}

		return result;
	}

	/**
	 * dataChangeNotify - notification of a change in data.
	 * 
	 * @param oid
	 *            - the oid of the changed data.
	 * @param value
	 *            - the new data value.
	 * @return vector of events (empty if no events).
	 */
	@Override
	public Vector dataChangeNotify(ObjectId oid, Object value) {
		Vector events = new Vector();

		if (oid != null) {
			if (oid.equals(kInternalTempId)) {
				// The casts assume Float values; a value of any other type throws
				// ClassCastException, and a null temperature throws NullPointerException when it
				// is unboxed.
				events.addAll(processTempChange((Float) value));
			} else if (oid.equals(kWarningTempThresholdId)) {
				events.addAll(processThresholdChange((Float) value,
						kWarningTemp));
			} else if (oid.equals(kHiTempThresholdId)) {
				events.addAll(processThresholdChange((Float) value, kHiTemp));
			}
		}

		return events;
	}

	/**
	 * processTempChange
	 * 
	 * Method processing a temperature change.
	 * 
	 * @param value
	 *            - the new temp value.
	 * @return vector of events (empty if no events).
	 */
	private Vector processTempChange(Float value) {
		Vector events = new Vector();

		// An unchanged temperature produces no events, which suppresses repeats.
		if (theCachedTemp == null || !theCachedTemp.equals(value)) {
			// Need to get both the Warning and Hi threshold value
			if (null == theCachedHiThreshold) {
				// Threshold fetch failures are ignored; with a missing threshold, the checks that
				// need it simply report false.
				try {
					GetResult result = thePowerSource
							.getNonCached(kHiTempThresholdId);
					if (!result.hasError()) {
						theCachedHiThreshold = (Float) result.getValue();
					}
				} catch (Exception ex) {
				}
			}
			if (null == theCachedWarningThreshold) {
				try {
					GetResult result = thePowerSource
							.getNonCached(kWarningTempThresholdId);
					if (!result.hasError()) {
						theCachedWarningThreshold = (Float) result.getValue();
					}
				} catch (Exception ex) {
				}
			}

			// Now, cache the new value.
			theCachedTemp = value.floatValue();

			// ...and look for violations
			events.addAll(this.checkViolations());
		}
		return events;
	}

	/**
	 * processThresholdChange
	 * 
	 * Method processing a threshold change.
	 * 
	 * @param value
	 *            - the new threshold.
	 * @param type
	 *            - the type of threshold.
	 * @return vector of events (empty if no events).
	 */
	private Vector processThresholdChange(Float value, String type) {
		Vector events = new Vector();

		// Both blocks compare value against both thresholds but apply it only to the matching
		// type, so a new warning value equal to the cached high threshold is still applied through
		// the second block.
		if (theCachedHiThreshold == null || !theCachedHiThreshold.equals(value)) {
			if (type.equals(kHiTemp)) {
				theCachedHiThreshold = value.floatValue();
				events.addAll(this.checkViolations());
			}
		}

		if (theCachedWarningThreshold == null
				|| !theCachedWarningThreshold.equals(value)) {
			if (type.equals(kWarningTemp)) {
				theCachedWarningThreshold = value.floatValue();
				events.addAll(this.checkViolations());
			}
		}

		return events;
	}

	/**
	 * checkViolations
	 * 
	 * This method checks the current conditions to determine the generation of
	 * additional events from the meeting of conditions.
	 */
	private Vector checkViolations() {
		Vector events = new Vector();
		Event newevent = null;
		// Only one transition is taken per call, and branch order matters. For example, with
		// warning at 40, high at 50 and a normal state, a reading of 55 goes straight to fault
		// through the third branch, because the warning branch requires the temperature to be
		// below the high threshold.
		if (isInFault == false && isInWarning == false && isWarning() == true) {
			// Entering warning
			isInWarning = true;
			// Undo last event
			this.undoLastEvent(events, theLastEvent);
			// Generate Warning
			newevent = this.makeEvent(kWarningEventId);
			events.addElement(newevent);
			// Last event updates
			theLastEvent = newevent;
		} else if (isInFault == false && isInWarning == true && isHiExceeded() == true) {
			isInFault = true;
			isInWarning = false;
			// Undo last warning event
			this.undoLastEvent(events, theLastEvent);
			newevent = this.makeEvent(kFaultEventId);
			events.addElement(newevent);
			// Last event updates
			theLastEvent = newevent;
		} else if (isInFault == false && isInWarning == false && isHiExceeded() == true) {
			isInFault = true;
			// Undo last event
			this.undoLastEvent(events, theLastEvent);
			newevent = this.makeEvent(kFaultEventId);
			events.addElement(newevent);
			// Last event updates
			theLastEvent = newevent;
		} else if (isInFault == false && isInWarning == true && isNormal() == true) {
			isInWarning = false;
			// Undo last Warning Event
			this.undoLastEvent(events, theLastEvent);
			newevent = this.makeEvent(kNormalEventId);
			events.addElement(newevent);
			// Last event updates
			theLastEvent = newevent;
		} else if (isInFault == true && isInWarning == false && isWarning() == true) {
			isInFault = false;
			isInWarning = true;
			// Undo last Fault Event
			this.undoLastEvent(events, theLastEvent);
			newevent = this.makeEvent(kWarningEventId);
			events.addElement(newevent);
			// Last event updates
			theLastEvent = newevent;
		} else if (isInFault == true && isInWarning == false && isNormal() == true) {
			isInFault = false;
			// Undo last Fault Event
			this.undoLastEvent(events, theLastEvent);
			newevent = this.makeEvent(kNormalEventId);
			events.addElement(newevent);
			// Last event updates
			theLastEvent = newevent;
		}
		// Return the event state
		return events;
	}

	private boolean isHiExceeded() {
		boolean returnValue = false;

		if (theCachedHiThreshold != null && theCachedTemp != null
				&& theCachedTemp >= theCachedHiThreshold) {
			returnValue = true;
		}

		return returnValue;
	}

	private boolean isWarning() {
		boolean returnValue = false;
		// Warning is the half-open range [warning, high), so it needs both thresholds.
		if (theCachedWarningThreshold != null && theCachedHiThreshold != null
				&& theCachedTemp != null
				&& theCachedTemp >= theCachedWarningThreshold
				&& theCachedTemp < theCachedHiThreshold) {
			returnValue = true;
		}

		return returnValue;
	}

	private boolean isNormal() {
		boolean returnValue = false;

		if (theCachedWarningThreshold != null && theCachedTemp != null
				&& theCachedTemp < theCachedWarningThreshold) {
			returnValue = true;
		}
		return returnValue;
	}
}
