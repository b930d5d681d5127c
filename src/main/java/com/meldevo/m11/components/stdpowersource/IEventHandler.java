/*
 * Pairs a trigger object id with an action run for an Event.
 */
package com.meldevo.m11.components.stdpowersource;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;

public interface IEventHandler {
	public ObjectId getTriggerObjectId();
	public void execute(Event event);

}
