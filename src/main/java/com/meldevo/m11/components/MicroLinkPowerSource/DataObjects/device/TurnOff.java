/*
 * Handles a write to the turn-off control object by reading the configured shutdown delay from the
 * power source and writing that delay to the device through the translator. The value passed to
 * setData plays no part. After a write that returns normally, it marks the SetResult successful
 * and sends a device-verified shutdown event through the same power source. Up to three attempts
 * are made, 50 ms apart, and each attempt that throws is logged and leaves the result
 * unsuccessful.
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

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * contains the TurnOff data Object for dc.power.control
 */

public class TurnOff extends BaseDataObject implements IWritableDataObject {

    private static final Logger theLogger = LogManager.getLogger(TurnOff.class);

    private IDeviceTranslator theDeviceTranslator;
    /**
     * Used both to read the shutdown delay and to send the shutdown event, so it must be non-null
     * before setData runs.
     */
    private IndependentPowerSource thePowerSource;
    private static final String kDataObjectName = "TurnOff";
    /**
     * The only OID this object accepts; its string form is also the key handed to the translator
     * on write.
     */
    private static final ObjectId kObjectId = com.meldevo.m11.ds.powersource.control.TurnOff.kOid;
    // power source delay contains the shutdown delay time for dc power source.
    private static final ObjectId kShutdownDelay = com.meldevo.m11.ds.powersource.configuration.ShutdownDelay.kOid;


    /**
     * @param theDeviceTranslator IDeviceTranslator object to write to device
     * @param thePowerSource      power source used to read the shutdown delay and send events
     */
    public TurnOff(IDeviceTranslator theDeviceTranslator, IndependentPowerSource thePowerSource) {
        this.theDeviceTranslator = theDeviceTranslator;
        this.thePowerSource = thePowerSource;

        this.setDataObjectName(kDataObjectName);
        // Registering the OID here is what lets supportsOid accept it in setData.
        this.addSupportedOid(kObjectId);
    }

    /* (non-Javadoc)
     * @see com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IWritableDataObject#setData
     */
    @Override
    public DataChange setData(ObjectId oid, Object value, SetResult result) throws InvalidObjectIdException, CommunicationException, InvalidValueException {

        DataChange dataChange = null;
        if (!supportsOid(oid)) {
            if (M11Debug.Development) M11Debug.log("TurnOff invalid oid exception");

            throw new InvalidObjectIdException();
        }

        // A null result is rejected before any device access, since success is reported only
        // through it.
        if (result == null) {
            throw new InvalidValueException();
        }

        String oldValue = null;
        String newValue = null;
        int retryCount = 0;
        // Any exception from reading, parsing, writing or sending inside the try counts as one
        // failed attempt; the loop ends early only through the break after the event is sent.
        while (retryCount < 3) {
            try {
                // The delay is expected as a String holding an integer; a non-String value fails
                // the cast and a non-numeric one throws NumberFormatException, and both become a
                // failed attempt.
                Integer kMins = Integer.valueOf((String) thePowerSource.get(kShutdownDelay).getValue());
                theLogger.warn("turn off ups " + kMins.toString());
                theDeviceTranslator.writeToDevice(kObjectId.toString(), kMins);
                //this turn off UPS command is associated with deviceVerifiedShutdown.
                result.setSuccessful(true);
                theLogger.warn("turn off ups OK");
                // If sendEvent throws, the catch below runs, the result is reset to unsuccessful
                // and the write is repeated on the next attempt.
                Event event = new Event(DeviceVerifiedShutdown.kOid, true);
                thePowerSource.sendEvent(event);
                break;
            } catch (Exception e) {
                theLogger.error(e);
            }//try-catch

            try {
                Thread.sleep(50);
            } catch (Exception e) {
                //ignore!
            }

            // Logs once, on the last attempt, when retryCount is 2.
            if (retryCount == (3 - 1)) {
                theLogger.warn("Failed to set TurnOff. retry over.");
            }
            retryCount++;
            // Reached only after a failed attempt, so after three failures the result ends
            // unsuccessful.
            result.setSuccessful(false);
        }//while
        // dataChange is never assigned, so callers always receive null.
        return dataChange;
    }
}
