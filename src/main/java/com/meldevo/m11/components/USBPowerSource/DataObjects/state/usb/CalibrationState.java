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
import com.meldevo.m11.ds.events.flexEvents.powerSource.diagnostics.calibration.CalibrationCanceled;
import com.meldevo.m11.ds.events.flexEvents.powerSource.diagnostics.calibration.CalibrationComplete;
import com.meldevo.m11.ds.events.flexEvents.powerSource.diagnostics.calibration.CalibrationStarted;
import com.meldevo.m11.ds.powersource.diagnostics.TestState;
import com.meldevo.m11.ds.powersource.diagnostics.runtimeCalibration.CalibrationStatus;
import com.meldevo.m11.ds.powersource.diagnostics.runtimeCalibration.LastCalibrationDate;
import com.meldevo.m11.ds.powersource.diagnostics.runtimeCalibration.LastCalibrationResult;
import com.meldevo.m11.ds.powersource.state.RuntimeCalibrating;

import java.util.Vector;

/**
 * Tracks runtime calibration from the test state register, raising started, completed and
 * cancelled events and writing the last calibration date and result registers.
 */
public class CalibrationState extends BaseStateDataObject implements IReadableDataObject, IStateDataObject
{
	// reference to the power source data object
	private IPowerSourceDataSource thePowerSource;

	// cached value
	private Boolean theCachedValue = Boolean.FALSE;

	// set the results flag
	private boolean theSetResultFlag = false;

	// last event
	private Event theLastEvent;

	// the oid of the test state register
	private static final ObjectId kTestStateOid = TestState.kOid;

	// the device's various test state
	private static final int kNoTestCommand = 0;
	private static final int kAbortTestCommand = 3;

	// test state values
	private static final int kBatteryTestCommand = 1;
	private static final int kCalibrationTestCommand = 2;
	
	// the device's test results
	private static final int kTestPassed = 4;
	private static final int kTestWarning = 5;
	private static final int kTestFailed = 6;
	private static final int kTestAborted = 7;
	private static final int kBCInProgress = 8;
	private static final int kSTInProgress = 10;
	private static final int kNoTestInitiated = 9;
	
	// the device's last calibration date
	private static final ObjectId kCalibrationDateOid = LastCalibrationDate.kOid;

	// the device's last calibration result
	private static final ObjectId kCalibrationResultOid = LastCalibrationResult.kOid;

	// values for setting in the last calibration
	private static final int kCalibrationCompleted = 2;
	private static final int kCalibrationCancelled = 3;
	private static final int kCalibrationUnknown = 1;

	private static final ObjectId kCalibrationStartedEvent = CalibrationStarted.kOid;
	private static final ObjectId kCalibrationCompletedEvent = CalibrationComplete.kOid;
	private static final ObjectId kCalibrationCancelledEvent = CalibrationCanceled.kOid;

  // the name of this data object
	private static final String kDataObjectName = "CalibrationState";

	// the object id for this data object
	private static final ObjectId kObjectId = CalibrationStatus.kOid;
	/**
	 * Both oids return the same cached value, since getData never distinguishes between them.
	 */
	private static final ObjectId kLegacyOid = RuntimeCalibrating.kOid;

	public CalibrationState(IPowerSourceDataSource thePowerSource)
	{
		super();

		// save the reference to the power source
		this.thePowerSource = thePowerSource;

		// set the name of this data object
		this.setDataObjectName(kDataObjectName);

		// this data object supports the following ids
		this.addSupportedOid(kObjectId);
		this.addSupportedOid(kLegacyOid);
	} // end constructor


	/**
	 * Starts as FALSE and is never set to null, so attribute 0 never throws here and attribute 1
	 * always reports available.
	 */
	public GetResult getData(ObjectId oid, int attributeId)
		throws InvalidObjectIdException, NotInitializedException
	{
		// throw an exception if the object id is not supported
		if(this.supportsOid(oid) == false)
		{
			DEBUG.Trace(kDataObjectName + " invalid oid exception");
			throw new InvalidObjectIdException();
		}

		// create a result
		GetResult theResult = new GetResult();

		// switch on the requested attribute id
		switch(attributeId)
		{
			// requesting the value of the state data object
			case 0:
			{
				// send back the value if initialized, otherwise throw an
				// exception
				if(this.theCachedValue != null)
				{
					theResult.setValue(this.theCachedValue);
				}
				else
				{
					throw new NotInitializedException();
				}
				break;
			}

			// requesting the initialized state of the object
			case 1:
			{
				// send back the value
				theResult.setValue((this.theCachedValue == null) ? BaseDataObject.kNotAvailable : BaseDataObject.kAvailable);
				break;
			}

			// requesting a formatter for the value
			case 3:
			{
				theResult.setValue(new TranslatingFormatter(this));
				break;
			}

			// unsupported attribute id, send error
			default:
			{
				theResult.setError();
				break;
			}
		} // end switch(attributeId)

		return theResult;
	} // end getData(oid, attributeId)


	/**
	 * Returns null for other oids or non-Integer values, and an empty vector when the value causes
	 * no transition.
	 */
	public Vector dataChangeNotify(ObjectId oid, Object newValue)
	{
		Vector theEventVector = null;
		if((kTestStateOid.equals(oid)) && (newValue instanceof Integer))
		{
			Integer notificationValue = (Integer) newValue;
			// Branches on the cached value, so the same test state value can mean a start or an
			// end depending on which side it arrives from.
			if(theCachedValue.booleanValue() == true)
			{
				theEventVector = transitionFromInProgress(notificationValue);
			}
			else
			{
				theEventVector = transitionFromNoCalibration(notificationValue);
			}
		}//end if oid and value correct

		return theEventVector;
	} // end dataChanged


	private Vector transitionFromNoCalibration(Integer notificationValue)
	{
		Vector eventVector = new Vector();

		switch(notificationValue.intValue())
		{
			// Calibration is already running when first seen, so no started event is raised and no
			// date or result is written, but the flag still lets the end raise an event.
			case kBCInProgress:
			{
				// calibration already in progress, no started event is generated
				this.theCachedValue = Boolean.TRUE;
				theSetResultFlag = true;
				break;
			}
			// starting only from this state, if your already doing a calibration
			// ignore these states.
			case kCalibrationTestCommand:
			{
				// mark as calibrating and remember to set the result
				theSetResultFlag = true;
				this.theCachedValue = Boolean.TRUE;

				// set the last time calibration date register
				try
				{
					// Register write failures are ignored so that the state change and event still
					// go ahead.
					thePowerSource.set(kCalibrationDateOid, new java.util.Date());
				}catch(Exception e){}

				// set the last time calibration result regsiter
				try
				{
					// Result stays unknown until the calibration passes or is cancelled.
					thePowerSource.set(kCalibrationResultOid, new Integer(kCalibrationUnknown));
				}catch(Exception e){}

				// the calibration started event
				this.undoLastEvent(eventVector, this.theLastEvent);
				Event calibrationEvent = this.makeEvent(kCalibrationStartedEvent);
				eventVector.addElement(calibrationEvent);
				this.theLastEvent = calibrationEvent;
				break;
			}
		} // end switch(notificationvalue)

		return eventVector;
	} // end transitionFromNoCalibration(notificationValue)


	private Vector transitionFromInProgress(Integer notificationValue)
	{
		Vector eventVector = new Vector();

		// Values not listed, such as 2 or 8, keep the calibration in progress and return an empty
		// vector.
		switch(notificationValue.intValue())
		{
			case kTestPassed:
			{
				// generate a completion event if it was set using flag
				if(this.theSetResultFlag == true)
				{
					// set the last time calibration date register
					try
					{
						thePowerSource.set(kCalibrationDateOid, new java.util.Date());
					}catch(Exception e){}

					// set the last time calibration result regsiter
					try
					{
						thePowerSource.set(kCalibrationResultOid, new Integer(kCalibrationCompleted));
					}catch(Exception e){}

					// the test is completed
					this.undoLastEvent(eventVector, this.theLastEvent);
					Event calibrationEvent = this.makeEvent(kCalibrationCompletedEvent);
					eventVector.addElement(calibrationEvent);
					this.theLastEvent = calibrationEvent;
					this.theSetResultFlag = false;
				} // end if true
				// Cleared even without the flag, so an untracked calibration ends silently.
				this.theCachedValue = Boolean.FALSE;
				break;
			}
			// Any other test outcome, or a different test starting, means the calibration ended
			// without passing and is reported as cancelled.
			case kTestWarning:
			case kTestFailed:
			case kTestAborted:
			case kNoTestInitiated:
			case kSTInProgress:
			case kBatteryTestCommand:
			{
				// generate a cancellation event if it was set using flag
				if(this.theSetResultFlag == true)
				{
					// set the last time calibration date register
					try
					{
						thePowerSource.set(kCalibrationDateOid, new java.util.Date());
					}catch(Exception e){}

					// set the last time calibration result regsiter
					try
					{
						thePowerSource.set(kCalibrationResultOid, new Integer(kCalibrationCancelled));
					}catch(Exception e){}

					// the calibration was cancelled
					this.undoLastEvent(eventVector, this.theLastEvent);
					Event calibrationEvent = this.makeEvent(kCalibrationCancelledEvent);
					eventVector.addElement(calibrationEvent);
					this.theLastEvent = calibrationEvent;
					this.theSetResultFlag = false;
				}

				// the cached value should not be in calibration
				this.theCachedValue = Boolean.FALSE;

				break;
			}
		} // end switch(notificationValue)
		return eventVector;
	} // end transitionInProgres(notificationVector)
} // end CalibrationState

// End of CalibrationState
