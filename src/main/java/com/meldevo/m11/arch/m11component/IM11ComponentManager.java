package com.meldevo.m11.arch.m11component;

import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.storage.ITemporaryStorage;

import java.util.Vector;

/**
 * Contract for the manager that owns M11 components. Components handed in are initialized and
 * wired when added, and a stopped component is dropped from management.
 */
public interface IM11ComponentManager
{
	/**
	 * Add all of the M11 components in the aVector parameter to the component manager.
	 */
	public void addM11Components(Vector aVector);
	/**
	 * Add all of the M11 components in the aVector parameter to the component manager.
	 */
	public void addM11Components(
		Vector aVector,
		ITemporaryStorage aTemporaryStorage); 

	/**
	 * Stop the execution of the M11 component identified by the parameter
	 */
	public void stopComponent(ComponentID aComponentID) throws InvalidValueException;
	/**
	 * Stops the execution of All M11 components managed by the M11 component manager.
	 */
	public void stopAllComponents();

}
