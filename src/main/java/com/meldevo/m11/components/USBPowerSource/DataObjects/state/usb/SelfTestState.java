/*
 * Tracks whether a power-source self test is running by watching TestState changes, and records
 * the start date and the outcome of self tests that it saw begin. dataChangeNotify picks one of
 * two transition methods depending on theCachedValue, which is true while a test is in progress. A
 * test started by the battery test command sets theSetResultFlag, writes the date and an initial
 * result, and emits an initiated event. The later passed, warning, failed or aborted state then
 * writes the final result and emits a passed or failed event. getData reports theCachedValue as
 * this object's SelfTestStatus value.
 */
package com.meldevo.m11.components.USBPowerSource.DataObjects.state.usb;

import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.USBPowerSource.BaseDataObject;
import com.meldevo.m11.components.USBPowerSource.BaseStateDataObject;
import com.meldevo.m11.components.USBPowerSource.Formatters.TranslatingFormatter;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IPowerSourceDataSource;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IStateDataObject;
import com.meldevo.m11.components.USBPowerSource.NotInitializedException;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.ds.events.flexEvents.powerSource.diagnostics.selfTest.SelfTestFailed;
import com.meldevo.m11.ds.events.flexEvents.powerSource.diagnostics.selfTest.SelfTestInitiated;
import com.meldevo.m11.ds.events.flexEvents.powerSource.diagnostics.selfTest.SelfTestPassed;
import com.meldevo.m11.ds.powersource.diagnostics.TestState;
import com.meldevo.m11.ds.powersource.diagnostics.selfTest.LastSelfTestDate;
import com.meldevo.m11.ds.powersource.diagnostics.selfTest.LastSelfTestResult;
import com.meldevo.m11.ds.powersource.diagnostics.selfTest.SelfTestStatus;

import java.util.Date;
import java.util.Vector;

/**
 *
 *     Description:
 *     The SelfTestState object monitors the TestState
 *      data object, generates self test events and
 *      records the last self test date and result.
 *
 */

public class SelfTestState extends BaseStateDataObject
     implements IReadableDataObject, IStateDataObject {
    ////////////////////////////////////////////////////////////////
    // data members
    ////////////////////////////////////////////////////////////////
    private IPowerSourceDataSource thePowerSource;

    /**
     * Starts as FALSE rather than null, so the data selector returns false before any TestState
     * change arrives. dataChangeNotify calls booleanValue() on it, so it must never be null there.
     */
    private Boolean theCachedValue = Boolean.FALSE;

    /**
     * True only for a test that this object saw begin with kBatteryTestCommand. A test first seen
     * as kSTInProgress leaves it false, so that test's outcome writes no result and raises no
     * event.
     */
    private boolean theSetResultFlag = false;

    ////////////////////////////////////////////////////////////////
    // constants
    ////////////////////////////////////////////////////////////////
    private static final ObjectId kTestStateOid = TestState.kOid;

    /**
     * Values that the TestState object reports as Integers; each transition method switches on
     * them.
     */
    private static final int  kNoTestCommand = 0;
    private static final int kAbortTestCommand = 3;
    private static final int kBatteryTestCommand = 1;
    private static final int kCalibrationTestCommand = 2;
    private static final int kTestPassed = 4;
    private static final int kTestWarning = 5;
    private static final int kTestFailed = 6;
    private static final int kTestAborted = 7;
    private static final int kBCInProgress = 8;
    private static final int kSTInProgress = 10;
    private static final int kNoTestInitiated = 9;

    private static final ObjectId kSelfTestDateOid = LastSelfTestDate.kOid;

    private static final ObjectId kSelfTestResultOid = LastSelfTestResult.kOid;

    /**
     * Written to LastSelfTestResult: kSelfTestUnknown when a test starts, then kSelfTestPassed or
     * kSelfTestFailed when it ends.
     */
    private static final String  kSelfTestPassed = "OK";
    private static final String  kSelfTestFailed = "BT";
    private static final String  kSelfTestUnknown = "NO";

    private static final ObjectId kSelfTestStartedEvent = SelfTestInitiated.kOid;
    private static final ObjectId kSelfTestPassedEvent = SelfTestPassed.kOid;
    private static final ObjectId kSelfTestFailedEvent = SelfTestFailed.kOid;

    private static final String kDataObjectName = "SelfTestState";
    private static final ObjectId kObjectId = SelfTestStatus.kOid;

    /**
     * The initiated event from the most recent start; it is passed to undoLastEvent before the
     * outcome event is added, and is cleared afterwards.
     */
    private Event theLastInitiatedEvent;

    ////////////////////////////////////////////////////////////////
    /// Construction & initialization
    ////////////////////////////////////////////////////////////////

    /**
     * Constructor for SelfTestState
     */
    public SelfTestState(IPowerSourceDataSource powerSource) {
        // Only SelfTestStatus is registered, so getData rejects any other oid, while TestState
        // changes still reach dataChangeNotify.
        super();
        thePowerSource = powerSource;
        setDataObjectName(kDataObjectName);
        addSupportedOid(kObjectId);
    }

    ////////////////////////////////////////////////////////////////
    // IDataObject implementations
    ////////////////////////////////////////////////////////////////

    /**
     * getData used to query dataObject values.
     * Supports query for DATA, STATUS and VALUE selectors.
     *
     * @param oid - oid of data requested
     * @param selector - selector indicating type of data requested
     *
     * @return GetResult - include requested data or error condition
     * @exception  InvalidObjectIdException - if oid not supported
     *             NotInitializedException - data not available
     */
     public GetResult getData(ObjectId oid, int selector)
                  throws InvalidObjectIdException, NotInitializedException {

        if (!supportsOid(oid)) {
            DEBUG.Trace("SelfTestState invalid oid exception");

            throw new InvalidObjectIdException();
        }

        GetResult result = new GetResult();
        switch (selector) {
            case 0: // data
                if (theCachedValue == null) {
                   throw new NotInitializedException();
                }
                result.setValue(theCachedValue);
                break;
            case 1: // status
                // Reports available at all times in practice, since theCachedValue is never set to
                // null here.
                result.setValue(theCachedValue == null ? BaseDataObject.kNotAvailable : BaseDataObject.kAvailable);
                break;
            case 3: // value
                result.setValue(new TranslatingFormatter(this));
                break;
            default:
                // Selector 2 and any unlisted selector return a result flagged as an error rather
                // than throwing.
                result.setError();
                break;
         }
         return result;
    }

    /**
     * dataChangeNotify called upon receiving a data change event
     *
     * @param oid of data object that changed
     * @param new value for the data object
     *
     */
    public Vector dataChangeNotify(ObjectId oid, Object value) {
        // Stays null for any oid other than TestState and for non-Integer values; a matching
        // change always returns a Vector, which may be empty.
        Vector events = null;

        if (kTestStateOid.equals(oid)) {
            if (value instanceof Integer) {
                if (theCachedValue.booleanValue()) {
                    // last test state is st in progress
                    events = transitionFromInProgress((Integer)value);
                }
                else {
                    events = transitionFromNoSelfTest((Integer)value);
                }
            }
        }
        return events;
    }

    /**
     * Handles a TestState change while no test is tracked. Example: value 1 sets the flag and
     * marks the test in progress, stores the current date and "NO" as the result, and returns one
     * initiated event. Value 10 only marks the test in progress, and any other value changes
     * nothing.
     */
    private Vector transitionFromNoSelfTest(Integer state) {
        Vector events = new Vector();

        switch (state.intValue()) {
            case kSTInProgress:
                theCachedValue = Boolean.TRUE;
                break;

            case kBatteryTestCommand:
                theSetResultFlag = true;
                theCachedValue = Boolean.TRUE;

                // Failures of either set are swallowed separately, so one failed write does not
                // stop the other write or the event.
                try {
                    thePowerSource.set(kSelfTestDateOid, new Date());
                } catch (Exception e) {
                }
                try {
                    thePowerSource.set(kSelfTestResultOid, kSelfTestUnknown);
                }
                catch (Exception e) {
                }
                theLastInitiatedEvent = makeEvent(kSelfTestStartedEvent);
                events.addElement(theLastInitiatedEvent);
                break;


            // Outcome values such as 4 or 6 arriving here are ignored, because no test was seen as
            // running.
            default:
               break;
        }

        return events;

    }
    /**
     * Handles a TestState change while a test is in progress, ending tracking on an outcome or a
     * non-self-test state.
     */
    private Vector transitionFromInProgress(Integer state) {
        Vector events = new Vector();

        switch (state.intValue()) {
            // Battery-calibration progress, no test initiated, or a calibration command end
            // tracking without writing a result or raising an event.
            case kBCInProgress:
            case kNoTestInitiated:
            case kCalibrationTestCommand:
                theSetResultFlag = false;
                theCachedValue = Boolean.FALSE;
                break;

            case kTestPassed:
                // False when the test was first seen as kSTInProgress. In that case tracking
                // simply ends and no result or event is produced.
                if (theSetResultFlag) {
                    try {
                        thePowerSource.set(kSelfTestResultOid,
                                                     kSelfTestPassed);
                    }
                    catch (Exception e) {
                    }
                    // The same events Vector is passed, so the undo and the passed event go back
                    // to the caller together.
                    undoLastEvent(events, theLastInitiatedEvent);
                    events.addElement(makeEvent(kSelfTestPassedEvent));
                    theLastInitiatedEvent = null;
                    theSetResultFlag = false;
                }

                theCachedValue = Boolean.FALSE;
                break;

            // A warning or an abort is recorded as a failure: the result becomes "BT" and a failed
            // event is raised, just as for kTestFailed.
            case kTestWarning:
            case kTestFailed:
            case kTestAborted:
                if (theSetResultFlag) {
                    try {
                        thePowerSource.set(kSelfTestResultOid,
                                                     kSelfTestFailed);
                    }
                    catch (Exception e) {
                    }

                    undoLastEvent(events, theLastInitiatedEvent);
                    events.addElement(makeEvent(kSelfTestFailedEvent));
                    theLastInitiatedEvent = null;
                    theSetResultFlag = false;
                }
                theCachedValue = Boolean.FALSE;
                break;

            // Values such as 0, 1, 3 or 10 leave theCachedValue TRUE and the flag unchanged, so
            // the test stays tracked until an outcome or reset value arrives.
            default:
                break;
        }

        return events;

    }

}
