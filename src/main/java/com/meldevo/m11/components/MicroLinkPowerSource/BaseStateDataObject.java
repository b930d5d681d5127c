/*
 * Base for state data objects that build events for object ids with the shared event formatter,
 * and append false-flagged counterpart events for an earlier event.
 */
package com.meldevo.m11.components.MicroLinkPowerSource;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.MicroLinkPowerSource.Formatters.EventFormatter;

import java.util.Vector;

/**
*
*  Base state UsageObject
*
*/

public class BaseStateDataObject extends BaseDataObject {
    protected Event theLastEvent = null;

    /**
     * Each call builds a new Event for the given id using the one formatter returned by
     * EventFormatter.getEventFormatter().
     */
    protected Event makeEvent(ObjectId oid) {
        return new Event(oid, EventFormatter.getEventFormatter());
    }

    /**
     * A null undo adds nothing; otherwise a second event for the same object id, flagged false, is
     * appended, and the earlier event stays in the list.
     */
    protected void undoLastEvent(Vector<Event> events, Event undo) {
        if (undo != null) {
            events.addElement(new Event(undo.getObjectId(), false, EventFormatter.getEventFormatter()));
        }
    }

    /**
     * Simply throws InvalidObjectIdException
     * */
    @Override
    public GetResult getNonCachedData(ObjectId oid) throws InvalidObjectIdException, CommunicationException, InvalidValueException
    {
        throw new InvalidObjectIdException();
    }

}
