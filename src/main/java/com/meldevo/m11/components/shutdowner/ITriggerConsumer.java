package com.meldevo.m11.components.shutdowner;

import com.meldevo.m11.arch.event.Event;

/**
 * Receives the results of trigger conditions.
 */
public interface ITriggerConsumer
{
	/**
	 * Called when a trigger condition occurs.
	 * 
	 * @param event
	 *			The event that met the trigger condition
	 * @param id
	 *			The id associated with the trigger
	 */
	void triggerOccurred(Event event, int id);

	/**
	 * Called when a trigger condition is canceled.
	 * 
	 * @param event
	 *			The event whose trigger was canceled
	 */
	void triggerCanceled(Event event);	
}
