/*
 * Turns battery-present notifications into a disconnected flag with disconnect and reconnect
 * events. theCachedValue starts FALSE. An absent battery while the flag is not set sets it TRUE
 * and emits a disconnect event. A present battery while it is set clears it and emits a reconnect
 * event. Each emission first retracts theLastEvent. Repeated values return an empty vector.
 * getData serves the flag and its availability.
 */
package com.meldevo.m11.components.USBPowerSource.DataObjects.state.usb;

import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.USBPowerSource.BaseStateDataObject;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IPowerSourceDataSource;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IStateDataObject;
import com.meldevo.m11.components.USBPowerSource.NotInitializedException;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.BatteryReconnected;
import com.meldevo.m11.ds.powersource.state.BatteryPresent;

import java.util.Vector;

public class BatteryDisconnected extends BaseStateDataObject implements IReadableDataObject, IStateDataObject
{
    private IPowerSourceDataSource thePowerSourceDataSource;
    private static final ObjectId kBatteryPresentId = BatteryPresent.kOid;
    /**
     * Fully qualified, like the data object oid below, because this class shares the simple name
     * BatteryDisconnected.
     */
    private static final ObjectId kDisconnectEventId = com.meldevo.m11.ds.events.flexEvents.powerSource.battery.BatteryDisconnected.kOid;
    private static final ObjectId kReconnectEventId = BatteryReconnected.kOid;

    private static final int kBatteryDisconnectedMask = 32;

    private static final String kDataObjectName = "BatteryDisconnected";
    private static final ObjectId kObjectId = com.meldevo.m11.ds.powersource.battery.BatteryDisconnected.kOid;

    /**
     * TRUE while the battery is reported absent; it keeps repeated notifications from emitting
     * twice.
     */
    private Boolean theCachedValue = Boolean.FALSE;

    private Event theLastEvent = null;

    public BatteryDisconnected(IPowerSourceDataSource dataSource)
    {
        thePowerSourceDataSource = dataSource;

        setDataObjectName(kDataObjectName);

        addSupportedOid(kObjectId);
    }

    public GetResult getData(ObjectId oid, int field) throws InvalidObjectIdException, NotInitializedException
    {
        GetResult res = null;

        // A null or unknown oid throws InvalidObjectIdException.
        if((oid != null) && (oid.equals(kObjectId)))
        {
            res = new GetResult();

           switch(field)
           {
           case 0: // stored value
               if(theCachedValue != null)
               {
                   res.setValue(theCachedValue);
               }
               else
               {
                   throw new NotInitializedException();
               }
               break;

           case 1: // availability
               res.setValue(new Availability((theCachedValue != null)));
               break;

           default:
               res.setError();
               break;
           }
        }
        else
        {
            throw new InvalidObjectIdException();
        }

        return res;
    }

    public Vector dataChangeNotify(com.meldevo.m11.arch.ObjectId oid, Object value)
    {
        Vector res = new Vector();
        Event theEvent = null;

        // oid is dereferenced without a null check, so callers must pass a non-null oid.
        if(oid.equals(kBatteryPresentId))
        {
            // Values other than Boolean are ignored and return an empty vector.
            if(value instanceof Boolean)
            {
                Boolean theVal = (Boolean)value;
                boolean batPresent = theVal.booleanValue();

                // Example: with the flag FALSE, false arrives and yields the retraction of the
                // last event plus a disconnect event, and the flag turns TRUE. A second false
                // matches neither branch.
                if ((!batPresent) && ((theCachedValue == null) || (!theCachedValue.booleanValue())))
                {
                    //case #1
                    //battery has been disconnected
                    //undo the last event
                    undoLastEvent(res, theLastEvent);

                    theEvent = makeEvent(kDisconnectEventId);
                    res.addElement(theEvent);
                    theLastEvent = theEvent;
                    theCachedValue = Boolean.TRUE;
                }
                else if(batPresent && (theCachedValue != null) && (theCachedValue.booleanValue()))
                {
                    //case #2
                    //battery has been reconnected
                    //undo the last event
                    undoLastEvent(res, theLastEvent);

                    theEvent = makeEvent(kReconnectEventId);
                    res.addElement(theEvent);
                    theLastEvent = theEvent;
                    theCachedValue = Boolean.FALSE;
                }
            }
        }

        return res;
    }
}
