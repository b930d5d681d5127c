package com.meldevo.m11.components.PowerSource.Interfaces;

import java.util.Vector;

/**
 * Interface to IDataObjectManager, which hold all DataObjects
 */
public interface IDataObjectManager {
	/**
	 * Starts managing the data objects added so far.
	 */
	public void start();

	/**
	 * Stops managing them; start may be called again afterwards.
	 */
	public void stop();

	/**
	 * Add DataObjects
	 * 
	 * @param dataObjects
	 *            Vector of DataObjects
	 */
	public void addDataObjects(Vector dataObjects);
}
