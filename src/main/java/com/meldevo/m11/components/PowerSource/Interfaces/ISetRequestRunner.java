package com.meldevo.m11.components.PowerSource.Interfaces;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.SetResult;

/**
 * Asynchronously execute Sets on an object.
 */
public interface ISetRequestRunner extends IBaseRunner {
	/**
	 * A request to set the value described in oid. The oid is then set to
	 * newValue oid will not be set to a cached value (subsequent get doesn't
	 * get newValue). oid's value is sent via the callback when setting
	 * completes.
	 * 
	 * @param oid
	 *            Identifies the object being set.
	 * @param newValue
	 *            the value that the oid is being set to.
	 * @param callback
	 *            the target for the result.
	 * @param dataObject
	 *            the data object the set is executed on.
	 */
	public void insert(ObjectId oid, Object newValue, SetResult callback,
			IDataObject dataObject);
}
