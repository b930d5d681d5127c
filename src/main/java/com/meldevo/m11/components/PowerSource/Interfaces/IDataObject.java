package com.meldevo.m11.components.PowerSource.Interfaces;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.PowerSource.NotInitializedException;

import java.util.Enumeration;

/**
 * Interface encapsulating the data object mechanism.
 */
public interface IDataObject {
	/**
	 * Get object's name
	 */
	public String getDataObjectName();

	/**
	 * Get data object associated with an oid using specific caching options.
	 * 
	 * @param oid
	 *            ObjectID to fetch data for.
	 * @param option
	 *            Caching options.
	 */
	public GetResult getData(ObjectId oid, int option) throws InvalidObjectIdException,
			NotInitializedException;

	/**
	 * Get non-cached data object associated with an oid. This method will do a
	 * get operation to the device.
	 * 
	 * @param oid
	 *            ObjectID to fetch data for.
	 */
	public GetResult getNonCachedData(ObjectId oid) throws InvalidObjectIdException,
			CommunicationException;

	/**
	 * Executes a set for data object.
	 * 
	 * @param oid
	 *            ObjectID to fetch data for.
	 * @param object
	 *            The data. May be null.
	 * @param callback
	 *            SetResult object (passed from StartSet) that will receive the
	 *            results of this set operation.
	 */
	public void setData(ObjectId oid, Object object, SetResult callback)
			throws InvalidObjectIdException, CommunicationException, InvalidValueException;

	/**
	 * Enumerates the object IDs this data object answers for in getData, getNonCachedData and
	 * setData.
	 */
	public Enumeration getSupportedOids();
}
