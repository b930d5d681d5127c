package com.meldevo.m11.components.PowerSource.Interfaces;

/**
 * Interface for threaded objects.
 */
public interface IPowerSourceThreadable {
	/**
	 * Thread entry routine.
	 */
	public void threadEntry();
}
