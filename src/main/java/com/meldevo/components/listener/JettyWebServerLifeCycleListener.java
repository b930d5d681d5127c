package com.meldevo.components.listener;

import com.meldevo.datamodel.IWebServerLifeCycleListener;

import org.eclipse.jetty.util.component.LifeCycle;

/**
 * Follows the web server's Jetty life cycle, for the components that wait for the server to be
 * started. Its callers are the web server thread and the UPS link.
 */
public class JettyWebServerLifeCycleListener implements LifeCycle.Listener, IWebServerLifeCycleListener
{
	/**
	 * volatile because the web server thread writes the flag and the UPS link thread reads it.
	 */
	private volatile boolean started = false;

	@Override
	public void lifeCycleStarted(LifeCycle event)
	{
		started = true;
	}

	@Override
	public void lifeCycleStopping(LifeCycle event)
	{
		// Cleared when stopping begins, so isStarted is false during shutdown as well as after a
		// failure.
		started = false;
	}

	@Override
	public void lifeCycleFailure(LifeCycle event, Throwable cause)
	{
		started = false;
	}

	public boolean isStarted()
	{
		return started;
	}
}
