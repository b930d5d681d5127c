package com.meldevo.m11.components.commandfilerunner;

import com.meldevo.m11.arch.event.Event;

/**
 * Receives trigger activations and cancellations from a Trigger.
 */
public interface ITriggerConsumer {

	/**
	 * Event is the trigger that caused the event to occur.
	 * delay time is the amount of time from the trigger of the event
	 * until the true event is fired.
	 * @param event
	 * @param delay delay time
	 */
	void triggerOccurred(Event event, int delay);

 	void triggerCanceled(Event event);

}
