package com.meldevo.m11.components.PowerSource.DataObjects;

import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.PowerSource.BaseDataObject;
import com.meldevo.m11.components.PowerSource.Interfaces.IDataObject;
import com.meldevo.m11.components.PowerSource.Interfaces.IPowerSourceDataSource;
import com.meldevo.m11.components.PowerSource.Interfaces.IStateDataObject;
import com.meldevo.m11.components.PowerSource.NotInitializedException;
import com.meldevo.m11.ds.events.flexEvents.powerSource.temperature.InternalTemperatureExceeded;
import com.meldevo.m11.ds.events.flexEvents.powerSource.temperature.InternalTemperatureInRange;
import com.meldevo.m11.ds.events.flexEvents.powerSource.temperature.InternalTemperatureWarning;
import com.meldevo.m11.ds.powersource.device.InternalBatteryTempExceeded;
import com.meldevo.m11.ds.powersource.device.InternalBatteryTempWarning;

import java.util.Vector;

/**
 * Hi Internal Battery Temp Stateful Data Object Responsible for monitoring and
 * notifying Internal Temp related system events (HiInternalTemp Exceeded,
 * internal temp warning) and other event implications.
 */
public class InternalTemp extends BaseDataObject implements IDataObject,
		IStateDataObject {
	/**
	 * Local variable for the Power source data source
	 */
	private IPowerSourceDataSource thePowerSourceDataSource;

	/**
	 * Internal battery Temperature Fault Event ObjectId
	 */
	private static final ObjectId kFaultEventId = InternalTemperatureExceeded.kOid;

	/**
	 * Internal battery Temperature Warning Event ObjectId
	 */
	private static final ObjectId kWarningEventId = InternalTemperatureWarning.kOid;

	/**
	 * Internal temperature Normal Event ObjectId
	 */
	private static final ObjectId kNormalEventId = InternalTemperatureInRange.kOid;

	/**
	 * Internal battery Temperature caching Id
	 */
	private static final ObjectId kInternalTempId = com.meldevo.m11.ds.powersource.battery.InternalBatteryTemp.kOid;

	/**
	 * Internal Warning Temperature Threshold Id
	 */
	private static final ObjectId kWarningTempThresholdId = com.meldevo.m11.ds.powersource.device.InternalTempWarningThreshold.kOid;

	/**
	 * Internal High Temperature Threshold Id
	 */
	private static final ObjectId kHiTempThresholdId = com.meldevo.m11.ds.powersource.device.HiInternalTempThreshold.kOid;

	/**
	 * DataObject Name
	 */
	private static final String kDataObjectName = "InternalTemp";

	/**
	 * DataObjectId for InternalBatteryTempExceeded
	 */
	private static final ObjectId kInternalBatteryTempExceededId = InternalBatteryTempExceeded.kOid;

	/**
	 * DataObjectId for InternalBatteryTempWarning
	 */
	private static final ObjectId kInternalBatteryTempWarningId = InternalBatteryTempWarning.kOid;
	
	
	/**
	 * Name for the Warning Temp
	 */
	private static final String kWarningTemp = "WarningtTemp";
	
	/**
	 * Name for the Hi Temp
	 */
	private static final String kHiTemp = "HiTemp";
	
	/**
	 * Cached Temperature for the internal battery
	 */
	private Float theCachedTemp = null;
	
	/**
	 * Cached Temperature for the Warning
	 */
	private Float theCachedWarningThreshold = null;
	
	/**
	 * Cached Temperature for the Hi Temperature
	 */
	private Float theCachedHiThreshold = null;
	
	/**
	 * Boolean flag to indicate if the datavalue is in Fault
	 */
	private boolean isInFault = false;
	
	/**
	 * Boolean flag to indicate if the datavalue is in warning
	 */
	private boolean isInWarning = false;
	
	/**
	 * Last event to be stored
	 */
	private Event theLastEvent = null;
	
	
	/**
	 * Constructor 
	 * @param aPowerSourceDataSource PowerSource dataSource Object
	 */
	public InternalTemp(IPowerSourceDataSource aPowerSourceDataSource) {
			thePowerSourceDataSource = aPowerSourceDataSource;
			this.setDataObjectName(kDataObjectName);
			addSupportedOid(kInternalBatteryTempExceededId);
			addSupportedOid(kInternalBatteryTempWarningId);
		
	}

	/**
	 * Provide the explicit implementation for the getData method for a specific
	 * value requested
	 * 
	 * @param displayId
	 *            the id of the data value to retrieve
	 * @param attribute
	 *            the simple data attribute requested
	 * @returns GetResult the returned data
	 * @throws InvalidObjectIdException
	 *             if the displayId is not supported
	 * @throws NotInitializedException
	 *             if the attribute requested is dependent on initialization.
	 */
	@Override
	public GetResult getData(ObjectId displayId, int attribute)
	throws InvalidObjectIdException, NotInitializedException {
		
		// Both supported ids are served by this same state; attribute 0 reports the flag that
		// matches the requested id.
		if (displayId == null || (!displayId.equals(kInternalBatteryTempExceededId) && 
			!displayId.equals(kInternalBatteryTempWarningId))) {
			throw new InvalidObjectIdException();
		}

		GetResult result = new GetResult();

		// Attribute 0 is the fault or warning flag and attribute 1 the availability; any other
		// attribute yields an error result, not an exception.
		switch (attribute) {
			case 0:
				if (theCachedTemp != null) {
					// The warning id reports the warning flag; the exceeded id reports the fault flag.
					result.setValue(new Boolean(displayId.equals(kInternalBatteryTempWarningId)
							? isInWarning : isInFault));
				}
				else {
					throw new NotInitializedException();
				}
				break;
			case 1:
				// Availability turns true only after the first temperature change has been
				// processed; thresholds alone do not make it available.
				result.setValue(new Availability(theCachedTemp!=null));
				break;
			default:
				result.setError();
				break;
		}
		return result;
	}

	/**
	 * Method called from the state monitor to notify the DataObject that the
	 * data identified by objectId has changed and this DataObject should
	 * perform any underlying implications of that table.
	 * 
	 * @param id
	 *            the id of the data that changed
	 * @param newValue
	 *            the new value of the data element
	 * 
	 * @return Vector implicationEvents a Vector of all events created by the
	 *         implications.
	 */
	@Override
	public Vector dataChangeNotify(ObjectId id, Object newValue) {
		Vector<Event> implicationEvents = new Vector<Event>();
		
		if (id != null) {
			// The cast assumes the notifier passes a Float for each of these ids; another type
			// would throw ClassCastException.
			if (id.equals(kInternalTempId)) {
				implicationEvents.addAll(processTempChange((Float)newValue));
			} else if (id.equals(kWarningTempThresholdId)){
				implicationEvents.addAll(processThresholdChange((Float)newValue,kWarningTemp));
			} else if (id.equals(kHiTempThresholdId)) {
				implicationEvents.addAll(processThresholdChange((Float)newValue, kHiTemp));
			}
			
		}
		return implicationEvents;
	}

	/**
	 * Method that is called when the temperature is changed to perform
	 * the implications of the change
	 * 
	 * @param newTemp
	 *            new temperature value
	 * @return implicationEvent a Vector the contains implication events caused
	 *         by this temperature.
	 */
	private Vector processTempChange(Float newTemp) {
		Vector<Event> implicationEvents = new Vector<Event>();

		// An unchanged temperature produces no events, so a repeated reading never re-raises the
		// current alarm.
		if (theCachedTemp == null || !theCachedTemp.equals(newTemp)) {
			// Thresholds not yet delivered by a change notification are fetched once on demand; a
			// failed or errored read leaves them null and the state checks then treat the
			// thresholds as absent.
			if (theCachedHiThreshold == null) {
				try {
					GetResult result = thePowerSourceDataSource.getNonCached(kHiTempThresholdId);
					if (!result.hasError()) {
						theCachedHiThreshold = (Float)result.getValue();
					}
				} catch (Exception e) {
					// don't care for the exception , since we use the cached value.
				}
			}
			
			if (theCachedWarningThreshold == null) {
				try {
					GetResult result = thePowerSourceDataSource.getNonCached(kWarningTempThresholdId);
					if (!result.hasError()) {
						theCachedWarningThreshold = (Float)result.getValue();
					}
				} catch (Exception e) {
					// don't care for the exception , since we use the cached value.
				}
			}
			
			// The temperature is cached before checkViolations runs, because every range test
			// reads this field.
			theCachedTemp = new Float(newTemp.floatValue());

			Vector<Event> implicationEvents1 = checkViolations();
			if (implicationEvents1 != null) {
				implicationEvents.addAll(implicationEvents1);
			}
		}

		return implicationEvents;
	}

	/**
	 * Method that is called when the threshold parameter is changed to perform
	 * the implications of the change
	 * 
	 * @param newThreshold
	 *            new Threshold Value
	 * @param threshold
	 *            identifier for the which threshold caused this implication.
	 * @return implicationEvent a Vector the contains implication events caused
	 *         by this threshold.
	 */
	private Vector processThresholdChange(Float newThreshold, String threshold) {
		Vector<Event> implicationEvents = new Vector<Event>();

		// The equality test compares against the high threshold even when the warning threshold
		// changed, and the warning block below does the same with the warning value; each block
		// only acts when the name matches.
		if (theCachedHiThreshold == null
				|| !theCachedHiThreshold.equals(newThreshold)) {
			// A null newThreshold here would throw on floatValue.
			if(threshold.equals(kHiTemp)) {
			theCachedHiThreshold = new Float(newThreshold.floatValue());
			Vector<Event> implicationEvents1 = checkViolations();
			if (implicationEvents1 != null) {
				implicationEvents.addAll(implicationEvents1);
			}
		}}
		if (theCachedWarningThreshold == null
				|| !theCachedWarningThreshold.equals(newThreshold)) {
			if(threshold.equals(kWarningTemp)) {
			theCachedWarningThreshold = new Float(newThreshold.floatValue());
			Vector<Event> implicationEvents1 = checkViolations();
			if (implicationEvents1 != null) {
				implicationEvents.addAll(implicationEvents1);
			}
		}}

		return implicationEvents;
	}

	/**
	 * Checks the cached temperature against the thresholds and moves between
	 * the normal, warning and fault states.
	 * 
	 * @return Vector of the events created by a state change
	 */
	private Vector checkViolations() {
		Vector events = new Vector();
		Event event = null;

		// The branch order matters: warning from idle is tested before fault from warning, and
		// each call makes at most one transition and so at most one event.
		if (!isInFault && !isInWarning && isWarning()) {
			// No state currently set and now in the warning state, so create alarm
			isInWarning = true;
			// The previous event is withdrawn before the new one is added, so only one of normal,
			// warning or fault stays outstanding.
			undoLastEvent(events,theLastEvent);
			event = makeEvent(kWarningEventId);
			events.addElement(event);
			theLastEvent = event;
		} else if (!isInFault && isInWarning && isHiExceeded()) {
			// Currently in warning and now in the fault state, so create alarm
			isInFault = true;
			isInWarning = false;
			undoLastEvent(events,theLastEvent);
			event = makeEvent(kFaultEventId);		
			events.addElement(event);
			theLastEvent = event;
		} else if (!isInFault && !isInWarning && isHiExceeded()) {
			// No state currently set and now in the fault state, so create alarm
			isInFault = true;
			undoLastEvent(events,theLastEvent);
			event = makeEvent(kFaultEventId);		
			events.addElement(event);
			theLastEvent = event;
		} else if (!isInFault && isInWarning && isNormal()) {
			isInWarning = false;
			undoLastEvent(events,theLastEvent);
			event = makeEvent(kNormalEventId);
			events.addElement(event);
			theLastEvent = event;
		} else if (isInFault && !isInWarning && isWarning()) {
			// Currently in fault and now back in the warning range
			isInFault = false;
			isInWarning = true;
			undoLastEvent(events,theLastEvent);
			event = makeEvent(kWarningEventId);		
			events.addElement(event);
			theLastEvent = event;
		} else if (isInFault && !isInWarning && isNormal()) {
			// Currently in fault but is now in our normal range, so destroy alarm
			isInFault = false;
			undoLastEvent(events,theLastEvent);
			event = makeEvent(kNormalEventId);
			events.addElement(event);
			theLastEvent = event;
		} 

		// An empty vector means no state change; callers add it without further checks.
		return events;
	}
	
	/**
	 * Return true if the temperature is at or above the HI threshold.
	 */
	private boolean isHiExceeded() {
		boolean retVal = false;

		// With either value missing this returns false, so no fault is raised until both
		// temperature and high threshold are known.
		if (theCachedHiThreshold != null && theCachedTemp!= null
				&& theCachedTemp >= theCachedHiThreshold) {
			retVal = true;
		}

		return retVal;
	}

	/**
	 * Return true if the temperature is at or above the warning threshold
	 * and below the HI threshold.
	 */
	private boolean isWarning() {
		boolean retVal = false;

		// The band is half-open: for warning 65 and high 80, 65.0 is warning, 79.9 is warning and
		// 80.0 is fault.
		if (theCachedWarningThreshold != null && theCachedHiThreshold != null && theCachedTemp != null
				&& theCachedTemp >= theCachedWarningThreshold 
				&& theCachedTemp < theCachedHiThreshold ) {
			retVal = true;
		}

		return retVal;
	}

	/**
	 * @return true if the status is within a normal operating range.
	 */
	private boolean isNormal() {
		boolean retVal = false;

		// Only the warning threshold bounds normal; with warning 65, a reading of 64.9 is normal.
		if (theCachedWarningThreshold != null && theCachedTemp != null
				&& theCachedTemp < theCachedWarningThreshold) {
		    retVal = true;
		}

		return retVal;
	}
}
