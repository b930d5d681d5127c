/*
 * Handles a write to the shutdown-on-battery control by reading the configured shutdown delay and
 * writing it back as the delay-before-shutdown. It also writes a delay-before-startup that is 4
 * larger. Up to three attempts are made, 50 ms apart, and the outcome is reported through the
 * caller's SetResult; setData returns null.
 */
package com.meldevo.m11.components.USBPowerSource.DataObjects.device.usb;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.USBPowerSource.BaseDataObject;
import com.meldevo.m11.components.USBPowerSource.DataChange;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IPowerSourceDataSource;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IWritableDataObject;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.powersource.configuration.ShutdownDelay;
import com.meldevo.util.OEMDebug.OEMDebug;

public class ShutdownUPSOnBattery extends BaseDataObject implements IWritableDataObject
{
	private IPowerSourceDataSource thePowerSource;

	private final static String kDataObjectName = "ShutdownUPSOnBattery";
	private final static ObjectId kObjectId = com.meldevo.m11.ds.powersource.control.ShutdownUPSOnBattery.kOid;
	private final static ObjectId kShutdownDelay = ShutdownDelay.kOid;
	private final static ObjectId kDelayB4Startup = com.meldevo.m11.ds.powersource.configuration.DelayBeforeStartup.kOid;
	private final static ObjectId kDelayB4Shutdown = com.meldevo.m11.ds.powersource.configuration.DelayBeforeShutdown.kOid;
    /**
     * Added to the shutdown delay to derive the startup delay, so the startup delay is written 4
     * units above the shutdown delay.
     */
    private static final int kWaitForPowerIncrement = 4;


	public ShutdownUPSOnBattery(IPowerSourceDataSource theSource)
	{
		thePowerSource = theSource;
		setDataObjectName(kDataObjectName);
		addSupportedOid(kObjectId);
	} // ShutdownUPSOnBattery()


	public DataChange setData(ObjectId theOid, Object theData, SetResult theResult) throws InvalidObjectIdException, CommunicationException, InvalidValueException
	{
		DataChange theDataChange = null;

        if (supportsOid(theOid) == false)
        {
	        DEBUG.Trace("ShutdownUPSOnBattery invalid oid exception");
            throw new InvalidObjectIdException();
        }

        // Only a null SetResult is rejected here; the settings written come from the device's
        // shutdown delay, not from theData.
        if (null == theResult)
        {
            throw new InvalidValueException();
        }

		String 	   theDelayValue = null;
		GetResult  theShutdownDelay = null;
		Integer    theDelay = null;
		Integer    theStartupDelay = null;


		for (int i = 0; i < 3; i++) {
			try
			{
				theShutdownDelay = thePowerSource.get(kShutdownDelay);

		        // The delay must be a numeric String: another type fails the cast and non-digits
		        // fail parsing, both caught below as a failed attempt. For example "20" gives a
		        // shutdown delay of 20 and a startup delay of 24.
		        theDelay = new Integer((String)theShutdownDelay.getValue());

				theDelayValue = (String)theShutdownDelay.getValue();
				int delayAsInt = Integer.parseInt(theDelayValue);
				delayAsInt += kWaitForPowerIncrement;
			    theStartupDelay = new Integer(delayAsInt);

				// the shutdown delay is only written once the startup delay was accepted
				if (thePowerSource.set(kDelayB4Startup, theStartupDelay).wasSuccessful()
						&& thePowerSource.set(kDelayB4Shutdown, theDelay).wasSuccessful()) {
					theResult.setSuccessful(true);
					break;
				}
			} catch (Exception e) 
			{
				if (M11Debug.Critical) M11Debug.log(e);
				if (OEMDebug.OEM) OEMDebug.log(e);					
			}
			// Each failed attempt pauses 50 ms and marks the result unsuccessful, so after three
			// failures the result stays false.
			try {Thread.sleep(50);} catch (Exception e) {}
			if (i==2 && OEMDebug.OEM) { OEMDebug.log("Failed to set ShutdownUPSOnBattery. retry over."); }
			theResult.setSuccessful(false);
		}

		return theDataChange;
	} // setData()

} // class ShutdownUPSOnBattery
