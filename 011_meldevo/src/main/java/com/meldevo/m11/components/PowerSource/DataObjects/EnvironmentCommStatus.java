/*
 * Tracks whether communication with the environment monitoring device is up, updating a cached
 * state from change notifications and answering queries from that state. dataChangeNotify is the
 * only writer of theCachedValue, theConfirmedLostComFlag and theLastEvent, and it returns the
 * events to raise; getData only reads those fields. A status report of 2 or 3 sets established or
 * lost directly, and any temperature, humidity or contact notification counts as proof that
 * communication is established. A confirm-loss notification that arrives while the state is lost
 * switches the cached state off until communication is seen again.
 */
package com.meldevo.m11.components.PowerSource.DataObjects;

import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.PowerSource.BaseDataObject;
import com.meldevo.m11.components.PowerSource.Formatters.EventFormatter;
import com.meldevo.m11.components.PowerSource.Formatters.TranslatingFormatter;
import com.meldevo.m11.components.PowerSource.Interfaces.IDataObject;
import com.meldevo.m11.components.PowerSource.Interfaces.IStateDataObject;
import com.meldevo.m11.components.PowerSource.NotInitializedException;
import com.meldevo.m11.ds.environment.ConfirmEnvironmentCommLost;
import com.meldevo.m11.ds.environment.EnvironmentCommunicationStatus;
import com.meldevo.m11.ds.environment.temperature.EnvironmentTemperature;
import com.meldevo.m11.ds.events.flexEvents.environment.EnvironmentCommunicationEstablished;
import com.meldevo.m11.ds.events.flexEvents.environment.EnvironmentCommunicationLost;

import java.util.Vector;

public class EnvironmentCommStatus extends BaseDataObject
    implements IDataObject, IStateDataObject
{
    private IDataSource theDataSource;
    private static final ObjectId kComEstEventId = EnvironmentCommunicationEstablished.kOid;

    private static final ObjectId kComLostEventId = EnvironmentCommunicationLost.kOid;

    /**
     * dataChangeNotify compares against the literals 2 and 3 rather than these constants, so
     * editing a constant alone changes nothing there.
     */
    private static final int kComEstablished = 2;

    private static final int kComNotEstablished = 3;

    private static final int kComUnknown = 0;

    private static final String kDataObjectName = "EnvironmentCommStatus";

    private static final ObjectId kObjectId = EnvironmentCommunicationStatus.kOid;

    private static final ObjectId kTempChanged = EnvironmentTemperature.kOid;

    private static final ObjectId kHumidityChanged = com.meldevo.m11.ds.environment.humidity.EnvironmentHumidity.kOid;

    private static final ObjectId kContactChanged = com.meldevo.m11.ds.environment.contacts.ContactPositions.kOid;

    private static final ObjectId kConfirmObjectId = ConfirmEnvironmentCommLost.kOid;

    /**
     * Null until the first notification and again after a confirmed loss; otherwise 2 for
     * established or 3 for not established.
     */
    private Integer theCachedValue = null;
    /**
     * Event returned by the most recent transition, passed to undoLastEvent before the next
     * transition event is added.
     */
    private Event theLastEvent = null;

    /**
     * True from a confirmed loss until a status of 2 or any environment data clears it; while it
     * is set, status 3 reports are dropped and getData refuses the value.
     */
    private boolean theConfirmedLostComFlag = false;

    public EnvironmentCommStatus(IDataSource theDataSource)
    {
        this.theDataSource = theDataSource;
        setDataObjectName("EnvironmentCommStatus");
        addSupportedOid(kObjectId);
    }

    public GetResult getData(ObjectId id, int attribute)
        throws InvalidObjectIdException, NotInitializedException
    {
        // Only the communication status object id is served, and a null id is rejected the same
        // way.
        if ((id == null) || (!id.equals(kObjectId)))
        {
            throw new InvalidObjectIdException();
        }
        GetResult result = new GetResult();
        switch (attribute)
        {
        case 0:
            // Confirmation sets the flag and nulls the cache together, so after a confirmed loss
            // both conditions hold and the value stays refused until fresh data arrives.
            if ((this.theCachedValue == null) || (this.theConfirmedLostComFlag))
            {
                throw new NotInitializedException();
            }
            result.setValue(new Integer(this.theCachedValue.intValue()));
            break;
        case 3:
            // Attribute 3 returns a new formatter built with the data object name instead of a
            // status value.
            result.setValue(new TranslatingFormatter("EnvironmentCommStatus"));
            break;
        case 1:
            // Availability depends on the cache alone, so it reads false both before any
            // notification and after a confirmed loss.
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
        // Callers must pass a non-null id, since equals is called on it directly.
        if (id.equals(kObjectId))
        {
            Integer status = null;
            try
            {
                // A value that is not an Integer is caught here and leaves status null, so neither
                // branch below runs and the notification changes nothing.
                status = (Integer)value;
            }
            catch (Exception e) {
            }
            Event event;
            if ((status != null) && (status.intValue() == 2))
            {
                this.theConfirmedLostComFlag = false;
                // Seeding with 3 makes the first report of 2 count as a transition: null becomes
                // 3, 3 differs from 2, so the established event is emitted and the cache becomes
                // 2.
                if (this.theCachedValue == null)
                {
                    this.theCachedValue = new Integer(3);
                }

                // A repeated report of 2 finds the cache already at 2 and returns an empty vector,
                // so the event fires once per transition.
                if (this.theCachedValue.intValue() != 2)
                {
                    event = makeEvent(kComEstEventId);
                    // undoLastEvent is called with the vector and the previous event before the
                    // new event is appended.
                    undoLastEvent(events, this.theLastEvent);
                    events.addElement(event);
                    this.theLastEvent = event;
                    this.theCachedValue = new Integer(2);
                }

            }
            else if ((status != null) && (status.intValue() == 3))
            {
                // once loss is confirmed, further loss reports are ignored
                if (this.theConfirmedLostComFlag)
                {
                    return events;
                }

                // Seeding with 3 here means the very first loss report raises nothing: null
                // becomes 3, which equals the reported 3, so only the cache is set.
                if (this.theCachedValue == null)
                {
                    this.theCachedValue = new Integer(3);
                }

                if (this.theCachedValue.intValue() != 3)
                {
                    Event lostEvent = null;
                    lostEvent = makeEvent(kComLostEventId);
                    undoLastEvent(events, this.theLastEvent);
                    events.addElement(lostEvent);
                    this.theLastEvent = lostEvent;
                    this.theCachedValue = new Integer(3);
                }

            }

        }
        else if (id.equals(kHumidityChanged))
        {
            // Any humidity notification, whatever its value, is treated as proof that
            // communication works: the flag is cleared and, unless the cache is already 2, an
            // established event is emitted exactly as for a status report of 2.
            this.theConfirmedLostComFlag = false;
            if (this.theCachedValue == null)
            {
                this.theCachedValue = new Integer(3);
            }

            if (this.theCachedValue.intValue() != 2)
            {
                Event establishedEvent = null;
                establishedEvent = makeEvent(kComEstEventId);
                undoLastEvent(events, this.theLastEvent);
                events.addElement(establishedEvent);
                this.theLastEvent = establishedEvent;
                this.theCachedValue = new Integer(2);
            }

        }
        else if (id.equals(kTempChanged))
        {
            // Temperature notifications follow the same rule as humidity ones.
            this.theConfirmedLostComFlag = false;
            if (this.theCachedValue == null)
            {
                this.theCachedValue = new Integer(3);
            }

            if (this.theCachedValue.intValue() != 2)
            {
                Event establishedEvent = null;
                establishedEvent = makeEvent(kComEstEventId);
                undoLastEvent(events, this.theLastEvent);
                events.addElement(establishedEvent);
                this.theLastEvent = establishedEvent;
                this.theCachedValue = new Integer(2);
            }

        }
        else if (id.equals(kContactChanged))
        {
            // Contact position notifications likewise count as established communication.
            this.theConfirmedLostComFlag = false;
            if (this.theCachedValue == null)
            {
                this.theCachedValue = new Integer(3);
            }

            if (this.theCachedValue.intValue() != 2)
            {
                Event establishedEvent = null;
                establishedEvent = makeEvent(kComEstEventId);
                undoLastEvent(events, this.theLastEvent);
                events.addElement(establishedEvent);
                this.theLastEvent = establishedEvent;
                this.theCachedValue = new Integer(2);
            }

        }
        else if (id.equals(kConfirmObjectId))
        {
            // Confirmation acts only when the cache holds 3 and is ignored at 2 or null. Example:
            // reports of 2, then 3, then a confirmation yield an established event, a lost event,
            // and then this second lost event along with the set flag and cleared cache.
            if ((this.theCachedValue != null) && (this.theCachedValue.intValue() == 3))
            {
                // This event is built directly instead of through makeEvent, and neither
                // undoLastEvent nor theLastEvent is touched, so theLastEvent still refers to the
                // earlier lost event.
                events.addElement(new Event(kComLostEventId, false, EventFormatter.getEventFormatter()));

                this.theConfirmedLostComFlag = true;

                // Clearing the cache makes getData report unavailable; the next report of 2 or any
                // environment data reseeds the cache to 3 and emits an established event.
                this.theCachedValue = null;
            }

        }

        return events;
    }
}
