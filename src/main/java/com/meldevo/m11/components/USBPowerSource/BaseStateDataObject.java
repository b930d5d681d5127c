package com.meldevo.m11.components.USBPowerSource;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.USBPowerSource.Formatters.EventFormatter;

import java.util.Vector;

/**
 * Base for state data objects that turn polled state into events and keep the last event so it can
 * be cleared later.
 */
public class BaseStateDataObject extends BaseDataObject
{
    /**
     * The previous event from the poll based events.
     */
    protected Event theLastEvent = null;
    
	/**
	 * Make an instance of Event, given an objectId
	 */
	protected Event makeEvent(ObjectId anOid)
	{
		return new Event(anOid,EventFormatter.getEventFormatter());
	}

	
	/**
	 * Undoes the previous event by adding an event for the same ObjectId
	 * with a false state to the supplied vector.
	 */
	protected void undoLastEvent(Vector anEventsVector, Event lastEvent)
	{
		if (lastEvent != null)
		{
			// The undo event carries the same ObjectId with a false state; a null lastEvent adds
			// nothing.
			anEventsVector.addElement(new Event(lastEvent.getObjectId(),false,EventFormatter.getEventFormatter()));
		}
	}

	/**
	 * Gets non cached data at the time of request.
	 * Not supported here; always throws InvalidObjectIdException.
	 */
	
	public GetResult getNonCachedData(ObjectId anOid)
			throws InvalidObjectIdException, CommunicationException,
			InvalidValueException {
		// Subclasses that support non-cached reads must override this.
		throw new InvalidObjectIdException();
	}

}
