package com.meldevo.m11.components.AgentCommunication.Interfaces;

import java.util.Vector;

/**
 * The Interface IACMEventDispatcher is used to register Listeners for the
 * Events of the given event sources.
 */
public interface IACMEventDispatcher
{
	/**
	 * Takes a raw Vector of event source ids; the listener is registered for events from each
	 * listed source.
	 */
	public void addEventListener(IACMEventListener listener, Vector eventSourceIds);
}
