/*
 * Turns the UPS off by sending the "K" command while holding the device lock. It then waits up to
 * 1.5 seconds and queries "K" again, treating a cleaned reply of exactly "OK" as a confirmed
 * shutdown. Device failures are caught and traced or logged rather than thrown. The finally block
 * always unlocks the device, sets the SetResult and, on success, throws a DeviceVerifiedShutdown
 * event through the state monitor. Only an unsupported oid escapes as an exception, and it is
 * raised before the device is touched.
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
 * The data source to execute the command to turn the UPS off.
 *
 */
@SuppressWarnings("serial")
public class TurnOff extends BaseDataObject
    implements IDataObject
{
    private IDeviceTranslator theDeviceTranslator = null;
    private com.meldevo.m11.components.PowerSource.Interfaces.IStateMonitor theStateMonitor;
    private static final ObjectId kObjectId = com.meldevo.m11.ds.powersource.control.TurnOff.kOid;
    /**
     * The same command string is used both for the write and for the follow-up query.
     */
    private static final String kUPSLinkCommand = "K";
    private static final String kDataObjectName = "TurnOff";
    /**
     * The reply must match exactly after cleanResponse, so a reply such as "ok" or "NA" counts as
     * a failure.
     */
    private static final String kExpectedResponse = "OK";

    /** Constructor.
     *
     * @param aStateMonitor The IStateMonitor instance.
     *
     * @param aDeviceTranslator The IDeviceTranslator instance;
     *
     */
    public TurnOff(IStateMonitor aStateMonitor,
                   IDeviceTranslator aDeviceTranslator)
    {
        theDeviceTranslator = aDeviceTranslator;
        theStateMonitor = aStateMonitor;
        setDataObjectName(kDataObjectName);
        addSupportedOid(kObjectId);
    }

    /** (non-Javadoc)
     * @see com.meldevo.m11.components.PowerSource.Interfaces.IDataObject#setData(com.meldevo.m11.arch.ObjectId, java.lang.Object, com.meldevo.m11.arch.datasource.SetResult)
     */
    public void setData(ObjectId anObjectId,
                        Object aValue,
                        SetResult aResult)
        throws
            InvalidObjectIdException,
            CommunicationException,
            InvalidValueException
    {
        if (anObjectId == null || !anObjectId.equals(kObjectId))
        {
            throw(new InvalidObjectIdException());
        }

        // Logging happens only when the OEM debug flag is on, and the flag does not change the
        // command flow.
        if (OEMDebug.OEM)
        {
            OEMDebug.log("Turning UPS off. (TurnOff)");
        }

        // This stays null whenever any step before the query assignment throws, and
        // validateResponse then reports failure.
        String xResponse = null;

        try
        {
            // The lock is taken before the write so the device remains locked across the write,
            // the wait and the query.
            theDeviceTranslator.lockDevice();
            theDeviceTranslator.writeToDevice(kUPSLinkCommand);

            // Wait for the shutdown.
            try
            {
                // wait needs this object's monitor, so a synchronized block is required to avoid
                // IllegalMonitorStateException. A notify on this object would end the 1.5 second
                // pause early.
                synchronized(this)
                {
                    wait(1500);
                }
            }
            catch(InterruptedException anInterruptedException)
            {

            }

            // The reply to this second query, not the write, decides whether the shutdown counts
            // as verified.
            xResponse = theDeviceTranslator.queryDevice(kUPSLinkCommand);
            xResponse = cleanResponse(xResponse);
        }
        catch(DeviceClosedException aDeviceClosedException)
        {
            // These device failures, like the ones below, are only traced, and xResponse stays
            // null, so the result reports failure.
            DEBUG.Trace("TurnOff dev closed");
        }
        catch(DeviceLockException aDeviceLockException)
        {
            DEBUG.Trace("TurnOff dev lock");
        }
        catch(InterruptException anInterruptException)
        {
            DEBUG.Trace("TurnOff Interrupted");
        }
        catch(TimeoutException aTimeoutException)
        {
            DEBUG.Trace("TurnOff timeout");
        }
        catch(Exception anException)
        {
            // Any other exception is swallowed as well and is logged only in OEM mode.
            if (OEMDebug.OEM)
            {
                OEMDebug.log(anException);
            }
        }
        finally
        {
            theDeviceTranslator.unlockDevice();

            // A reply of "OK" gives true, while null or any other string gives false.
            boolean xShutdownSimulated = validateResponse(xResponse);

            aResult.setSuccessful(xShutdownSimulated);

            if (xShutdownSimulated)
            {
                // The event carries the DeviceVerifiedShutdown oid with the value true.
                Event xEvent = new Event(DeviceVerifiedShutdown.kOid, true);

                theStateMonitor.throwEvent(xEvent);

                if (OEMDebug.OEM)
                {
                    OEMDebug.log("UPS turned off successfully. (TurnOff)");
                }
            }
            else
            {
                if (OEMDebug.OEM)
                {
                    // The logged response is either null, when a step failed before the query, or
                    // the unexpected cleaned reply.
                    OEMDebug.log("Failed to turn off the UPS. (TurnOff) " + xResponse);
                }
            }
        }
    }

    /** Validate the response from the UPS.
     *
     * @param aResponse The response from the UPS.
     *
     * @return false If aResponse is not equal to kExpectedResponse, otherwise true.
     *
     */
    private boolean validateResponse(String aResponse)
    {
        boolean xValid = true;

        // The null check comes first so that equals is never called on null.
        if (aResponse == null || aResponse.equals(kExpectedResponse) == false)
        {
            xValid = false;
        }

        return(xValid);
    }
}
