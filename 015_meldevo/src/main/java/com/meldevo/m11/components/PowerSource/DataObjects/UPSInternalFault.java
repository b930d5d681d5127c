/*
 * Tracks the internal-fault bit of the UPS fault-conditions register and exposes it as a readable
 * boolean status. The state monitor pushes each new register value through dataChangeNotify. That
 * method compares the new fault bit with the cached register and returns a fault or normal event
 * only when the state flips. The previous event is handed to undoLastEvent before each new one is
 * queued. getData answers only from the cache, so it depends on dataChangeNotify having delivered
 * at least one non-null register value.
 */
package com.meldevo.m11.components.PowerSource.DataObjects;

import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.PowerSource.BaseDataObject;
import com.meldevo.m11.components.PowerSource.Interfaces.IDataObject;
import com.meldevo.m11.components.PowerSource.Interfaces.IPowerSourceDataSource;
import com.meldevo.m11.components.PowerSource.Interfaces.IStateDataObject;
import com.meldevo.m11.components.PowerSource.NotInitializedException;

import java.util.Vector;

/**
 * Represents the state of the fault condition UPS Internal Fault. Also, the data source
 * provides two events to be thrown when the state of the fault condition changes.
 *
 */
@SuppressWarnings("serial")
public class UPSInternalFault extends BaseDataObject
    implements IDataObject, IStateDataObject
{
    private IPowerSourceDataSource thePowerSourceDataSource;

    private static final ObjectId kFaultEventId = com.meldevo.m11.ds.events.flexEvents.powerSource.device.UPSInternalFault.kOid;
    private static final ObjectId kNormalEventId = com.meldevo.m11.ds.events.flexEvents.powerSource.device.UPSInternalNormal.kOid;

    /**
     * Only bit 0x80 of the register decides the fault state. For example, 0x81 & 0x80 = 0x80 is a
     * fault, and 0x7F & 0x80 = 0 is normal.
     */
    private static final int kFaultMask = 0x80;
    private static final String kDataObjectName = "UPSInternalFault";
    private static final ObjectId kObjectId = com.meldevo.m11.ds.powersource.device.UPSInternalFaultStatus.kOid;
    /**
     * dataChangeNotify reacts only to this register oid and returns an empty vector for any other
     * oid.
     */
    private static final ObjectId kFaultRegister = com.meldevo.m11.ds.powersource.device.FaultConditions.kOid;

    /**
     * Holds the last non-null register value. While it is null, reading the value throws
     * NotInitializedException and availability reports false.
     */
    private Integer theCachedValue = null;
    /**
     * Remembers the event most recently queued, so that it can be passed to undoLastEvent before
     * the next transition event.
     */
    private Event theLastEvent = null;

    /** Constructor.
     *
     * @param aPowerSourceDataSource The IPowerSourceDataSource instance.
     *
     */
    public UPSInternalFault(IPowerSourceDataSource aPowerSourceDataSource)
    {
        thePowerSourceDataSource = aPowerSourceDataSource;

        setDataObjectName(kDataObjectName);
        addSupportedOid(kObjectId);
    }

    /** (non-Javadoc)
     * @see com.meldevo.m11.components.PowerSource.Interfaces.IDataObject#getData(com.meldevo.m11.arch.ObjectId, int)
     */
    public GetResult getData(ObjectId anObjectId,
                             int anAttributeMask)
        throws
            InvalidObjectIdException,
            NotInitializedException
    {
        GetResult xResult = null;

        // Only the status oid is readable here, and a null oid is rejected the same way as an
        // unknown one.
        if (anObjectId == null || anObjectId.equals(kObjectId) == false)
        {
            throw(new InvalidObjectIdException());
        }

        xResult = new GetResult();

        switch (anAttributeMask)
        {
            // The boolean is derived from the cached raw register each time it is read, not stored
            // separately.
            case 0: // value
                if (theCachedValue != null)
                {
                    xResult.setValue(new Boolean(isFault(theCachedValue)));
                }
                else
                {
                    throw(new NotInitializedException());
                }
                break;

            case 1: // availability
                xResult.setValue(new Availability(theCachedValue != null));
                break;

            default:
                // Attribute masks other than 0 and 1 give an error result instead of an exception.
                xResult.setError();
                break;
        }

        return(xResult);
    }

    /** (non-Javadoc)
     * @see com.meldevo.m11.components.PowerSource.Interfaces.IStateDataObject#dataChangeNotify(com.meldevo.m11.arch.ObjectId, java.lang.Object)
     */
    public Vector dataChangeNotify(ObjectId anObjectId,
                                   Object aData)
    {
        Vector xEvents = new Vector();

        Event xEvent = null;

        if (anObjectId != null && anObjectId.equals(kFaultRegister))
        {
            // Data that is not an Integer would throw ClassCastException at this cast.
            Integer xFaultRegister = (Integer)aData;

            if (xFaultRegister != null)
            {
                // Ensure the fault state has changed.
                if (isFault(xFaultRegister) &&
                    (theCachedValue == null || isFault(theCachedValue) == false))
                {
                    // With an empty cache, a first reading of 0x80 raises a fault event, but a
                    // first reading of 0x00 raises nothing, because the normal branch needs a
                    // cached fault. A sequence of 0x80, 0x00, 0x00 therefore gives a fault event,
                    // then a normal event, then none.
                    undoLastEvent(xEvents, theLastEvent);

                    xEvent = makeEvent(kFaultEventId);

                    xEvents.addElement(xEvent);

                    theLastEvent = xEvent;
                }
                else if (isFault(xFaultRegister) == false &&
                         theCachedValue != null && isFault(theCachedValue))
                {
                    // A normal event is only produced after a cached fault, so repeated normal
                    // readings never raise duplicate events.
                    undoLastEvent(xEvents, theLastEvent);

                    xEvent = makeEvent(kNormalEventId);

                    xEvents.addElement(xEvent);

                    theLastEvent = xEvent;
                }
            }

            // A null value leaves the cache unchanged, so a later normal reading still ends a fault.
            if (xFaultRegister != null)
                theCachedValue = xFaultRegister;
        }

        // The vector is empty when the oid is not the register, the data is null, or the fault
        // state did not change.
        return(xEvents);
    }

    /** Check to see a fault is active.
     *
     * @param aFaultRegister The fault register value.
     *
     * @return true If aFaultRegister has the fault mask set, otherwise false.
     *
     */
    private boolean isFault(Integer aFaultRegister)
    {
        // A null argument would throw NullPointerException, so each caller checks for null before
        // calling.
        return((aFaultRegister.intValue() & kFaultMask) == kFaultMask);
    }
}
