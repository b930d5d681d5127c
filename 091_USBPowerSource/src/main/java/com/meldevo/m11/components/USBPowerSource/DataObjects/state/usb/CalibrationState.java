/*
 * Tracks whether a runtime calibration is in progress, driven by test state notifications, and
 * records the calibration date and result in the power source. theCachedValue is the in-progress
 * flag. dataChangeNotify sends Integer test states to transitionFromNoCalibration or
 * transitionFromInProgress, depending on that flag. A calibration command starts a run: it writes
 * the current date and an unknown result and emits a started event. While a run is in progress, a
 * passed state completes it, and failed and several other states cancel it. Each of these writes
 * date and result and emits its event only when theSetResultFlag is set. getData answers the
 * status oid and a legacy oid alike.
 */
package com.meldevo.m11.components.USBPowerSource.DataObjects.state.usb;

import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.USBPowerSource.BaseStateDataObject;
import com.meldevo.m11.components.USBPowerSource.Formatters.TranslatingFormatter;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IPowerSourceDataSource;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IStateDataObject;
import com.meldevo.m11.components.USBPowerSource.NotInitializedException;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.ds.events.flexEvents.powerSource.diagnostics.calibration.CalibrationCanceled;
import com.meldevo.m11.ds.events.flexEvents.powerSource.diagnostics.calibration.CalibrationComplete;
import com.meldevo.m11.ds.events.flexEvents.powerSource.diagnostics.calibration.CalibrationStarted;
import com.meldevo.m11.ds.powersource.diagnostics.TestState;
import com.meldevo.m11.ds.powersource.diagnostics.runtimeCalibration.CalibrationStatus;
import com.meldevo.m11.ds.powersource.diagnostics.runtimeCalibration.LastCalibrationDate;
import com.meldevo.m11.ds.powersource.diagnostics.runtimeCalibration.LastCalibrationResult;
import com.meldevo.m11.ds.powersource.state.RuntimeCalibrating;

import java.util.Date;
import java.util.Vector;

public class CalibrationState extends BaseStateDataObject implements IReadableDataObject, IStateDataObject
{
    private IPowerSourceDataSource thePowerSource;
    /**
     * In-progress flag: TRUE from a start until a state that ends the run; it selects the
     * transition method.
     */
    private Boolean theCachedValue = Boolean.FALSE;
    /**
     * Set when a run begins and cleared once a result is reported, so each run writes its outcome
     * and emits an end event at most once.
     */
    private boolean theSetResultFlag = false;
    /**
     * The event most recently emitted; it is retracted before the next event is added.
     */
    private Event theLastEvent;

    //raw test states
    private static final ObjectId kTestStateOid = TestState.kOid;
    private static final int kNoTestCommand = 0;
    private static final int kAbortTestCommand = 3;

	private static final int kBatteryTestCommand = 1;
	private static final int kCalibrationTestCommand = 2;

    /**
     * Raw test state values matched in transitionFromInProgress; a value matched by no case leaves
     * both flags as they are.
     */
    private static final int kTestPassed = 4;
    private static final int kTestWarning = 5;
    private static final int kTestFailed = 6;
    private static final int kTestAborted = 7;
    private static final int kBCInProgress = 8;
    private static final int kSTInProgress = 10;
    private static final int kNoTestInitiated = 9;

    //calibration result objects
    private static final ObjectId kCalibrationDateOid = LastCalibrationDate.kOid;
    private static final ObjectId kCalibrationResultOid = LastCalibrationResult.kOid;

	/**
	 * Values written to the last calibration result oid.
	 */
	private static final int kCalibrationCompleted = 2;
    private static final int kCalibrationCancelled = 3;
	private static final int kCalibrationUnknown = 1;

    //calibration results events
    private static final ObjectId kCalibrationStartedEvent = CalibrationStarted.kOid;
    private static final ObjectId kCalibrationCompletedEvent = CalibrationComplete.kOid;
    private static final ObjectId kCalibrationCancelledEvent = CalibrationCanceled.kOid;

    private static final String kDataObjectName = "CalibrationState";
    private static final ObjectId kObjectId = CalibrationStatus.kOid;

    private static final ObjectId kLegacyOid = RuntimeCalibrating.kOid;

    public CalibrationState(IPowerSourceDataSource dataSource)
    {
        thePowerSource = dataSource;

        setDataObjectName(kDataObjectName);

        addSupportedOid(kObjectId);
        // The legacy oid returns exactly the same fields as the status oid.
        addSupportedOid(kLegacyOid);
    }

    public GetResult getData(ObjectId oid, int field) throws InvalidObjectIdException, NotInitializedException
    {
        if(!supportsOid(oid))
        {
            DEBUG.Trace(kDataObjectName + " invalid oid exception");
            throw new InvalidObjectIdException();
        }

        GetResult res = new GetResult();

        switch(field)
        {
        case 0: // stored value
            if(theCachedValue != null)
            {
                res.setValue(theCachedValue);
            }
            else
            {
                throw new NotInitializedException();
            }
            break;

        case 1: // availability
            res.setValue((theCachedValue == null) ? kNotAvailable : kAvailable);
            break;

        // Field 3 hands back a formatter that wraps this object.
        case 3: // formatter
            res.setValue(new TranslatingFormatter(this));
            break;

        default:
            res.setError();
            break;
        }

        return res;
    }

    public Vector dataChangeNotify(ObjectId oid, Object value)
    {
        // Stays null when the oid is not the test state oid or the value is not an Integer.
        Vector res = null;

        if(kTestStateOid.equals(oid))
        {
            if(value instanceof Integer)
            {
                if(theCachedValue.booleanValue())
                {
                    res = transitionFromInProgress((Integer)value);
                }
                else
                {
                    res = transitionFromNoCalibration((Integer)value);
                }
            }
        }

        return res;
    }

    private Vector transitionFromNoCalibration(Integer rawVal)
    {
        Vector res = new Vector();
        int val = rawVal.intValue();

        switch(val)
        {
        // Example: the flag is FALSE and raw 2 arrives. The date and result 1 are written, and the
        // retraction of the last event plus a started event are returned. Both flags become true.
        case kCalibrationTestCommand:
            theSetResultFlag = true;
            theCachedValue = Boolean.TRUE;
            try {
                // A failed write is swallowed and the started event is still emitted.
                thePowerSource.set(kCalibrationDateOid , new Date());
            }
            catch (Exception e)
            {
                //do nothing
            }

            try
            {
                thePowerSource.set(kCalibrationResultOid, new Integer(kCalibrationUnknown));
            }
            catch(Exception e)
            {
                //do nothing
            }

            //test started event
            Event theEvent1;

            //undo the last event
            undoLastEvent(res, theLastEvent);

            theEvent1 = makeEvent(kCalibrationStartedEvent);
            res.addElement(theEvent1);
            theLastEvent = theEvent1;

            break;

        // Value 8 enters the in-progress state without writes or an event, but sets
        // theSetResultFlag, so the later end of the run is still reported.
        case kBCInProgress:
            theCachedValue = Boolean.TRUE;
            theSetResultFlag = true;
            break;
        }

        return res;
    }

    private Vector transitionFromInProgress(Integer rawVal)
    {
        Vector res = new Vector();
        int val = rawVal.intValue();

        switch(val)
        {
        case kTestPassed:
            // Only the first end state after a start writes the result and emits; the in-progress
            // flag is cleared either way.
            if(theSetResultFlag)
            {
                try {
                    thePowerSource.set(kCalibrationDateOid , new Date());
                }
                catch (Exception e)
                {
                    //do nothing
                }

                try
                {
                    // A pass writes result 2 along with the current date.
                    thePowerSource.set(kCalibrationResultOid, new Integer(kCalibrationCompleted));
                }
                catch(Exception e)
                {
                    //do nothing
                }

                //test completed event
                Event theEvent2;

                //undo the last event
                undoLastEvent(res, theLastEvent);

                theEvent2 = makeEvent(kCalibrationCompletedEvent);
                res.addElement(theEvent2);
                theLastEvent = theEvent2;

                theSetResultFlag = false;
            }

            theCachedValue = Boolean.FALSE;
            break;

        // A failure is recorded as result 3 and reported with the cancelled event, the same as the
        // grouped states below.
        case kTestFailed:
            if(theSetResultFlag)
            {
                try {
                    thePowerSource.set(kCalibrationDateOid , new Date());
                }
                catch (Exception e)
                {
                    //do nothing
                }

                try
                {
                    thePowerSource.set(kCalibrationResultOid, new Integer(kCalibrationCancelled));
                }
                catch(Exception e)
                {
                    //do nothing
                }

                //test cancelled event
                Event theEvent3;

                //undo the last event
                undoLastEvent(res, theLastEvent);

                theEvent3 = makeEvent(kCalibrationCancelledEvent);
                res.addElement(theEvent3);
                theLastEvent = theEvent3;

                theSetResultFlag = false;
            }

            theCachedValue = Boolean.FALSE;
            break;

        // Example: while in progress with theSetResultFlag set, raw 10 writes the date and result
        // 3, returns the retraction plus a cancelled event, and clears both flags.
        case kBatteryTestCommand:
        case kTestWarning:
        case kTestAborted:
        case kNoTestInitiated:
        case kSTInProgress:
            if(theSetResultFlag)
            {
                try {
                    thePowerSource.set(kCalibrationDateOid , new Date());
                }
                catch (Exception e)
                {
                    //do nothing
                }

                try
                {
                    thePowerSource.set(kCalibrationResultOid, new Integer(kCalibrationCancelled));
                }
                catch(Exception e)
                {
                    //do nothing
                }

                //test cancelled event
                Event theEvent4;

                //undo the last event
                undoLastEvent(res, theLastEvent);

                theEvent4 = makeEvent(kCalibrationCancelledEvent);
                res.addElement(theEvent4);
                theLastEvent = theEvent4;

                theSetResultFlag = false;
            }

            // The run ends here whether or not a result was reported.
            theCachedValue = Boolean.FALSE;
            break;
        }

        return res;
    }
}
