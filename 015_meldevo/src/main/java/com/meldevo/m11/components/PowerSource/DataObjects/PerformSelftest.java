/*
 * Starts a device self-test on request, but only when the live status register shows the unit is
 * not on battery. setData locks the device, reads the register uncached through the data source,
 * tests the on-battery bit, and only then sends the command and checks the reply. An accepted
 * reply also stores the current time under the last-self-test-date oid. Once the lock is taken, a
 * finally block releases it and sets the result's success flag, even when a later step throws.
 */
package com.meldevo.m11.components.PowerSource.DataObjects;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.PowerSource.BaseDataObject;
import com.meldevo.m11.components.PowerSource.Interfaces.IDataObject;
import com.meldevo.m11.components.PowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.PowerSource.Interfaces.IPowerSourceDataSource;
import com.meldevo.m11.components.PowerSource.Interfaces.IStateMonitor;
import com.meldevo.m11.ds.powersource.diagnostics.selfTest.LastSelfTestDate;
import com.meldevo.m11.ds.powersource.diagnostics.selfTest.PerformSelfTest;
import com.meldevo.util.OEMDebug.OEMDebug;

import java.util.Date;

//Starts a UPS selftest unless the UPS is running on battery.
public class PerformSelftest extends BaseDataObject implements IDataObject
{
    private IDeviceTranslator theDeviceTranslator = null;
    private IStateMonitor theStateMonitor = null;
	/**
	 * Used both to read the status register uncached and to store the date of the last self-test.
	 */
	private IPowerSourceDataSource theDataSource = null;
    
    private static final ObjectId kObjectId = PerformSelfTest.kOid;
    /**
     * Written with the current Date only after the device acknowledges the self-test command.
     */
    private static final ObjectId kLastTestDateId = LastSelfTestDate.kOid;
	/**
	 * The command sent to the device, and the reply that, after cleanResponse, counts as
	 * acceptance.
	 */
	private static final String   kUPSLinkCommand = "W";
	private static final String   kExpectedResponse = "OK";
    private static final String kDataObjectName = "PerformSelftest";
	
	private static final ObjectId kStatusRegisterId = com.meldevo.m11.ds.powersource.state.StatusRegister.kOid;
    //masks for On Battery bit set in response to Status Register read
	private static final int kOnBatteryMask = 0x0010;
    
	public PerformSelftest(IStateMonitor stateMonitor, IDeviceTranslator deviceTranslator, 
		                   IPowerSourceDataSource theDataSource)
	{
		theDeviceTranslator = deviceTranslator;
		theStateMonitor = stateMonitor;
		this.theDataSource = theDataSource;
        setDataObjectName(this.kDataObjectName);
		addSupportedOid(kObjectId);
	}
	public void setData(ObjectId oid, Object data, SetResult result) throws InvalidObjectIdException, CommunicationException, InvalidValueException
	{
		String response = null;

		// A null or foreign oid raises InvalidObjectIdException before any device access.
		if ((oid != null) && oid.equals(kObjectId))
		{
			try
			{
				// A lock failure is thrown before the try block, so no unlock is attempted and the
				// result is left untouched.
				theDeviceTranslator.lockDevice();
			}
			catch (Exception exception)
			{
				throw new CommunicationException(exception);
			}

			// Stays false if the status read returns null or an error, so the result then reports
			// failure without sending anything.
			Boolean started = new Boolean(false);
			try
			{
				GetResult statusData = null;
				// Reads the device directly instead of a cached value, so the battery decision
				// reflects the state at this moment.
				statusData = theDataSource.getNonCached(kStatusRegisterId);
				if ((statusData != null) && !statusData.hasError())
				{
					Integer temp = (Integer)statusData.getValue();
					// A null register value is treated the same as on-battery, so no test runs.
					if ((temp != null) && ((temp.intValue() & kOnBatteryMask) == 0))
					{
						if (OEMDebug.OEM)
						{
							OEMDebug.log("request selftest");
						}
						response = ControlDataObject.controlObjectSet(theDeviceTranslator, kUPSLinkCommand);
						response = cleanResponse(response);
						if (validateResponse(response))
						{
							// Only an acknowledged request updates the last-test date; a rejected
							// or failed one leaves the previous date in place.
							this.theDataSource.set(this.kLastTestDateId, new java.util.Date());
							started = new Boolean(true);
						}
						else
						{
							started = new Boolean(false);
						}
					}
					else
					{
						if (OEMDebug.OEM)
						{
							OEMDebug.log("on battery, do not run selftest");
						}
						started = new Boolean(false);
					}
				}
			}
			finally
			{
				// Unlocking here keeps the device lock from leaking when the command or the date
				// write throws. The exception still propagates, with the result marked
				// unsuccessful.
				theDeviceTranslator.unlockDevice();
				result.setSuccessful(started.booleanValue());
			}
		}
	    else
	    {
	    	throw new InvalidObjectIdException();
	    }
	}

	/**
	 * Accepts only an exact, case-sensitive match with the expected reply. A null reply returns
	 * false without logging; any other reply is logged when OEM debugging is on.
	 */
	private boolean validateResponse(String response)
	{
        boolean isValid = false;
		if (response != null)  
        {
            if (response.equals(kExpectedResponse))
            {
                isValid = true;
            }
            else
            {
                if (OEMDebug.OEM)
                {
                    OEMDebug.log("PerformSelftest unknown response "+response);
                }
            }
        }
		return isValid;
	}		
}
