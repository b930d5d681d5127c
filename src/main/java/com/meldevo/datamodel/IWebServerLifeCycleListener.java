package com.meldevo.datamodel;

//
// Interface to the life cycle of the web server: the UPS link waits for it to be started before
// it hands on its first event.
//
public interface IWebServerLifeCycleListener {

	/**
	 * Callers poll this flag; no callback is offered for the start.
	 */
	public abstract boolean isStarted();
}
