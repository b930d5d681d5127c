package com.meldevo.m11.components.PowerSource.DataObjects;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.PowerSource.BaseDataObject;
import com.meldevo.m11.components.PowerSource.DeviceClosedException;
import com.meldevo.m11.components.PowerSource.DeviceLockException;
import com.meldevo.m11.components.PowerSource.Interfaces.IDataObject;
import com.meldevo.m11.components.PowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.PowerSource.Interfaces.IStateMonitor;
import com.meldevo.m11.components.PowerSource.InterruptException;
import com.meldevo.m11.components.PowerSource.TimeoutException;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.util.OEMDebug.OEMDebug;

/**
 * This data object implements features defined by StandardDataObject
 * ShutdownUPSOnBattery. It sends the shutdown command to the power source.
 * 
 */
public class ShutdownUPSOnBattery extends BaseDataObject implements IDataObject {

    private IDeviceTranslator theDeviceTranslator = null;

    private IStateMonitor theStateMonitor;

    // constants
    private static final String kUPSLinkCommand = "S";

    private static final String kUPSLinkPreCommand = "U";

    static private final String kDataObjectName = "ShutdownUPSOnBattery";

    static private final ObjectId kObjectId =
        com.meldevo.m11.ds.powersource.control.ShutdownUPSOnBattery.kOid;

    private static final String kExpectedResponse = "OK";

    /**
     * constructor
     * 
     * @param theStateMonitor
     *            - the power source's state monitor instance
     * @param theDeviceTranslator
     *            - the power source's device translator instance
     */
    public ShutdownUPSOnBattery(IStateMonitor theStateMonitor,
            IDeviceTranslator theDeviceTranslator) {
        this.theDeviceTranslator = theDeviceTranslator;
        this.theStateMonitor = theStateMonitor;

        setDataObjectName(kDataObjectName);

        addSupportedOid(kObjectId);
    }

    /**
     * This method attempts to send the power source into shutdown mode.
     * 
     * @param aOid
     *            the ObjectId corresponding to this data object
     * @param aValue
     *            the value to be set; unused here
     * @param aSetResult
     *            the SetResult object for returning results
     * @throws InvalidObjectIdException
     *             if the passed oid is null or not the oid handled by this
     *             implementation
     * @throws CommunicationException
     *             if there is an exception doing device i/o
     * @throws InvalidValueException
     *             if the value is invalid; not used here
     */
    public void setData(ObjectId aOid, Object aValue, SetResult aSetResult)
            throws InvalidObjectIdException, CommunicationException,
            InvalidValueException {

        if (aOid != null && aOid.equals(kObjectId)) {
            if (OEMDebug.OEM) {
                OEMDebug.log("ShutdownUPS");
            }
            String theResponse = null;

            try {
                // lock the device monitor thread
                theDeviceTranslator.lockDevice();

                // send the "unlock" command
                theDeviceTranslator.queryDevice(kUPSLinkPreCommand);

                // send the "unlock" command
                theDeviceTranslator.queryDevice(kUPSLinkPreCommand);

                // the actual command that we want to succeed
                theResponse = theDeviceTranslator.queryDevice(kUPSLinkCommand);

                // release the device lock
                theDeviceTranslator.unlockDevice();
            } catch (TimeoutException theTimeoutException) {
                if (M11Debug.Development) {
                    M11Debug.log("timeout");
                }
                if (OEMDebug.OEM) {
                    OEMDebug.log(theTimeoutException);
                }
                theDeviceTranslator.unlockDevice();
                // Only a timeout is rethrown; the closed, lock and interrupt cases fall through
                // and report failure with a null response.
                throw new CommunicationException(theTimeoutException);
            } catch (DeviceClosedException theClosedException) {
                if (M11Debug.Development) {
                    M11Debug.log("dev closed");
                }
                if (OEMDebug.OEM) {
                    OEMDebug.log(theClosedException);
                }
                theDeviceTranslator.unlockDevice();
            } catch (DeviceLockException theDeviceLockException) {
                if (M11Debug.Development) {
                    M11Debug.log("dev lock");
                }
                if (OEMDebug.OEM) {
                    OEMDebug.log(theDeviceLockException);
                }
            } catch (InterruptException theInterruptException) {
                if (M11Debug.Development) {
                    M11Debug.log("Interrupted");
                }
                if (OEMDebug.OEM) {
                    OEMDebug.log(theInterruptException);
                }
                theDeviceTranslator.unlockDevice();
            }
            // Reached after a caught closed, lock or interrupt exception with theResponse still
            // null, which validateResponse treats as failure.
            theResponse = cleanResponse(theResponse);
            boolean result = validateResponse(theResponse);
            aSetResult.setSuccessful(result);
            if (OEMDebug.OEM)
                OEMDebug.log(theResponse);
        } else {
            throw new InvalidObjectIdException();
        }
    }

    private boolean validateResponse(String theResponse) {
        // Starts true and is cleared for null or any response that is not exactly "OK" after
        // cleaning.
        boolean validated = true;
        // if the command was not successful
        if (theResponse == null || !theResponse.equals(kExpectedResponse)) {
            if (OEMDebug.OEM)
                OEMDebug.log("ShutdownUPSOnBattery unknown response "
                        + theResponse);
            validated = false;
        }
        return validated;
    }
}
