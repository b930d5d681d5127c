/*
 * Tracks an internal battery temperature against a warning threshold and a higher fault threshold,
 * and turns crossings into warning, fault or back-in-range events. Temperature and threshold
 * updates arrive through dataChangeNotify, which routes them to processTempChange or
 * processThresholdChange. Both update the cached values and then call checkViolations, which moves
 * between normal, warning and fault and returns at most one new event per call. Thresholds not yet
 * cached when a temperature arrives are fetched from the power source with getNonCached. getData
 * exposes the warning and fault flags under two supported ids once a temperature has been cached.
 */
package com.meldevo.m11.components.USBPowerSource.DataObjects.state;

import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.USBPowerSource.BaseDataObject;
import com.meldevo.m11.components.USBPowerSource.BaseStateDataObject;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IPowerSourceDataSource;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IStateDataObject;
import com.meldevo.m11.components.USBPowerSource.NotInitializedException;
import com.meldevo.m11.debug.DEBUG;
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
 * State data object that represents a generic object tracking internal temperature
 * status for any powersource IDataSource that supports an internal temp metric and a warningThreshold.
 *
 *
 */
public class InternalTemp extends BaseStateDataObject implements IReadableDataObject, IStateDataObject
{
	/**
	 * Source queried for thresholds that have not yet arrived through dataChangeNotify.
	 */
	private IPowerSourceDataSource thePowerSource;

	/**
	 * Null until the first temperature update; getData and the three predicates treat null as not
	 * yet known.
	 */
	private Float theCachedTemp = null;
	/**
	 * Both thresholds stay null until notified or successfully fetched; a failed fetch leaves them
	 * null, so the next differing temperature tries the fetch again.
	 */
	private Float theCachedWarningThreshold = null;
	private Float theCachedHiThreshold = null;
	/**
	 * isInWarning and isInFault are never both TRUE, because every transition in checkViolations
	 * clears one flag whenever it sets the other; both FALSE means normal.
	 */
	private Boolean isInWarning = Boolean.FALSE;
	private Boolean isInFault = Boolean.FALSE;
	/**
	 * Event from the previous transition, handed to undoLastEvent before the next event is added.
	 */
	private Event theLastEvent = null;

	private static final ObjectId kFaultEventId = InternalTemperatureExceeded.kOid;
	private static final ObjectId kWarningEventId = InternalTemperatureWarning.kOid;
	private static final ObjectId kNormalEventId = InternalTemperatureInRange.kOid;

	private static final ObjectId kInternalTempId = InternalBatteryTemp.kOid;
	private static final ObjectId kWarningTempThresholdId = InternalTempWarningThreshold.kOid;
	private static final ObjectId kHiTempThresholdId = HiInternalTempThreshold.kOid;
	private static final String kDataObjectName = "InternalTemp";

	/**
	 * Object id for retrieving the exceededBattTemp from this data object.
	 */
	private static final ObjectId kBatteryTempExceededId = InternalBatteryTempExceeded.kOid;

	private static final ObjectId kBatteryTempWarningId = InternalBatteryTempWarning.kOid;

	/**
	 * Names that tell processThresholdChange which cached threshold to replace.
	 */
	private static final String kWarningTemp = "WarningTemp";
	private static final String kHiTemp = "HiTemp";



	public InternalTemp(IPowerSourceDataSource dataSource)
	{
		super();

		thePowerSource = dataSource;

		setDataObjectName(kDataObjectName);
		// getData answers only these two ids; the temperature and threshold ids are consumed only
		// through dataChangeNotify.
		addSupportedOid(kBatteryTempExceededId);
		addSupportedOid(kBatteryTempWarningId);
	}

	/**
	 * Attribute 0 is the fault or warning flag, as the id asks, and fails until the first
	 * temperature is cached; attribute 1 reports availability; any other attribute sets an error
	 * on the result.
	 */
	public GetResult getData(ObjectId oid, int attribute) throws InvalidObjectIdException, NotInitializedException {
		if (false == supportsOid(oid)) {
			DEBUG.Trace(kDataObjectName + " invalid oid exception");
			throw new InvalidObjectIdException();
		}

		GetResult result = new GetResult();

		switch(attribute) {
		case 0:
			// The warning id reports the warning flag; the exceeded id reports the fault flag.
			if (null != theCachedTemp) {
				result.setValue(oid.equals(kBatteryTempWarningId) ? isInWarning : isInFault);
			} else {
				throw new NotInitializedException();
			}
			break;
		case 1:
			// Availability depends only on the cached temperature, not on whether the thresholds
			// are known.
			result.setValue((null == theCachedTemp) ? BaseDataObject.kNotAvailable : BaseDataObject.kAvailable);
			break;
		default:
			result.setError();
		}

		return result;
	}

	/**
	 * Called from IDataSource notify method to process a change to battery
	 * temperature or to one of the temperature thresholds.
	 *
	 * Caches value and values from other objects need to calculate status.
	 *
	 * @param oid id of the changed object
	 * @param theUpdate the new value
	 * @return vector containing any generated events, possibly empty
	 */
	public Vector dataChangeNotify(ObjectId oid, Object theUpdate)
	{
		Vector v = new Vector();

		if (null == oid) {
			return v;
		}

		// An oid matching none of the three branches yields an empty vector.
		if (oid.equals(kInternalTempId)) {
			Float newTemp = (Float)theUpdate;

			v.addAll(processTempChange(newTemp));

		} else if (oid.equals(kWarningTempThresholdId)) {
			Float newWarningThreshold = (Float)theUpdate;
			v.addAll(processThresholdChange(newWarningThreshold, kWarningTemp));

		} else if (oid.equals(kHiTempThresholdId)) {
			Float newHiThreshold = (Float)theUpdate;
			v.addAll(processThresholdChange(newHiThreshold, kHiTemp));
		}

		return v;
	}

	private Vector processTempChange(Float newTemp) {
		Vector v = new Vector();

		// A repeated identical temperature returns early, so no state check runs and no event is
		// repeated.
		if (null != theCachedTemp && theCachedTemp.equals(newTemp)) {
			return v;
		}

		GetResult theGetResult = null;

		if (null == theCachedHiThreshold) {
			try {
				theGetResult = thePowerSource.getNonCached(kHiTempThresholdId);

				if (!theGetResult.hasError()) {
					theCachedHiThreshold = (Float)theGetResult.getValue();
				}
			}
			catch (Exception ex) {
			}
		}

		if (null == theCachedWarningThreshold) {
			try {
				theGetResult = thePowerSource.getNonCached(kWarningTempThresholdId);

				if (!theGetResult.hasError()) {
					theCachedWarningThreshold = (Float)theGetResult.getValue();
				}
			}
			catch (Exception ex) {
			}
		}

		// The temperature is cached only after the threshold lookups, so checkViolations sees all
		// three values together.
		theCachedTemp = new Float(newTemp.floatValue());
		v.addAll(checkViolations());

		return v;
	}

	private Vector processThresholdChange(Float newThreshold,
			String thresholdName)
	{
		Vector v = new Vector();

		// Each block replaces its threshold only when thresholdName matches and the new value
		// differs from the cached one, then rechecks state at once; with no temperature cached
		// every predicate is false and no event results.
		if (null == theCachedHiThreshold || !theCachedHiThreshold.equals(newThreshold)) {
			if (thresholdName.equals(kHiTemp)) {
				theCachedHiThreshold = new Float(newThreshold.floatValue());
				v.addAll(checkViolations());
			}
		}

		if (null == theCachedWarningThreshold || !theCachedWarningThreshold.equals(newThreshold)) {
			if (thresholdName.equals(kWarningTemp)) {
				theCachedWarningThreshold = new Float(newThreshold.floatValue());
				v.addAll(checkViolations());
			}
		}

		return v;
	}

	private Vector checkViolations() {
		Vector v = new Vector();
		Event adminEvent = null;

		// Each call makes at most one transition, tried in this order. Example with warning 40 and
		// hi 50: temperature 45 from normal gives a warning event, 52 then gives a fault event,
		// and 35 from fault gives a back-in-range event directly.
		if (!isInFault && !isInWarning && this.isWarning()) {
			isInWarning = Boolean.TRUE;

			// The previous event goes to undoLastEvent before the new one is appended and
			// remembered.
			undoLastEvent(v, theLastEvent);
			adminEvent = makeEvent(kWarningEventId);
			v.addElement(adminEvent);
			theLastEvent = adminEvent;

		} else if (!isInFault && isInWarning && this.isHiExceeded()) {
			isInFault = Boolean.TRUE;
			isInWarning = Boolean.FALSE;

			undoLastEvent(v, theLastEvent);
			adminEvent = makeEvent(kFaultEventId);
			v.addElement(adminEvent);
			theLastEvent = adminEvent;

		} else if (!isInFault && !isInWarning && this.isHiExceeded()) {
			isInFault = Boolean.TRUE;

			undoLastEvent(v, theLastEvent);
			adminEvent = makeEvent(kFaultEventId);
			v.addElement(adminEvent);
			theLastEvent = adminEvent;

		} else if (!isInFault && isInWarning && this.isNormal()) {
			isInWarning = Boolean.FALSE;

			undoLastEvent(v, theLastEvent);
			adminEvent = makeEvent(kNormalEventId);
			v.addElement(adminEvent);
			theLastEvent = adminEvent;

		} else if (isInFault && !isInWarning && this.isWarning()) {
			isInFault = Boolean.FALSE;
			isInWarning = Boolean.TRUE;

			undoLastEvent(v, theLastEvent);
			adminEvent = makeEvent(kWarningEventId);
			v.addElement(adminEvent);
			theLastEvent = adminEvent;

		} else if (isInFault && !isInWarning && this.isNormal()) {
			isInFault = Boolean.FALSE;

			undoLastEvent(v, theLastEvent);
			adminEvent = makeEvent(kNormalEventId);
			v.addElement(adminEvent);
			theLastEvent = adminEvent;

		}

		return v;
	}

	/**
	 * True when the temperature is at or above the hi threshold, so 50.0 with hi 50.0 counts as a
	 * fault.
	 */
	private boolean isHiExceeded() {
		boolean value = false;

		// missing thresholds or temperature yield false

		if (null != theCachedHiThreshold && null != theCachedTemp && theCachedTemp >= theCachedHiThreshold) {
			value = true;
		}

		return value;
	}

	/**
	 * The warning band is half-open, at least the warning threshold and below the hi threshold, so
	 * it needs both thresholds; with 40 and 50, 40.0 is a warning and 50.0 is not.
	 */
	private boolean isWarning() {
		boolean value = false;

		// missing thresholds or temperature yield false

		if (null != theCachedWarningThreshold && null != theCachedHiThreshold && null != theCachedTemp &&
				theCachedTemp >= theCachedWarningThreshold && theCachedTemp < theCachedHiThreshold) {
			value = true;
		}

		return value;
	}

	/**
	 * Needs only the warning threshold; 39.9 with warning 40 is normal.
	 */
	private boolean isNormal() {
		boolean value = false;

		// missing thresholds or temperature yield false

		if (null != theCachedWarningThreshold && null != theCachedTemp &&
				theCachedTemp < theCachedWarningThreshold) {
			value = true;
		}

		return value;
	}
}
