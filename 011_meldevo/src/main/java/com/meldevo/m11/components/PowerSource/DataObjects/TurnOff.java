/*
 * Sends an immediate turn-off command to the UPS when its single control object id is set, and
 * reports success only if the device answers with the expected reply. setData locks the device
 * translator, writes the command, waits about 1.5 seconds, then queries with the same command and
 * cleans the reply. The finally block unlocks the device, validates the reply, records the outcome
 * in the SetResult and, on success, raises a verified-shutdown event through the state monitor.
 * Errors during the exchange are caught and logged rather than thrown, and the supplied new value
 * is not used.
 */
package com.meldevo.m11.components.PowerSource.DataObjects;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.PowerSource.BaseDataObject;
import com.meldevo.m11.components.PowerSource.DeviceClosedException;
import com.meldevo.m11.components.PowerSource.DeviceLockException;
import com.meldevo.m11.components.PowerSource.Interfaces.IDataObject;
import com.meldevo.m11.components.PowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.PowerSource.Interfaces.IStateMonitor;
import com.meldevo.m11.components.PowerSource.InterruptException;
import com.meldevo.m11.components.PowerSource.TimeoutException;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.ds.events.internalEvents.shutdown.DeviceVerifiedShutdown;
import com.meldevo.util.OEMDebug.OEMDebug;

/**
 * Serves as an immediate shutdown of the UPS... 
 */
public class TurnOff 
		extends BaseDataObject 
		implements IDataObject
{
	//foreign interface
	private IDeviceTranslator theDeviceTranslator = null;
	private IStateMonitor theStateMonitor;

	//static instance data
	private static final ObjectId kObjectId =
		com.meldevo.m11.ds.powersource.control.TurnOff.kOid;
	private static final String kUPSLinkCommand = "K";
	private static final String kDataObjectName = "TurnOff";
	private static final String kExpectedResponse = "OK";

	public TurnOff(IStateMonitor theStateMonitor, IDeviceTranslator theDeviceTranslator)
	{
		super();

		this.theDeviceTranslator = theDeviceTranslator;
		this.theStateMonitor = theStateMonitor;

		setDataObjectName(kDataObjectName);

		addSupportedOid(kObjectId);
	}

	public void setData(ObjectId anOid, Object aNewValue, SetResult aSetResult)
		throws InvalidObjectIdException, CommunicationException, InvalidValueException
	{
		if (anOid != null && anOid.equals(kObjectId))
		{
			// Starts as null so any exception before the query leaves it null, which validation
			// treats as a failed turn-off.
			String returnedString = null;

			if(OEMDebug.OEM)
			     OEMDebug.log("Turning UPS off. (TurnOff)");

			try
			{
				theDeviceTranslator.lockDevice();
				
				theDeviceTranslator.writeToDevice(kUPSLinkCommand);

				//wait briefly before reading the response
				try
				{
					// wait() must hold this object's monitor or it throws
					// IllegalMonitorStateException; an interruption is swallowed so the query
					// still runs.
					synchronized(this)
					{
						wait(1500);
					}
				}
				catch(InterruptedException innerE)
				{
				}

				returnedString = theDeviceTranslator.queryDevice(kUPSLinkCommand);

				returnedString = cleanResponse(returnedString);
			}
			catch (DeviceClosedException e)
			{
                                DEBUG.Trace("TurnOff dev closed");
			}
 			catch (DeviceLockException e) 
 			{
                                DEBUG.Trace("TurnOff dev lock");
 			}
			catch (InterruptException e)
			{
                                DEBUG.Trace("TurnOff Interrupted");
			}
			catch (TimeoutException e)
			{
                                DEBUG.Trace("TurnOff timeout");
			}
			catch (Exception e) 
			{
				if (OEMDebug.OEM){OEMDebug.log(e);}
			}
			finally
			{
				// Runs even when lockDevice itself threw.
				theDeviceTranslator.unlockDevice();

				// Validating inside finally means every path, including caught exceptions, sets
				// the SetResult.
				boolean _result = validateResponse(returnedString);

				aSetResult.setSuccessful(_result);

				if (_result)
				{
					Event data_event = new Event(DeviceVerifiedShutdown.kOid, true);
					theStateMonitor.throwEvent(data_event);

					if(OEMDebug.OEM)
					    OEMDebug.log("UPS turned off successfully. (TurnOff)");
				}
				else if(OEMDebug.OEM)
				     OEMDebug.log("Failed to turn off the UPS. (TurnOff) " + returnedString);
			}
		}
		else
		{
			// Reached for a null id or any id other than the one supported.
			throw new InvalidObjectIdException();
		}
	}

	private boolean validateResponse(String aResponse)
	{
		// Requires an exact, case-sensitive match after cleanResponse.
		return (aResponse != null && aResponse.equals(kExpectedResponse));
	}
}
