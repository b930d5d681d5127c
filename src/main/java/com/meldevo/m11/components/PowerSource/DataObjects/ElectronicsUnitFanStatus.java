/*
 * Reports whether the fan fault bit is set in the power source fault conditions, and raises
 * failure and normal events when that bit changes. dataChangeNotify compares each new
 * fault-conditions word with the cached one, emits an event on a transition and then caches the
 * new word; getData derives its Boolean from the cached word.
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
import com.meldevo.m11.ds.events.flexEvents.powerSource.fan.ElectronicsUnitFanFailure;
import com.meldevo.m11.ds.events.flexEvents.powerSource.fan.ElectronicsUnitFanNormal;
import com.meldevo.m11.ds.powersource.device.FaultConditions;

import java.util.Vector;

public class ElectronicsUnitFanStatus extends BaseDataObject
    implements IDataObject, IStateDataObject
{
    private IPowerSourceDataSource thePowerSourceDataSource;
    private static final ObjectId kFaultEventId = ElectronicsUnitFanFailure.kOid;
    private static final ObjectId kNormalEventId = ElectronicsUnitFanNormal.kOid;
    private static final ObjectId kFaultConditionId = FaultConditions.kOid;
    /**
     * Only bit 0 of the fault word is examined; isFanFault uses the literal 0x1, which has the
     * same value.
     */
    private static final int kFanFaultMask = 1;
    private static final String kDataObjectName = "ElectronicsUnitFanStatus";
    private static final ObjectId kObjectId = com.meldevo.m11.ds.powersource.device.ElectronicsUnitFanFailure.kOid;
    /**
     * Last fault-conditions word received, null until the first notification.
     */
    private Integer theCachedValue = null;
    private Event theLastEvent = null;

    public ElectronicsUnitFanStatus(IPowerSourceDataSource thePowerSourceDataSource)
    {
        this.thePowerSourceDataSource = thePowerSourceDataSource;
        setDataObjectName("ElectronicsUnitFanStatus");
        addSupportedOid(kObjectId);
    }

    public GetResult getData(ObjectId id, int attribute)
        throws InvalidObjectIdException, NotInitializedException
    {
        if ((id == null) || (!id.equals(kObjectId)))
            throw new InvalidObjectIdException();
        GetResult result = new GetResult();
        switch (attribute)
        {
        case 0:
            // Attribute 0 returns true when bit 0 of the cached word is set.
            if (this.theCachedValue != null)
                result.setValue(new Boolean(isFanFault(this.theCachedValue)));
            else
                throw new NotInitializedException();
            break;
        case 1:
            result.setValue(new Availability(this.theCachedValue != null));
            break;
        default:
            result.setError();
        }
        return result;
    }

    public Vector dataChangeNotify(ObjectId id, Object value)
    {
        Vector events = new Vector();
        Event event;
        if ((id != null) && (id.equals(kFaultConditionId)))
        {
            // The value is cast straight to Integer, so a notification with this id must carry an
            // Integer or null; null is ignored and leaves the cache as it was.
            Integer faultConditions = (Integer)value;
            if (faultConditions != null)
                if ((isFanFault(faultConditions)) && ((this.theCachedValue == null) || (!isFanFault(this.theCachedValue))))
                {
                    // A failure event needs a fault now and none before, and an empty cache counts
                    // as none. Example: a first word of 5 (binary 101) has bit 0 set, so the
                    // failure event fires.
                    undoLastEvent(events, this.theLastEvent);
                    event = makeEvent(kFaultEventId);
                    events.addElement(event);
                    this.theLastEvent = event;
                }
                else if ((!isFanFault(faultConditions)) && (this.theCachedValue != null) && (isFanFault(this.theCachedValue)))
                {
                    // A normal event needs a fault in the cached word, so a first word without the
                    // bit emits nothing; continuing the example, a next word of 4 clears bit 0 and
                    // fires the normal event.
                    undoLastEvent(events, this.theLastEvent);
                    event = makeEvent(kNormalEventId);
                    events.addElement(event);
                    this.theLastEvent = event;
                }
            // The cache is updated only after the comparison, because both branches read the
            // previous word.
            if (faultConditions != null)
                this.theCachedValue = faultConditions;
        }
        return events;
    }

    private boolean isFanFault(Integer faultConditions)
    {
        return (faultConditions.intValue() & 0x1) == 1;
    }
}
