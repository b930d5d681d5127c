/*
 * Keeps a flag for whether the bypass reports an internal fault, and serves it through getData.
 * Bypass state notifications drive the flag: dataChangeNotify marks the object initialized and
 * passes the raw Integer state to one of two transition methods, chosen by the current flag.
 * Entering the fault needs a raw state of 3 and leaving it needs a raw state of 2. Each transition
 * retracts theLastEvent before it adds and remembers the new event.
 */
package com.meldevo.m11.components.USBPowerSource.DataObjects.state;

import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.USBPowerSource.BaseStateDataObject;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IPowerSourceDataSource;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IStateDataObject;
import com.meldevo.m11.components.USBPowerSource.NotInitializedException;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.ds.events.flexEvents.powerSource.bypass.BypassEnded;
import com.meldevo.m11.ds.events.flexEvents.powerSource.bypass.BypassInternalFault;
import com.meldevo.m11.ds.powersource.bypass.BypassState;

import java.util.Vector;

public class UPSInternalFaultStatus extends BaseStateDataObject implements IReadableDataObject, IStateDataObject
{
    private IPowerSourceDataSource thePowerSource;
    /**
     * True from a raw state of 3 until a later raw state of 2; it picks which transition method
     * runs.
     */
    private boolean isInFault;
    /**
     * Set once a bypass state notification is received; until then the stored value reads as not
     * initialized and availability as not available.
     */
    private boolean isInitialized;

    private static final ObjectId kFaultEventId = BypassInternalFault.kOid;
    private static final ObjectId kNormalEventId = BypassEnded.kOid;

    /**
     * Only notifications for this oid change the state; all others return an empty vector.
     */
    private static final ObjectId kRegisterId = BypassState.kOid;

    private static final String kDataObjectName = "UPSInternalFaultStatus";

    /**
     * Fully qualified because this class has the same simple name.
     */
    private static final ObjectId kObjectId = com.meldevo.m11.ds.powersource.device.UPSInternalFaultStatus.kOid;

    public UPSInternalFaultStatus(IPowerSourceDataSource dataSource)
    {
        thePowerSource = dataSource;

        setDataObjectName(kDataObjectName);

        addSupportedOid(kObjectId);
    }

    public GetResult getData(ObjectId oid, int field) throws InvalidObjectIdException, NotInitializedException
    {
        if(!supportsOid(oid))
        {
            DEBUG.Trace(kDataObjectName + " invalid oid exception");
            throw new InvalidObjectIdException();
        }

        GetResult res = new GetResult();

        switch(field)
        {
        case 0: // stored value
            // Until the first valid notification, reading the value throws rather than returning
            // the default false.
            if(isInitialized)
            {
                res.setValue(new Boolean(isInFault));
            }
            else
            {
                throw new NotInitializedException();
            }

            break;

        case 1: // availability
            res.setValue((isInitialized) ? kAvailable : kNotAvailable);

            break;

        default:
            res.setError();
            break;
        }

        return res;
    }

    public Vector dataChangeNotify(ObjectId oid, Object value)
    {
        Vector res = new Vector();

        // The value must be a non-null Integer for the bypass state oid; anything else leaves the
        // state untouched.
        if((value != null) && (kRegisterId.equals(oid)) && (value instanceof Integer))
        {
            int rawState = ((Integer)value).intValue();

            // Set even when the raw state is neither 2 nor 3, so the first notification makes
            // field 0 readable as false.
            isInitialized = true;

            if(isInFault)
            {
                //last state was a fault. Are we ok now?
                res = transitionFromFault(rawState);
            }
            else
            {
                //last state was not a fault. Are we in a fault now?
                res = transitionFromNoFault(rawState);
            }
        }

        // Can be null, because the transition methods return null when no transition happens.
        return res;
    }

    private Vector transitionFromFault(int rawState)
    {
        Vector res = null;

        // Example: with isInFault true, raw 2 returns the retraction of the last event (if any)
        // followed by a BypassEnded event; raw 3 again returns null and the fault stays.
        if(rawState == 2)
        {
            //we are in ok state
            res = new Vector();
            Event theEvent = makeEvent(kNormalEventId);

            // The previous event is retracted before the new one is added, so receivers see the
            // old state cleared first.
            undoLastEvent(res, theLastEvent);
            res.addElement(theEvent);
            theLastEvent = theEvent;

            isInFault = false;
        }

        return res;
    }

    private Vector transitionFromNoFault(int rawState)
    {
        Vector res = null;

        // Example: with isInFault false, raw 3 yields a BypassInternalFault event and sets the
        // flag; raw 2 returns null.
        if(rawState == 3)
        {
            //we are fault
            res = new Vector();
            Event theEvent = makeEvent(kFaultEventId);

            undoLastEvent(res, theLastEvent);
            res.addElement(theEvent);
            theLastEvent = theEvent;

            isInFault = true;
        }

        return res;
    }
}
