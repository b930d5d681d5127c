package com.meldevo.m11.components.PowerSource.DataObjects;

import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.PowerSource.BaseDataObject;
import com.meldevo.m11.components.PowerSource.Formatters.TranslatingFormatter;
import com.meldevo.m11.components.PowerSource.Interfaces.IDataObject;
import com.meldevo.m11.components.PowerSource.Interfaces.IPowerSourceDataSource;
import com.meldevo.m11.components.PowerSource.Interfaces.IStateDataObject;
import com.meldevo.m11.components.PowerSource.NotInitializedException;
import com.meldevo.m11.ds.environment.ConfirmEnvironmentCommLost;
import com.meldevo.m11.ds.environment.humidity.HiHumidityThresholdProbe2;
import com.meldevo.m11.ds.environment.humidity.HumidityProbe2;
import com.meldevo.m11.ds.environment.humidity.HumidityViolationProbe2;
import com.meldevo.m11.ds.environment.humidity.LowHumidityThresholdProbe2;
import com.meldevo.m11.ds.events.flexEvents.environment.HumidityInRangeProbe2;
import com.meldevo.m11.ds.events.flexEvents.environment.HumidityOutOfRangeProbe2;

import java.util.Vector;

/**
 * Humidity Alarm Probe 2 State Data Object.
 *
 *
 */
public class HumidityProbe2State extends BaseDataObject implements IDataObject, IStateDataObject{
	private IPowerSourceDataSource theDataSource;
	private static final ObjectId kHiThresholdId = HiHumidityThresholdProbe2.kOid;
	private static final ObjectId kLowThresholdId = LowHumidityThresholdProbe2.kOid;
	private static final ObjectId kHumidityId = HumidityProbe2.kOid;
	private static final ObjectId kFaultEventId = HumidityOutOfRangeProbe2.kOid;
	private static final ObjectId kNormalEventId = HumidityInRangeProbe2.kOid;
	private static final ObjectId kObjectId = HumidityViolationProbe2.kOid;
	private static final String kDataObjectName = "HumidityProbe2";
	private Float theCachedHumidityValue;
	private Integer theCachedHiThreshold;
	private Integer theCachedLowThreshold;
	/** tells if the state is currently in fault */
	private boolean isInFault = false;
	/** holds the last event sent (used for cleanup if no longer valid)*/
	private Event theLastEvent = null;


	/**
	 * Creates a new instance of HumidityProbe2State.
	 *
	 * @param theDataSource
	 */
	public HumidityProbe2State(IPowerSourceDataSource theDataSource) {
		this.theDataSource = theDataSource;
		setDataObjectName(kDataObjectName);
		addSupportedOid(kObjectId);
	}

	/**
	 * Reads both thresholds straight from the data source, bypassing any cache; any error or
	 * exception leaves that threshold null, which isViolation treats as "no limit on that side".
	 */
	private void initCachedValues() {
		try {
			GetResult getResult = theDataSource.getNonCached(kHiThresholdId);
			if (!getResult.hasError()) {
				Integer i = (Integer) getResult.getValue();
				theCachedHiThreshold = new Integer(i.intValue());
			} else {
				theCachedHiThreshold = null;
			}
		} catch (Exception exception) {
			theCachedHiThreshold = null;
		}
		try {
			GetResult getResult = theDataSource.getNonCached(kLowThresholdId);
			if (!getResult.hasError()) {
				Integer i = (Integer) getResult.getValue();
				theCachedLowThreshold = new Integer(i.intValue());
			} else {
				theCachedLowThreshold = null;
			}
		} catch (Exception exception) {
			theCachedLowThreshold = null;
		}
	}

	/**
	 * @see IDataObject#getData(ObjectId, int)
	 */
	public GetResult getData(ObjectId objectId, int attribute) throws InvalidObjectIdException, NotInitializedException {
		// Only the probe 2 humidity violation oid is served; any other id, or null, is rejected
		// before an attribute is looked at.
		if ((objectId == null) || (!objectId.equals(kObjectId)))
			throw new InvalidObjectIdException();
		GetResult result = new GetResult();
		switch (attribute) {
			case 0:
				// The fault flag is not reported until at least one humidity reading has arrived,
				// so callers cannot see a default false before any data.
				if (theCachedHumidityValue== null) {
					throw new NotInitializedException();
				}
				Boolean inFault = new Boolean(isInFault);
				result.setValue(inFault);
				break;
			case 1:
				result.setValue(new Availability(theCachedHumidityValue != null));
				break;
			case 3:
				result.setValue(new TranslatingFormatter(kDataObjectName));
				break;
			default:
				result.setError();
				break;
		}
		return result;
	}

	/**
	 * @see IDataObject#dataChangeNotify(ObjectId, Object)
	 */
	public Vector dataChangeNotify(ObjectId objectId, Object value) {
		Vector v = new Vector();
		// Null ids or values are ignored and yield an empty Vector; the casts below assume
		// thresholds arrive as Integer and humidity as Float.
		if ((objectId != null) && (value != null)) {
			if (objectId.equals(kHiThresholdId)) {
				v.addAll(processHiThresholdChange((Integer) value));
			} else if (objectId.equals(kLowThresholdId)) {
				v.addAll(processLowThresholdChange((Integer) value));
			} else if (objectId.equals(kHumidityId)) {
				v.addAll(processHumidityChange((Float) value));
			} else if (objectId.equals(ConfirmEnvironmentCommLost.kOid)) {
				//comm lost, so undo the last event
				undoLastEvent(v,theLastEvent);
				isInFault = false;
				theLastEvent = null;
				theCachedHumidityValue = null;

			}
		}
		return v;
	}

	private Vector processHumidityChange(Float humidity) {
		Vector	theVector = new Vector();
		// An unchanged reading produces no events, so repeated identical readings never re-send an
		// event.
		if(theCachedHumidityValue== null || !humidity.equals(theCachedHumidityValue)) {
			// Thresholds are loaded before the first reading is cached, because the null check on
			// the cached reading is what marks the first time.
			if(theCachedHumidityValue== null) { // get the thresholds the first time a value is obtained.
				initCachedValues();
			}
			theCachedHumidityValue= new Float(humidity.floatValue());
			theVector.addAll(checkViolations());
		}
		return theVector;
	}

	private Vector processHiThresholdChange(Integer threshold) {
		Vector	theVector = new Vector();
		// A threshold change is cached even while no humidity has been read; checkViolations then
		// finds no violation until a reading exists.
		if (theCachedHiThreshold == null || !theCachedHiThreshold.equals(threshold)) {
			theCachedHiThreshold = new Integer(threshold.intValue()); // cache the info
			theVector.addAll(checkViolations());
		}
		return theVector;
	}

	private Vector processLowThresholdChange(Integer threshold) {
		Vector	theVector = new Vector();
		if (theCachedLowThreshold == null || !theCachedLowThreshold.equals(threshold)) {
			theCachedLowThreshold = new Integer(threshold.intValue()); // cache the info
			theVector.addAll(checkViolations());
		}
		return theVector;
	}


	/**
	 * this method will go through all the cases of a probe attached state to produce the proper events
	 * as needed to keep everything up to date when values change.
	 * @return an events needed for the change, or empty Vector
	 */
	private Vector checkViolations() {
		Vector	theVector = new Vector();
		Event theNewEvent = null;
		//check if the humidity probe is attached
		if(isProbeAttacthed()) {
			if(!isInFault && isViolation()) {
				//we were not in fault but now we are, entering fault state
				isInFault=true;
				undoLastEvent(theVector, theLastEvent);
				theNewEvent = makeEvent(kFaultEventId);
				theVector.addElement(theNewEvent);
				theLastEvent = theNewEvent;  // store this new event as the last event

			} else if (isInFault && !isViolation()) {
				//we were in fault but now we are not, leaving fault state
				isInFault=false;
				undoLastEvent(theVector, theLastEvent);
				theNewEvent = makeEvent(kNormalEventId);
				theVector.addElement(theNewEvent);
				theLastEvent = theNewEvent;  // store this new event as the last event

			}
		}

		return theVector;
	}

	/**
	 * checks if a current violation of hi or low threshold is present
	 *
	 * @return true if a violation is present, else false.
	 */
	private boolean isViolation() {
		boolean result = false;
		// Bounds are strict: with a high threshold of 60, a reading of 60.0 is not a violation but
		// 60.1 is; the same holds for the low side.
		if(theCachedHumidityValue!= null
				&& ((theCachedHiThreshold != null && theCachedHumidityValue> theCachedHiThreshold.floatValue()) ||
						(theCachedLowThreshold != null && theCachedHumidityValue< theCachedLowThreshold.floatValue()))) {
			result = true;
		}
		return result;
	}

	/**
	 * Any exception or a null value from the data source counts as not attached.
	 */
	private boolean isProbeAttacthed() {
		boolean res = false;
		Float value= null;
		//lets see if the humidity probe is reading a value
		GetResult getResult = null;
		try {
			getResult = theDataSource.get(HumidityProbe2.kOid);
			value = (Float) getResult.getValue();
		} catch (Exception exception) {
		}
		if(value != null) {
			res = true;
		}
		return res;
	}

}
