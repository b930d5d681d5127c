package com.meldevo.m11.components.PowerSource.Interfaces;

/**
 * Update a dataobject's status at a predetermined time interval.
 */
public interface IDataObjectRunner extends IBaseRunner {
	/**
	 * Insert an object to be managed.
	 */
	public void insert(IUpdatable updatable);
}
