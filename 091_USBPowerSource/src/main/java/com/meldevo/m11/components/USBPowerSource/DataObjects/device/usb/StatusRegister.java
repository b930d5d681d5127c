/*
 * Builds one integer status register for the power source out of ten Boolean state objects. Each
 * state is read through the power source and mapped to its own power-of-two mask. updateData
 * drives the read through getNonCachedData and getStatusData, caches the resulting Integer and
 * returns a DataChange only when the value differs, while getData answers from that cache alone.
 * When the built register reports a UPS mode of 0, the last cached register is reused, or a
 * CommunicationException is thrown if there is none yet.
 */
package com.meldevo.m11.components.USBPowerSource.DataObjects.device.usb;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.components.USBPowerSource.BaseDataObject;
import com.meldevo.m11.components.USBPowerSource.DataChange;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IPowerSourceDataSource;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IUpdatableDataObject;
import com.meldevo.m11.components.USBPowerSource.NotInitializedException;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.ds.powersource.device.SmartBoostStatus;
import com.meldevo.m11.ds.powersource.device.SmartTrimStatus;
import com.meldevo.m11.ds.powersource.diagnostics.runtimeCalibration.CalibrationStatus;
import com.meldevo.m11.ds.powersource.diagnostics.selfTest.SelfTestStatus;
import com.meldevo.m11.ds.powersource.state.LowRuntime;
import com.meldevo.m11.ds.powersource.state.StatusRegisterData;

import java.util.Vector;

public class StatusRegister extends BaseDataObject implements IReadableDataObject, IUpdatableDataObject
{
	private IPowerSourceDataSource thePowerSource;
	/**
	 * Null until the first successful updateData, so until then the value attribute throws
	 * NotInitializedException and availability reports not available.
	 */
	private Integer theCachedValue;

	private final static String kDataObjectName = "StatusRegister";
	private final static ObjectId kObjectId = com.meldevo.m11.ds.powersource.state.StatusRegister.kOid;

	// fields we need to read in order to compile the value
	private final static ObjectId kCalibrationId = CalibrationStatus.kOid;
	private final static ObjectId kSmartTrimId = SmartTrimStatus.kOid;
	private final static ObjectId kSmartBoostId = SmartBoostStatus.kOid;
	private final static ObjectId kOnBatteryId = com.meldevo.m11.ds.powersource.state.Discharging.kOid;
	private final static ObjectId kOnLineId = com.meldevo.m11.ds.powersource.state.ACPresent.kOid;
	private final static ObjectId kOverloadId = com.meldevo.m11.ds.powersource.state.usb.Overload.kOid;
	private final static ObjectId kLowBatteryId = LowRuntime.kOid;
	private final static ObjectId kBadBatteryId = com.meldevo.m11.ds.powersource.state.BatteryNeedsReplacing.kOid;
	private final static ObjectId kSelfTestId = SelfTestStatus.kOid;
	private final static ObjectId kChargingId = com.meldevo.m11.ds.powersource.state.Charging.kOid;


	public StatusRegister(IPowerSourceDataSource theSource)
	{
		theCachedValue = null;
		thePowerSource = theSource;
		setDataObjectName(kDataObjectName);
		setDynamic(true);
		addSupportedOid(kObjectId);
	}	// StatusRegister()


	public GetResult getData(ObjectId theOid, int theAttribute) throws InvalidObjectIdException, NotInitializedException
	{
		GetResult theResult;


		if (supportsOid(theOid) == false) {
			DEBUG.Trace("StatusRegister invalid oid exception");
			throw new InvalidObjectIdException();
		}

		theResult = new GetResult();

		// Only attributes 0 and 1 are served; any other number just flags an error on the result.
		switch (theAttribute)
		{
			case 0:		// value
			{
				if (theCachedValue == null)
				{
					throw new NotInitializedException();
				}
				else
				{
					theResult.setValue(theCachedValue);
				}
			}							// case

			break;

			case 1:		// availability
			{
				theResult.setValue((theCachedValue == null) ? kNotAvailable : kAvailable);
			}							// case

			break;

			default:
			{
				theResult.setError();
			}
		}								// switch

		return theResult;
	}									// getData()


	public GetResult getNonCachedData(ObjectId theOid) throws InvalidObjectIdException, CommunicationException, InvalidValueException
	{
		GetResult theResult;

		if (supportsOid(theOid) == false) {
			DEBUG.Trace("StatusRegister invalid oid exception");
			throw new InvalidObjectIdException();
		}

		theResult = new GetResult();
		theResult.setValue(getStatusData());

		return theResult;
	}									// getNonCachedData()


	public Vector updateData() throws InvalidValueException, CommunicationException
	{
		Integer theNewValue = null;
		Vector theDataChanges = null;

		try
		{
			// Oid errors become a CommunicationException and a failed cast an
			// InvalidValueException, the only exceptions updateData declares.
			theNewValue = (Integer)getNonCachedData(kObjectId).getValue();
		}
		catch (InvalidObjectIdException e)
		{
			throw new CommunicationException(e.getMessage());
		}
		catch (ClassCastException e)
		{
			throw new InvalidValueException(e.getMessage());
		}

		// The first successful call always reports a change because the cache starts null; later
		// calls report one only when the register value moves, and otherwise return null.
		if ((theCachedValue == null) || (!theNewValue.equals(theCachedValue)))
		{
			theCachedValue = theNewValue;
			theDataChanges = new Vector();
			theDataChanges.addElement(new DataChange(kObjectId, theCachedValue));
		}

		return theDataChanges;
	}	// updateData()


	private Integer getStatusData() throws InvalidObjectIdException, CommunicationException, InvalidValueException
	{
		Integer theData = null;
		// Created from 0 on every call, so bits from an earlier read do not carry over into this
		// one.
		StatusRegisterData theStatusData = new StatusRegisterData(0);


		// Each state must read as a Boolean, or isStateSet throws InvalidValueException and the
		// whole build fails. Masks 1 to 512 each belong to one state; for example, on-line and
		// charging true with the rest false passes only masks 16 and 512 as set.
		theStatusData.updateBitValue(1, isStateSet(kCalibrationId));
		theStatusData.updateBitValue(8, isStateSet(kOnBatteryId));
		theStatusData.updateBitValue(16, isStateSet(kOnLineId));
		theStatusData.updateBitValue(32, isStateSet(kOverloadId));
		theStatusData.updateBitValue(64, isStateSet(kLowBatteryId));
		theStatusData.updateBitValue(128, isStateSet(kBadBatteryId));
		theStatusData.updateBitValue(256, isStateSet(kSelfTestId));
		theStatusData.updateBitValue(512, isStateSet(kChargingId));


		// deal with trim and boost only if we're on-line
		if (theStatusData.isBitSet(16))
		{
			// Off-line, the trim and boost states are not read at all, so a failure reading them
			// cannot break the build in that case.
			theStatusData.updateBitValue(2, isStateSet(kSmartTrimId));
			theStatusData.updateBitValue(4, isStateSet(kSmartBoostId));
		}

		// Because the fallback returns the cached value, updateData sees no change and reports
		// nothing for such a read.
		if (theStatusData.getUpsMode() == 0)
		{
			// no usable mode: report the last cached value instead
			if (theCachedValue == null)
				throw new CommunicationException();
			else
			 	theData = theCachedValue;
		}
		else
		{
			theData = theStatusData.getRegisterData();
		}

		return theData;
	}		// getStatusData()


	private boolean isStateSet(ObjectId theOid) throws InvalidObjectIdException, CommunicationException, InvalidValueException
	{
		boolean theValue = false;
		Object theData = thePowerSource.get(theOid).getValue();

		// A null or non-Boolean value is rejected with InvalidValueException rather than treated
		// as false.
		if (theData instanceof Boolean)
		{
			theValue = ((Boolean)theData).booleanValue();
		}
		else
		{
			throw new InvalidValueException();
		}

		return theValue;
	}	// isStateSet()
}	// class StatusRegister
