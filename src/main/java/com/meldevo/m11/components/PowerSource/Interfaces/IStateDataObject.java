package com.meldevo.m11.components.PowerSource.Interfaces;

import com.meldevo.m11.arch.ObjectId;

import java.util.Vector;

/**
 * Generic system framework interface for handling datachanges
 */
public interface IStateDataObject {

	/**
	 * Notification of changed data object inID - the affected ID newData - the
	 * new data object
	 */
	Vector dataChangeNotify(ObjectId inID, Object newData);
}
