/*
 * Handles a write to the sleep control id by putting the power source to sleep with three device
 * writes: the configured shutdown delay, the configured turn-on delay, and finally the sleep
 * command value itself. Both delays are read back from the power source as strings and parsed
 * before being written, so they must hold integer text. The whole sequence is attempted up to
 * three times. Only a full pass reports success and raises a verified-shutdown event.
 */
package com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.MicroLinkPowerSource.BaseDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.DataChange;
import com.meldevo.m11.components.MicroLinkPowerSource.IndependentPowerSource;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IWritableDataObject;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.events.internalEvents.shutdown.DeviceVerifiedShutdown;
import com.meldevo.m11.ds.powersource.control.Sleep;
import com.meldevo.m11.ds.services.picard.ShutdownNow;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The Class PutToSleep.
 */
public class PutToSleep extends BaseDataObject implements IWritableDataObject 
{
    
    /** The the logger. */
    private static final Logger theLogger = LogManager.getLogger(PutToSleep.class);
    
    /** The the device translator. */
    private IDeviceTranslator theDeviceTranslator;
    
    /** The the power source. */
    private IndependentPowerSource thePowerSource;
    
    /** The Constant kDataObjectName. */
    private static final String kDataObjectName = "PutToSleep";
    
    /** The Constant kObjectId. */
    private static final ObjectId kObjectId = Sleep.kOid;
    
    //-------------------------------------------------------------------------
    /** The Constant kShutdownDelay. */
    private static final ObjectId kShutdownDelay = com.meldevo.m11.ds.powersource.configuration.ShutdownDelay.kOid;
    
    /** The Constant kTurnOnDelay. */
    private static final ObjectId kTurnOnDelay = com.meldevo.m11.ds.powersource.configuration.TurnOnDelay.kOid;

    /**
     * Instantiates a new put to sleep.
     *
     * @param theDeviceTranslator the the device translator
     * @param powerSource the power source
     */
    public PutToSleep(IDeviceTranslator theDeviceTranslator, IndependentPowerSource powerSource)
    {
        // The translator performs the device writes; the power source supplies the delay settings
        // and receives the shutdown event.
        this.theDeviceTranslator = theDeviceTranslator;
        thePowerSource = powerSource;
        setDataObjectName(kDataObjectName);
        // Only the sleep control id is accepted, and the class implements just the writable
        // interface, so it has no value to read back.
        addSupportedOid(kObjectId);
        
    }

    /* (non-Javadoc)
     * @see com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IWritableDataObject#setData(com.meldevo.m11.arch.ObjectId, java.lang.Object, com.meldevo.m11.arch.datasource.SetResult)
     */
    @Override
   	public DataChange setData(ObjectId anObjectId, Object data,
            SetResult setResult) throws InvalidObjectIdException, CommunicationException, InvalidValueException
	{
		if (!supportsOid(anObjectId))
		{
            if (M11Debug.Development) M11Debug.log("PutToSleep invalid oid exception");
			throw new InvalidObjectIdException();
		}

        // A null result holder, or a value that is neither an Integer nor a ShutdownNow, is
        // refused with InvalidValueException before any device write.
        if ((null != setResult) && ((data instanceof Integer) || (data instanceof ShutdownNow)))
        {
            Integer shutdownDelay = null;
            Integer turnOnDelay = null;
            DataChange retVal = null;
            // Each attempt restarts from the shutdown delay, so a failure at any step repeats all
            // three writes; retryCounter runs from 0 to 2, giving at most three attempts.
            for (int retryCounter = 0; retryCounter < 3; retryCounter++)
            {
                try
                {
                    // First set Shutdown Delay
                    shutdownDelay = Integer.valueOf((String) thePowerSource.get(kShutdownDelay).getValue());
                    theLogger.warn("Sleep ups (1) " + shutdownDelay.toString());
                    theDeviceTranslator.writeToDevice(kShutdownDelay.toString(), shutdownDelay);

                    // Then set the turn on delay
                    turnOnDelay = Integer.valueOf((String) thePowerSource.get(kTurnOnDelay).getValue());
                    theLogger.warn("Sleep ups (2) " + turnOnDelay.toString());
                    theDeviceTranslator.writeToDevice(kTurnOnDelay.toString(), turnOnDelay);

                    // Then finally turn IPS off
                    theLogger.warn("Sleep ups (3) " + data.toString());
                    // The caller's value is passed through unchanged as the sleep command.
                    theDeviceTranslator.writeToDevice(kObjectId.toString(), data);
                    
                    // Success is marked and the event sent only after all three writes return
                    // without an exception; the break then ends the retries.
                    setResult.setSuccessful(true);
                    theLogger.warn("Sleep ups (4) OK");
                    Event event = new Event(DeviceVerifiedShutdown.kOid, true);
                    thePowerSource.sendEvent(event);
                    break;
                } catch (Exception ee)
                {
                    // Any exception counts as a failed attempt, including a parse error on a delay
                    // string or a delay value that is not a String; it is logged and followed by a
                    // 50 ms pause.
                    theLogger.error(ee);
                    try
                    {
                        Thread.sleep(50);
                    } catch (Exception e_)
                    {
                        //Do nothing
                    }
                    // After the third failure the loop simply ends with the result marked
                    // unsuccessful, and no exception reaches the caller.
                    if (retryCounter == 2)
                    {
                        theLogger.warn("Failed to set PutToSleep. retry over.");
                    }
                    // Marked false after every failed attempt, so a later success overwrites it
                    // and a final failure leaves it false.
                    setResult.setSuccessful(false);
                }
            }
        } else
        {
            throw new InvalidValueException();
        }
            
        // Always returns null, so a sleep write never reports a data change.
        return null;
    }
    
}
