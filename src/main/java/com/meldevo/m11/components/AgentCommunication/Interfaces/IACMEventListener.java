package com.meldevo.m11.components.AgentCommunication.Interfaces;

import com.meldevo.m11.arch.event.Event;

/**
 * The ACM EVENT listener interface is notified of the events delivered to it.
 */

public interface IACMEventListener
{
	/**
	 * Called with each event delivered to this listener.
	 */
	public void notifyEvent(Event agentEvent);
}
