/*
 * Derives a battery-disconnected flag from battery-present notifications and turns each change of
 * the flag into a flex event. dataChangeNotify looks only at Boolean values for the
 * battery-present OID. If presence is lost while the flag is false, it sets the flag true and
 * emits a disconnect event. If presence returns while the flag is true, it clears the flag and
 * emits a reconnect event. The previous event is undone through undoLastEvent before each new one,
 * and getData reports the cached flag.
 */
package com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.state;

import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.MicroLinkPowerSource.BaseStateDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.Exceptions.NotInitializedException;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IPowerSourceDataSource;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IStateDataObject;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.BatteryReconnected;
import com.meldevo.m11.ds.powersource.state.BatteryPresent;

import java.util.Vector;

/**
 * contains the BatteryDisconnected data Object
 */

public class BatteryDisconnected extends BaseStateDataObject implements IReadableDataObject, IStateDataObject {


    private IPowerSourceDataSource thePowerSourceDataSource;

    private static final ObjectId kBatteryPresentId = BatteryPresent.kOid;
    private static final ObjectId kDisconnectEventId = com.meldevo.m11.ds.events.flexEvents.powerSource.battery.BatteryDisconnected.kOid;
    private static final ObjectId kReconnectEventId = BatteryReconnected.kOid;
    private static final int kBatteryDisconnectedMask = 0x20;
    private static final String kDataObjectName = "BatteryDisconnected";
    private static final ObjectId kObjectId = com.meldevo.m11.ds.powersource.battery.BatteryDisconnected.kOid;

    /**
     * Starts FALSE, so getData returns false rather than throwing before any notification arrives.
     */
    private Boolean theCachedValue = Boolean.FALSE;
    /**
     * The event raised on the last flag change; it is passed to undoLastEvent before the next
     * event is added.
     */
    private Event theLastEvent = null;

    /**
     * @param thePowerSourceDataSource IPower Source Data Source
     */

    public BatteryDisconnected(IPowerSourceDataSource thePowerSourceDataSource) {

        this.thePowerSourceDataSource = thePowerSourceDataSource;

        this.setDataObjectName(kDataObjectName);

        this.addSupportedOid(kObjectId);

    }

    /**
     * @see IReadableDataObject#getData(ObjectId,int)
     */


    @Override
    public GetResult getData(
            ObjectId oid,
            int key)
            throws InvalidObjectIdException,
            NotInitializedException {

        // Only this object's own OID is accepted, compared directly rather than through
        // supportsOid.
        if (oid == null || !oid.equals(kObjectId)) {
            throw new InvalidObjectIdException();
        }

        GetResult result = new GetResult();

        switch (key) {
            case 1: // availability
                // True whenever the cache is non-null, which holds from construction.
                result.setValue(new Availability(theCachedValue != null));
                break;

            case 0: // value

                /**
                 * Error when getting value from a data object which hasn't been initialized
                 */

                if (theCachedValue == null) {
                    throw new NotInitializedException();
                }

                result.setValue(theCachedValue);
                break;
            default:
                result.setError();
        }
        return result;
    }

    /* (non-Javadoc)
     * @see com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IStateDataObject#dataChangeNotify(com.meldevo.m11.arch.ObjectId, java.lang.Object)
     */
    @Override
    public Vector dataChangeNotify(ObjectId oid, Object newValue) {

        Vector events = new Vector();
        Event event = null;

        // Other OIDs and non-Boolean values produce no events and leave the flag unchanged.
        if (oid.equals(kBatteryPresentId) && newValue instanceof Boolean) {
            Boolean isBatteryPresent = (Boolean) newValue;
            // Repeated absence reports while already flagged produce nothing: starting from false,
            // the sequence false, false gives one disconnect event, and a following true gives one
            // reconnect event.
            if (!isBatteryPresent && (theCachedValue == null || theCachedValue.booleanValue() == false)) {
                undoLastEvent(events, theLastEvent);
                event = makeEvent(kDisconnectEventId);
                events.addElement(event);
                theLastEvent = event;
                theCachedValue = Boolean.TRUE;
            } else if (isBatteryPresent && theCachedValue != null && theCachedValue.booleanValue() == true) {
                undoLastEvent(events, theLastEvent);
                event = makeEvent(kReconnectEventId);
                events.addElement(event);
                theLastEvent = event;
                theCachedValue = Boolean.FALSE;
            }
        }

        // An empty Vector, never null, is returned when nothing changed.
        return(events);
    }


}
