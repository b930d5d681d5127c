/*
 * Tracks the internal battery temperature against a warning threshold and a high threshold, and
 * turns changes into state events. Values arrive through dataChangeNotify and are cached. Each
 * real change re-runs checkViolations, which moves between normal, warning and fault and returns
 * at most one new event per call. Thresholds not yet known at a temperature reading are fetched
 * from the power source data source. getData answers two boolean oids from the state flags and
 * reports them available once any temperature has been cached.
 */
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

public class InternalTemp extends BaseDataObject implements IDataObject, IStateDataObject {

    /**
     * Used only to fetch thresholds that have not yet been pushed in through dataChangeNotify.
     */
    private IPowerSourceDataSource thePowerSourceDataSource = null;

    private static final ObjectId kFaultEventId = InternalTemperatureExceeded.kOid;

    private static final ObjectId kWarningEventId = InternalTemperatureWarning.kOid;

    private static final ObjectId kNormalEventId = InternalTemperatureInRange.kOid;

    private static final ObjectId kInternalTempId = com.meldevo.m11.ds.powersource.battery.InternalBatteryTemp.kOid;
    private static final ObjectId kWarningTempThresholdId = com.meldevo.m11.ds.powersource.device.InternalTempWarningThreshold.kOid;
    private static final ObjectId kHiTempThresholdId = com.meldevo.m11.ds.powersource.device.HiInternalTempThreshold.kOid;

    private static final String kDataObjectName = "InternalTemp";

    /**
     * The two oids answered by getData: the first reports the fault flag and the second the
     * warning flag.
     */
    private static final ObjectId kObjectId1 = InternalBatteryTempExceeded.kOid;
    private static final ObjectId kObjectId2 = InternalBatteryTempWarning.kOid;

    /**
     * Tags passed to processThresholdChange to choose which threshold cache to update; they are
     * only compared with each other.
     */
    private static final String kWarningTemp = "WarningtTemp";
    private static final String kHiTemp = "HiTemp";

    /**
     * Last values seen, with null meaning not yet known; every state test below treats a null as
     * the condition not being met.
     */
    private Float theCachedTemp = null;
    private Float theCachedWarningThreshold = null;
    private Float theCachedHiThreshold = null;
    /**
     * checkViolations never leaves both flags true, so the three states are normal (both false),
     * warning and fault.
     */
    private boolean isInFault = false;
    private boolean isInWarning = false;
    /**
     * Event most recently emitted, handed to undoLastEvent before the next one is added.
     */
    private Event theLastEvent = null;

    public InternalTemp(IPowerSourceDataSource dataSourceDriver) {
        super();
        thePowerSourceDataSource = dataSourceDriver;
        super.setDataObjectName(kDataObjectName);
        super.addSupportedOid(kObjectId1);
        super.addSupportedOid(kObjectId2);
    }

    public GetResult getData(ObjectId id, int attribute) throws InvalidObjectIdException, NotInitializedException {
        // A null id or any oid other than the two supported ones throws InvalidObjectIdException.
        if ((id != null) && ((id.equals(kObjectId1)) || (id.equals(kObjectId2)))) {
            GetResult result = new GetResult();
            switch (attribute) {
            case 0:
                if (theCachedTemp != null) {
                    // The exceeded oid answers with the fault flag and the warning oid with the
                    // warning flag, and they throw until a temperature has been seen.
                    result.setValue(new Boolean(id.equals(kObjectId2) ? isInWarning : isInFault));
                } else {
                    throw new NotInitializedException();
                }
                break;
            case 1:
                // Availability depends only on a cached temperature, not on the thresholds, so the
                // flags can read as available while both are still false for lack of thresholds.
                result.setValue(new Availability(theCachedTemp != null));
                break;
            default:
                // Attributes other than 0 and 1 give an error result rather than an exception.
                result.setError();
                break;
            }
            return result;
        } else {
            throw new InvalidObjectIdException();
        }
    }

    /**
     * Routes one changed value by its oid and returns the events it produced. The result is empty
     * for a null id, an unrelated oid or an unchanged value. For the three handled oids the value
     * must be a Float, otherwise the cast throws ClassCastException.
     */
    public Vector dataChangeNotify(ObjectId id, Object value) {

        Vector events = new Vector();

        if (id != null) {
            if (id.equals(kInternalTempId) == true) {
                Float internalTemp = (Float) value;
                events.addAll(processTempChange(internalTemp));
            } else if (id.equals(kWarningTempThresholdId) == true) {
                Float warningTemp = (Float) value;
                events.addAll(processThresholdChange(warningTemp, kWarningTemp));
            } else if (id.equals(kHiTempThresholdId) == true) {
                Float hiTemp = (Float) value;
                events.addAll(processThresholdChange(hiTemp, kHiTemp));
            }
        }
        return events;
    }

    private Vector processTempChange(Float internalTemp) {
        Vector events = new Vector();

        // Repeating the same temperature does nothing, so events fire only on a change;
        // Float.equals compares exact bit patterns.
        if ((theCachedTemp == null) || (!theCachedTemp.equals(internalTemp))) {

            // A failed fetch, whether an error result or any exception, leaves the threshold null,
            // and the fetch is tried again on the next temperature change.
            if (theCachedHiThreshold == null) {
                // cached value is not available so get data from source
                try {
                    GetResult result = thePowerSourceDataSource.getNonCached(kHiTempThresholdId);
                    if (result.hasError() == false) {
                        theCachedHiThreshold = (Float) result.getValue();
                    }
                } catch (Exception e) {
                }
            }

            if (theCachedWarningThreshold == null) {
                // cached value is not available so get data from source
                try {
                    GetResult result = thePowerSourceDataSource.getNonCached(kWarningTempThresholdId);
                    if (result.hasError() == false) {
                        theCachedWarningThreshold = (Float) result.getValue();
                    }
                } catch (Exception e) {
                }
            }

            // The temperature is cached after the thresholds so that checkViolations sees all
            // three values together.
            theCachedTemp = new Float(internalTemp.floatValue());
            events.addAll(checkViolations());
        }

        return events;
    }

    /**
     * Stores a changed threshold and re-evaluates the state against the cached temperature. With
     * no temperature cached yet, every test in checkViolations is false and no event is produced.
     */
    private Vector processThresholdChange(Float newThresholdValue,
            String thresholdName) {
        Vector events = new Vector();

        // Each block updates its own cache only when thresholdName matches, so a high-threshold
        // update never touches the warning cache, and the reverse.
        if ((theCachedHiThreshold == null) || (!theCachedHiThreshold.equals(newThresholdValue))) {
            if (thresholdName.equals(kHiTemp)) {
                theCachedHiThreshold = new Float(newThresholdValue.floatValue());
                events.addAll(checkViolations());
            }
        }

        if ((theCachedWarningThreshold == null) || (!theCachedWarningThreshold.equals(newThresholdValue))) {
            if (thresholdName.equals(kWarningTemp)) {
                theCachedWarningThreshold = new Float(newThresholdValue.floatValue());
                events.addAll(checkViolations());
            }
        }

        return events;
    }

    /**
     * Applies the first matching transition and returns the events built, which is empty when
     * nothing matches. Example with warning 45 and high 55: from normal, 50 gives a warning event,
     * and 60 goes straight to fault through the third branch. From fault, 50 gives warning and 40
     * gives normal. A temperature still inside the current state's band matches no branch.
     */
    private Vector checkViolations() {
        Vector events = new Vector();
        Event event = null;

        // If not in fault and not in warning and temp warning then send warning event
        if (!isInFault && !isInWarning && isWarning()) {

            isInWarning = true;

            // Every branch passes the previous event to undoLastEvent before appending the new
            // one, and then moves theLastEvent to the new event.
            undoLastEvent(events, theLastEvent);

            event = makeEvent(kWarningEventId);
            events.addElement(event);
            theLastEvent = event;

        } else
        // If not in fault and in warning and temp exceeded then send exceeded event
        if (!isInFault && isInWarning && isHiExceeded()) {

            isInFault = true;
            isInWarning = false;

            undoLastEvent(events, theLastEvent);
            event = makeEvent(kFaultEventId);
            events.addElement(event);
            theLastEvent = event;

        } else
        // If not in fault and not in warning and temp exceeded then send temp exceeded event
        if (!isInFault && !isInWarning && isHiExceeded()) {

            isInFault = true;

            undoLastEvent(events, theLastEvent);
            event = makeEvent(kFaultEventId);
            events.addElement(event);
            theLastEvent = event;

        } else
        // If not in fault and in warning and temp normal then send normal event
        if (!isInFault && isInWarning && isNormal()) {

            isInWarning = false;

            undoLastEvent(events, theLastEvent);
            event = makeEvent(kNormalEventId);
            events.addElement(event);
            theLastEvent = event;

        } else
        // If in fault and not in warning and temp warning then send warning event
        if (isInFault && !isInWarning && isWarning()) {

            isInFault = false;
            isInWarning = true;

            undoLastEvent(events, theLastEvent);
            event = makeEvent(kWarningEventId);
            events.addElement(event);
            theLastEvent = event;

        } else
        // If in fault and not in warning and temp normal then send normal event
        if (isInFault && !isInWarning && isNormal()) {

            isInFault = false;

            undoLastEvent(events, theLastEvent);
            event = makeEvent(kNormalEventId);
            events.addElement(event);
            theLastEvent = event;
        }

        return events;
    }

    /**
     * True when the temperature is at or above the high threshold; 55.0 against a threshold of
     * 55.0 counts as exceeded.
     */
    private boolean isHiExceeded() {
        boolean isExceeded = false;

        if (theCachedHiThreshold != null) {
            if (theCachedTemp != null) {
                if (theCachedTemp >= theCachedHiThreshold) {
                    isExceeded = true;
                }
            }
        }

        return isExceeded;
    }

    /**
     * The warning band is half-open, inclusive at the warning threshold and exclusive at the high
     * threshold. Unlike isNormal, it also needs the high threshold to be known.
     */
    private boolean isWarning() {
        boolean isWarning = false;

        if (theCachedWarningThreshold != null) {
            if (theCachedHiThreshold != null) {
                if (theCachedTemp != null) {
                    if ((theCachedTemp >= theCachedWarningThreshold)
                            && (theCachedTemp < theCachedHiThreshold)) {
                        isWarning = true;
                    }
                }
            }
        }

        return isWarning;
    }

    /**
     * Normal means strictly below the warning threshold. While that threshold is unknown this
     * returns false, so a warning or fault state cannot clear until the threshold arrives.
     */
    private boolean isNormal() {
        boolean isNormal = false;

        if (theCachedWarningThreshold != null) {
            if (theCachedTemp != null) {
                if (theCachedTemp < theCachedWarningThreshold) {
                    isNormal = true;
                }
            }
        }

        return isNormal;
    }

}
