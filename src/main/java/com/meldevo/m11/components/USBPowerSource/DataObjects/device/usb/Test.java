package com.meldevo.m11.components.USBPowerSource.DataObjects.device.usb;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.USBPowerSource.BaseDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.DataChange;
import com.meldevo.m11.components.USBPowerSource.Formatters.TranslatingFormatter;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IPowerSourceDataSource;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IUpdatableDataObject;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IWritableDataObject;
import com.meldevo.m11.components.USBPowerSource.NotInitializedException;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.ds.powersource.diagnostics.TestState;
import com.meldevo.m11.ds.powersource.input.InputLineFailCause;
import com.meldevo.m11.ds.powersource.state.StatusRegisterData;

import java.util.Date;
import java.util.Vector;

/**
 * <P>
 * Title: M11 Support<BR>
 * Description: Test<BR>
 */

public class Test
	extends BaseDataObject
    implements IReadableDataObject, IUpdatableDataObject, IWritableDataObject 
{

// Private Data
	private IDeviceTranslator theDeviceTranslator;
	private IPowerSourceDataSource thePowerSourceDataSource;
	/**
	 * Null until the first successful setData or updateData; getData modifier 0 throws
	 * NotInitializedException while it is null.
	 */
	private Integer theCachedValue;
	/**
	 * Absolute wall-clock deadline in milliseconds; it only matters while theCachedValue holds
	 * kPendingSelfTest.
	 */
	private long theSelfTestTimeout;
	/**
	 * Counts consecutive polls that look like a running self test; isTesting reports true only
	 * when it reaches 2, then resets it.
	 */
	private int theSelfTestPollCnt = 0;

	private static final String kDataObjectName = "Test";
	private static final ObjectId kObjectId = TestState.kOid;
	private static final ObjectId kStatusRegisterId = com.meldevo.m11.ds.powersource.state.StatusRegister.kOid;
	private static final ObjectId kTransferCauseId = InputLineFailCause.kOid;


	private static final Integer kClearResultCommand    = new Integer(0);
	private static final Integer kAbortTestCommand 		= new Integer(3);
	private static final Integer kBatteryTestCommand 	= new Integer(1);
	private static final Integer kCalibrationTestCommand = new Integer(2);

	/**
	 * Stands in for kBatteryTestCommand in the cache so the pending state can be told apart from a
	 * value the device reported.
	 */
	private static final Integer kPendingSelfTest = new Integer(10);    // Used for LED Color
	private static final Integer kNoActiveTest = new Integer(9);        // Self Test Not In Progress
	/**
	 * 5 * 6000 is 30000 ms, so the 30 second figure holds.
	 */
	private static final long kSelfTestWaitTime = (5 * 6000);           // 30 seconds
	private static final String kTransferCauseST = "S";                 // Self Test



/**
 * Constructor
 * @param aDeviceTranslator IDeviceTranslator
 * @param aDataSource IPowerSourceDataSource
 */
public Test(IDeviceTranslator aDeviceTranslator, IPowerSourceDataSource aDataSource)
{
	theDeviceTranslator = aDeviceTranslator;
    thePowerSourceDataSource = aDataSource;
	setDataObjectName(kDataObjectName);
	setDynamic(true);
	addSupportedOid(kObjectId);        
}   

/**
 * getData
 * @param aId ObjectId
 * @param aModifier int
 * @throws InvalidObjectIdException
 * @throws NotInitializedException
 * @return GetResult
 */
public GetResult getData(ObjectId aId, int aModifier)
	throws InvalidObjectIdException, NotInitializedException {

	if (!supportsOid(aId)) {
		DEBUG.Trace("Test invalid oid exception");
		throw new InvalidObjectIdException();
	}

	GetResult aResult = new GetResult();

	switch (aModifier) {
	// The value can only be read after a poll or write has filled the cache.
	case 0: // value
		if (theCachedValue == null)
			throw new NotInitializedException();
		aResult.setValue(theCachedValue);
		break;
	case 1: // status
		// Status answers even before initialization, unlike modifier 0.
		aResult.setValue(theCachedValue == null ? kNotAvailable : kAvailable);
		break;
	case 3: // text
		aResult.setValue(new TranslatingFormatter(this));
		break;
	default:
		aResult.setError();
	}
	return aResult;
}

/**
 * getNonCachedData
 * @param aId ObjectId
 * @throws InvalidObjectIdException
 * @throws CommunicationException
 * @throws InvalidValueException
 * @return GetResult
 */
public synchronized GetResult getNonCachedData(ObjectId aId)
	throws InvalidObjectIdException, CommunicationException, InvalidValueException
{

	// If invalid ObjectId throw an InvalidObjectIdException
	if (!supportsOid(aId)) {
		DEBUG.Trace("Test invalid oid exception");
		throw new InvalidObjectIdException();
	}

	GetResult aResult = new GetResult();
	Object aValue = null;

	// If comm fails throw CommunicationException
	try {
		aValue = theDeviceTranslator.queryDevice(kObjectId.toString());
	} catch (Exception ex) {
		// Value and oid errors from the translator pass through as they are; every other failure
		// becomes a CommunicationException.
		if (ex instanceof InvalidValueException)
			throw (InvalidValueException) ex;
		if (ex instanceof InvalidObjectIdException)
			throw (InvalidObjectIdException) ex;
		throw (new CommunicationException()); // throw generic exception
	}

	// Is Value Integer
	if (aValue instanceof Integer) {

        // Check for Self Test Failsafe Timeout
        if (theCachedValue != null && theCachedValue.equals(kPendingSelfTest)
            && aValue.equals(kNoActiveTest))
        {
            // If Self Test Waiting Period Has Not Expired Return Cached Value            
            if (new Date().getTime() < theSelfTestTimeout) {
               // The reported "no active test" is masked until the deadline, so the pending state
               // is not dropped before the device catches up.
               aValue = theCachedValue;
            } else {               
                // After the deadline the device value is passed on and the pending state is left
                // to clear.
                DEBUG.Trace("Test Waiting Period Expired - No Self Test Result");
            }            
        }
		aResult.setValue(aValue);
	} else {
		// If invalid value reply with InvalidValueException
		throw new InvalidValueException();
	}
	return aResult;
}

/**
 * setData
 * @param aId ObjectId
 * @param aValue Object
 * @param aResult SetResult
 * @throws InvalidObjectIdException
 * @throws CommunicationException
 * @throws InvalidValueException
 * @return DataChange
 */
public synchronized DataChange setData(ObjectId aId, Object aValue, SetResult aResult)
	throws InvalidObjectIdException, CommunicationException, InvalidValueException {

	// If invalid ObjectId throw an InvalidObjectIdException
	if (!supportsOid(aId)) {
		DEBUG.Trace("Test invalid oid exception");
		throw new InvalidObjectIdException();
	}

	// Value set must be of type integer
	if ((aResult == null) || !(aValue instanceof Integer))
		throw new InvalidValueException();

	DataChange aChange = null;

	try {
		// The clear command always goes out before the requested command, so a stale result is
		// reset first.
		theDeviceTranslator.writeToDevice(kObjectId.toString(), kClearResultCommand);
		theDeviceTranslator.writeToDevice(kObjectId.toString(), aValue);
		aChange = new DataChange(kObjectId, aValue);
		// Update Cache
		if (aValue.equals(kBatteryTestCommand)){
            // A battery test is cached as pending and given a 30 second window, for example now +
            // 30000 ms.
            theCachedValue = kPendingSelfTest;                       
            theSelfTestTimeout = new Date().getTime() + kSelfTestWaitTime;
        } else {
            theCachedValue = (Integer) aValue;
        }     
		aResult.setSuccessful(true);

	} catch (Exception ex) {
		// Any write failure is reported through aResult only; the cache is left unchanged and null
		// is returned.
		aResult.setSuccessful(false);
	}
	return aChange;
}

/**
 * updateData
 * @throws InvalidValueException
 * @throws CommunicationException
 * @return Vector
 */
public synchronized Vector updateData()
	throws InvalidValueException, CommunicationException
{

	Integer aValue = null;
	Vector	aUpdateVector = null;
	GetResult aResult = null;

	try {
		aResult = getNonCachedData(kObjectId);
		if (aResult.hasError())
			throw new InvalidValueException();

		aValue = (Integer) aResult.getValue();

		// A device report of no active test may still hide a self test that shows in the status
		// register, so that is checked next.
		if (aValue.equals(kNoActiveTest)) {
			// No active test reported; check the status register for a running self test
			if (isTesting()) {
				// A self test seen in the status register is treated as a battery test, which then
				// caches kPendingSelfTest below.
				aValue = kBatteryTestCommand;
			}
		} else {
			// Any other device value breaks the run of self-test polls.
			theSelfTestPollCnt = 0;
		}
	}
	catch (InvalidObjectIdException ex) {
		// An oid error on our own oid is reported to callers as a communication failure.
		throw new CommunicationException(ex.getMessage());
	} catch (ClassCastException e) {
		throw new InvalidValueException(e.getMessage());
	}
	
	// A change is reported only when the value differs from the cache; an unchanged value returns
	// null, not an empty vector.
	if (theCachedValue == null || !theCachedValue.equals(aValue)) {
        if (aValue.equals(kBatteryTestCommand)){
            theCachedValue = kPendingSelfTest;                       
            theSelfTestTimeout = new Date().getTime() + kSelfTestWaitTime;
        } else {
            theCachedValue = aValue;
        }        
        aUpdateVector = new Vector();
		// The change carries the reported value, which may differ from the cached
		// kPendingSelfTest.
		aUpdateVector.addElement(new DataChange(kObjectId, aValue));
	}
    
	return aUpdateVector;
}


	// True once bits 16 and 8 are set and the transfer cause is a self test on two consecutive polls
	private boolean isTesting() {

		StatusRegisterData aRegister;
		String aCause = null;
		boolean aResult = false;
		GetResult aStatusResult = null;

		try {
			aStatusResult = thePowerSourceDataSource.get(kStatusRegisterId);
			aRegister = new StatusRegisterData((Integer) aStatusResult.getValue());
			aCause = (String) thePowerSourceDataSource.get(kTransferCauseId).getValue();

			// Both status bits and a self-test transfer cause must hold on the same poll; a miss
			// resets the count.
			if (aRegister.isBitSet(16)
				&& aRegister.isBitSet(8) && aCause.equals(kTransferCauseST)) {
				if (++theSelfTestPollCnt == 2) {
					theSelfTestPollCnt = 0;
					aResult = true;
				}
			} else {
				theSelfTestPollCnt = 0;
			}
		} catch (Exception e) {
			// Any read or cast failure counts as not testing but leaves the poll count as it was.
			aResult = false;
		}

		return aResult;
	}
}
