/*
 * An Event that also records whether it is informational, along with a string event key.
 * Constructors that take a formatter wrap it in an AdvancedGroupFormatter, so the text gets a
 * group and outlet prefix when the formatted object is an advanced group event; the other
 * constructors pass no formatter to Event.
 */
package com.meldevo.m11.components.psaggregator;

import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;

public class DetailedEvent extends Event {

	private static final long serialVersionUID = -1399668744764283722L;
	/**
	 * Set by every constructor and read through isInfoEvent.
	 */
	private boolean infoEvent = false; // are we a notify or alert?
	/**
	 * Stays "100" when one of the constructors without an eventId argument is used.
	 */
	private String eventId = "100"; // event key
	
	public DetailedEvent(ObjectId theObjectId, boolean theCriticality, IFormatter theFormatter, boolean infoEvent, String eventId) {
		// If theFormatter is itself an AdvancedGroupFormatter, the wrapper does not add the group
		// prefix a second time.
		super(theObjectId, theCriticality, new AdvancedGroupFormatter(theFormatter));
		this.infoEvent = infoEvent;
		this.eventId = eventId;
	}

	public DetailedEvent(ObjectId theObjectId, IFormatter theFormatter, boolean infoEvent, String eventId) {
		super(theObjectId, new AdvancedGroupFormatter(theFormatter));
		this.infoEvent = infoEvent;
		this.eventId = eventId;
	}

	public DetailedEvent(ObjectId theObjectId, boolean theCriticality, boolean infoEvent, String eventId) {
		super(theObjectId, theCriticality);
		this.infoEvent = infoEvent;
		this.eventId = eventId;
	}
	
	public DetailedEvent(ObjectId theObjectId, boolean infoEvent, String eventId) {
		super(theObjectId);
		this.infoEvent = infoEvent;
		this.eventId = eventId;
	}
	
	public DetailedEvent(ObjectId theObjectId, boolean theCriticality, IFormatter theFormatter, boolean infoEvent) {
		super(theObjectId, theCriticality, new AdvancedGroupFormatter(theFormatter));
		this.infoEvent = infoEvent;
	}

	public DetailedEvent(ObjectId theObjectId, IFormatter theFormatter, boolean infoEvent) {
		super(theObjectId, new AdvancedGroupFormatter(theFormatter));
		this.infoEvent = infoEvent;
	}

	public DetailedEvent(ObjectId theObjectId, boolean theCriticality, boolean infoEvent) {
		super(theObjectId, theCriticality);
		this.infoEvent = infoEvent;
	}
	
	public DetailedEvent(ObjectId theObjectId, boolean infoEvent) {
		super(theObjectId);
		this.infoEvent = infoEvent;
	}
	
	public boolean isInfoEvent() {
		return infoEvent;
	}

	public String getEventId() {
		return eventId;
	}
}
