/*
 * Declares a single callback method that hands one Event to its implementer.
 */
package com.meldevo.m11.components.ConsoleCommunication;

import com.meldevo.m11.arch.event.Event;

public interface IEventPostCallback
{

	public void postEvent ( Event theEvent );
}
