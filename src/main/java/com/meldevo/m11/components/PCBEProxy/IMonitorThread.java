/*
 * Receives the events that JobDispatcher forwards to the monitor thread it started for a job.
 */
package com.meldevo.m11.components.PCBEProxy;

import com.meldevo.m11.arch.event.Event;

public interface IMonitorThread
{
	public void handleEvent(Event e);
}
