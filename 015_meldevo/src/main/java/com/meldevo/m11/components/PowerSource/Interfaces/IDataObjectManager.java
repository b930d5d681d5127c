package com.meldevo.m11.components.PowerSource.Interfaces;

import com.meldevo.m11.arch.CommunicationException;

import java.util.Vector;

/**
 * DataObjectManager must be realized this interface.
 */
public interface IDataObjectManager {

	/** Start process.
	 * 
	 */
	void start();

	/** Stop process.
	 * 
	 */
	void stop();

	/** add DataObjects.
	 * @param value Vector;
	 */
	void addDataObjects(Vector value);
	
	/** notify power state changed.
	 * @param obj Object
	 */
	boolean signalingSwitch(Object obj) throws CommunicationException;
}
