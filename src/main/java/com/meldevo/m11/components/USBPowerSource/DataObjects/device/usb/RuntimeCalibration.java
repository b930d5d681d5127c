/*
 * Starts or cancels a runtime calibration: a write to the perform oid sends command 2, and a write
 * to the cancel oid sends command 3, to the power source's test-state object. okToExecute first
 * checks the current AC, calibration and self-test states, and the command is written only if they
 * allow it. Apart from an unsupported oid or a null SetResult, every failure, refusals included,
 * ends as an unsuccessful result rather than an exception; setData returns null.
 */
package com.meldevo.m11.components.USBPowerSource.DataObjects.device.usb;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.USBPowerSource.BaseDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.DataChange;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IPowerSourceDataSource;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IWritableDataObject;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.ds.powersource.diagnostics.TestState;
import com.meldevo.m11.ds.powersource.diagnostics.runtimeCalibration.CalibrationStatus;
import com.meldevo.m11.ds.powersource.diagnostics.runtimeCalibration.CancelCalibration;
import com.meldevo.m11.ds.powersource.diagnostics.runtimeCalibration.PerformCalibration;
import com.meldevo.m11.ds.powersource.diagnostics.selfTest.SelfTestStatus;

public class RuntimeCalibration extends BaseDataObject implements IWritableDataObject
{
	private IPowerSourceDataSource thePowerSource;

	private final static String kDataObjectName = "RuntimeCalibration";
	private final static ObjectId  kPerformTestOid = PerformCalibration.kOid;
	private final static ObjectId  kAbortTestOid = CancelCalibration.kOid;
	private final static ObjectId  kACPresentId = com.meldevo.m11.ds.powersource.state.ACPresent.kOid;
	private final static ObjectId  kBCStatusId = CalibrationStatus.kOid;
	private final static ObjectId  kSTStatusId = SelfTestStatus.kOid;
	private final static ObjectId  kTestStatusId = TestState.kOid;

	private final static Integer  kTestCommand = new Integer(2);
	private final static Integer  kAbortCommand = new Integer(3);


	public RuntimeCalibration(IPowerSourceDataSource theSource)
	{
		thePowerSource = theSource;
		setDataObjectName(kDataObjectName);
		addSupportedOid(kPerformTestOid);
		addSupportedOid(kAbortTestOid);
	}	// RuntimeCalibration()


	public DataChange setData(ObjectId theOid, Object theData, SetResult theResult) throws InvalidObjectIdException, CommunicationException, InvalidValueException
	{
		DataChange theDataChange = null;

        if (supportsOid(theOid) == false)
        {
	        DEBUG.Trace("RuntimeCalibration invalid oid exception");
            throw new InvalidObjectIdException();
        }
        if (theResult == null)
        {
        	throw new InvalidValueException();
        }

		try
		{
			Integer theStatusValue = null;
			// Only two oids are registered, so any supported oid other than perform is the cancel
			// oid and maps to the abort command.
			if (kPerformTestOid.equals(theOid))
			{
				theStatusValue = kTestCommand;
			}
			else
			{
				theStatusValue = kAbortCommand;
			}

			if (okToExecute(theStatusValue))
			{
				theResult.setSuccessful(thePowerSource.set(kTestStatusId, theStatusValue).wasSuccessful());
			}
			else
			{
                // This refusal is caught just below, so the caller sees an unsuccessful result
                // rather than an InvalidValueException.
                throw new InvalidValueException();
			}
		}
		catch (Exception e)
		{
			theResult.setSuccessful(false);
		}

		return theDataChange;
	}	// setData()


	private boolean okToExecute(Integer theAction)
	{
		boolean okToExecute = true;

		try
		{
			// AC presence is read uncached so the decision uses the live state; without AC neither
			// command is allowed.
			if (((Boolean)thePowerSource.getNonCached(kACPresentId).getValue()).booleanValue())
			{
				Boolean theBCStatusValue = (Boolean)thePowerSource.get(kBCStatusId).getValue();

				// A start is refused while either calibration or self-test status is true, and a
				// cancel is refused unless calibration status is true. For example, AC present,
				// calibration false and self-test true refuses both a start and a cancel.
				if (kTestCommand.equals(theAction))
				{
					if (theBCStatusValue.booleanValue())
					{
						okToExecute = false;
					}
					else
					{
						Boolean theSTStatusValue = (Boolean)thePowerSource.get(kSTStatusId).getValue();
						if (theSTStatusValue.booleanValue())
						{
							okToExecute = false;
						}
					}
				}
				else
				{
					if (!theBCStatusValue.booleanValue())
					{
						okToExecute = false;
					}
				}
			}
			else
			{
				okToExecute = false;
			}
		}
        catch (Exception e)
        {
        	// A failed read, a non-Boolean value or a null value all count as not allowed.
        	okToExecute = false;
        }

		return okToExecute;
	}	// okToExecute()

}	// class RuntimeCalibration
