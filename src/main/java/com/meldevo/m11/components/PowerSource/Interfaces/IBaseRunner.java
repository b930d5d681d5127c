package com.meldevo.m11.components.PowerSource.Interfaces;

/**
 * Base interface for runnable objects.
 */
public interface IBaseRunner {
	/**
	 * Start running.
	 */
	public void start();

	/**
	 * Stop running.
	 */
	public void stop();
}
