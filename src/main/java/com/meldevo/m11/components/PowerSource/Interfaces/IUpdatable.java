package com.meldevo.m11.components.PowerSource.Interfaces;

import com.meldevo.m11.arch.InvalidValueException;

/**
 * Interface to updateable objects.
 */
public interface IUpdatable {
	/**
	 * Indicates dynamic object. Otherwise object is of dumpValue types
	 * (constants or enumerations).
	 */
	public boolean isDynamic();

	/**
	 * Update the object
	 */
	public void updateData() throws InvalidValueException;
}
