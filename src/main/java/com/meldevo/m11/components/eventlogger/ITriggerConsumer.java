package com.meldevo.m11.components.eventlogger;

import com.meldevo.m11.arch.event.Event;

/**
 * Receives events that matched a trigger.
 */
public interface ITriggerConsumer {
	/**
	 * This method is called when an event occurs.
	 * 
	 * @param event The trigger event
	 * @param delayTime The delay time configured for the trigger
	 */
	public void triggerOccurred(Event event, int delayTime);
	
	/**
	 * This method is called when an event is canceled.
	 * 
	 * @param event The event which is being canceled
	 */
	public void triggerCanceled(Event event);
}
