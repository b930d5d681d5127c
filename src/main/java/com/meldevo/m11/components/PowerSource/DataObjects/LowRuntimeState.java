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
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.InsufficientRuntimeAvailable;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.LowRuntimeRemaining;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.SufficientRuntimeAvailable;

import java.util.Vector;

/*
 * StandardDataObject for the low runtime state, derived from the runtime
 * remaining, the low runtime threshold and the status register
 */
public class LowRuntimeState extends BaseDataObject implements IDataObject,
    IStateDataObject {

    private IPowerSourceDataSource thePowerSourceDataSource = null;

    private static final ObjectId kLowRuntimeEventId = LowRuntimeRemaining.kOid;
    private static final ObjectId kInsufficientRuntimeEventId =
        InsufficientRuntimeAvailable.kOid;
    private static final ObjectId kSufficientRuntimeEventId =
        SufficientRuntimeAvailable.kOid;
    private static final ObjectId kLowRuntimeThresholdId =
        com.meldevo.m11.ds.powersource.battery.LowRuntimeThreshold.kOid;
    private static final ObjectId kRuntimeRemainingId =
        com.meldevo.m11.ds.powersource.battery.RuntimeRemaining.kOid;
    private static final ObjectId kStatusRegisterId =
        com.meldevo.m11.ds.powersource.state.StatusRegister.kOid;

    // cached values
    private Integer theCachedRuntime = null;
    private Integer theCachedThreshold = null;
    /**
     * Starts as false so that processChanges can compute a state from runtime and threshold alone;
     * only a status change flips it.
     */
    private Boolean theCachedOnBatteryState = new Boolean(false);
    private Integer theCachedLowRuntimeState = new Integer(0);

    private Event theLastEvent = null;

    // runtime state values
    private static int kOnBattery = 2;
    private static final String kDataObjectName = "LowRuntimeState";
    private static final ObjectId kObjectId =
        com.meldevo.m11.ds.powersource.battery.LowRuntimeState.kOid;
    /**
     * Values 2, 1 and 0 are what offset 0 of getData returns and what decides which of the three
     * events is sent.
     */
    private static final int kLowRuntime = 2;
    private static final int kInsufficientRuntime = 1;
    private static final int kSufficientRuntime = 0;

    /*
     * constructor
     * @param a reference to the dataSource which whom this data object is associated
     */
    public LowRuntimeState(IPowerSourceDataSource thePowerSourceDataSource) {
        this.thePowerSourceDataSource = thePowerSourceDataSource;
        setDataObjectName(kDataObjectName);
        addSupportedOid(kObjectId);
    }

    /*
     * gets data associated with this data object
     * @param the oid of the data state being monitored
     * @param the attribute offset
     */
    public GetResult getData(ObjectId oid, int offset)
            throws  InvalidObjectIdException,
                    NotInitializedException {

        if (oid != null && oid.equals(kObjectId)){
            // get an instance of a result object from the GetResult factory
            // so that we can associate any returned value and/or exception with it
            GetResult theResult = new GetResult();

            // Offset 0 is the state code, 1 its availability, 3 the formatter; offset 2 and any
            // other offset yield a result with an error set rather than an exception.
            switch ( offset ) {
            case 0:
                // get cached value from data source
                if (theCachedLowRuntimeState != null) {
                    theResult.setValue(new Integer(theCachedLowRuntimeState.intValue()));
                } else {
                    // Unreachable while the field keeps its non-null initial value, since no path
                    // assigns null to it.
                    throw new NotInitializedException();
                }
                break;
            case 1:
                // get cached availability from data source
                theResult.setValue(new Availability(
                        (theCachedLowRuntimeState != null)));
                break;
            case 3:
                theResult.setValue(new TranslatingFormatter(kDataObjectName));
                break;
            default:
                // if the offset is not supported, then add an error to the
                // result
                theResult.setError();
            }

            // return the result to the caller
            return theResult;
        } else {
            throw new InvalidObjectIdException();
        }
    }

    /*
     * Inheriting and overriding StateDataObject methods
     */

    /*
     * notify this DataObject of a change to a data state it is monitoring
     * @param Object monitored
     * @param value - object representation of the current data state
     */
    public Vector dataChangeNotify(ObjectId oid, Object value) {
        Vector theEvents = new Vector();

        // A null or unrelated oid returns an empty vector; a value that is not an Integer throws
        // ClassCastException here.
        if (oid != null){
            if (oid.equals(kRuntimeRemainingId)){
                processRuntimeChange((Integer) value, theEvents);
            } else if (oid.equals(kLowRuntimeThresholdId)){
                processThresholdChange((Integer) value, theEvents);
            } else if (oid.equals(kStatusRegisterId)){
                processStatusChange((Integer) value, theEvents);
            }
        }
        return theEvents;
    }

    /*
     * Processes any change to a data state which might cause a low runtime
     * condition.
     * @param value - object representation of the current data state
     */
    private void processRuntimeChange(Integer theRuntime, Vector theEventVector) {
        // if the Runtime does not exist (null) or the new runtime is not
        // equal to the cached runtime
        if (theCachedRuntime == null || !theCachedRuntime.equals(theRuntime)) {
            theCachedRuntime = theRuntime;
            processChanges(theEventVector);
        }
    }

    /*
    * Processes any change to a data state which might cause a low runtime
    * condition.
    * @param value - object representation of the current data state
    */
    private void processThresholdChange(Integer theThreshold, Vector theEventVector) {
        // if the Threshold does not exist (null) or the new Threshold is not
        // equal to the cached Threshold
        if (theCachedThreshold == null
        || !theCachedThreshold.equals(theThreshold)) {
            theCachedThreshold = theThreshold;
            processChanges(theEventVector);
        }
    }

    /**
     * Only a transition into or out of the on-battery state triggers recomputation; repeated
     * status values with the same online state do nothing.
     */
    private void processStatusChange(Integer theNewStatus, Vector theEventVector) {
        // get online status flag
        Integer theOnlineState = DeviceState.getOnlineState(theNewStatus, thePowerSourceDataSource);
        // if Status register indicates OnBattery
        if (theOnlineState.intValue() == kOnBattery) {
            // if runtime state doesn't exist (null) or onBatteryflag is not
            // set
            if (theCachedOnBatteryState == null || !theCachedOnBatteryState.booleanValue()) {
                theCachedOnBatteryState = new Boolean(true);
                processChanges(theEventVector);
            }
        } else {
            // else off battery, so if the system is currently claiming onBattery
            if (theCachedOnBatteryState != null
            && theCachedOnBatteryState.booleanValue()) {
                theCachedOnBatteryState = new Boolean(false);
                processChanges(theEventVector);
            }
        }
    }

    /**
     * Appends at most one event, and only when the derived state code differs from the cached one.
     */
    private void processChanges(Vector theEvents) {
        Event theEvent = null;

        // if the threshold is not known, you should go get it to see if the
        // caclculations hold true

        // get the LowRuntimeThreshold value from the data source
        if (theCachedThreshold == null) {
            // get the threshold
            try {
                GetResult aResult = thePowerSourceDataSource.getNonCached(kLowRuntimeThresholdId);
                if (!aResult.hasError()) {
                    theCachedThreshold = ((Integer)aResult.getValue());
                }
            } catch (Exception theException) {
                // threshold stays unknown; no state change can be computed
            }
        }

        // Without a runtime reading no state is derived, so events start only after the first
        // runtime notification.
        if (theCachedThreshold != null
        && theCachedOnBatteryState != null
        && theCachedRuntime != null) {
            // example parameters::
            // onBattery = true, threshold = 2, Runtime = 1, currentLowRuntime =
            // false -->
            // onBattery is true and runtime <= threshold, set currentLowRuntime
            // to true for this example
            Integer theLowRuntimeFlag = null;

            // if the Runtime is less than or equal to the low runtime threshold
            if (theCachedRuntime.intValue() <= theCachedThreshold.intValue()){
                // we're on battery so send low runtime
                if (theCachedOnBatteryState){
                    theLowRuntimeFlag = new Integer(kLowRuntime);
                    theEvent = makeEvent(kLowRuntimeEventId);
                } else { // else insufficient runtime
                    theLowRuntimeFlag = new Integer(kInsufficientRuntime);
                    theEvent = makeEvent(kInsufficientRuntimeEventId);
                }
            } else { // else sufficient runtime
                theLowRuntimeFlag = new Integer(kSufficientRuntime);
                theEvent = makeEvent(kSufficientRuntimeEventId);
            }

            // if the runtinstate doesn't exist (null) or the new low runtime
            // flag is not equal to the cashed low runtime flag
            if (theCachedLowRuntimeState == null
            || !theCachedLowRuntimeState.equals(theLowRuntimeFlag)) {
                theCachedLowRuntimeState = theLowRuntimeFlag;
                // The previous event is undone before the new one is added, so only one of the
                // three runtime conditions stays asserted.
                undoLastEvent(theEvents, theLastEvent);
                theEvents.addElement(theEvent);
                // Remembered so the next state change can undo exactly this event.
                theLastEvent = theEvent;
            }
        }
    }
}
