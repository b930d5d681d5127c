/*
 * Defines a data object that is read by ObjectId, optionally with an extra aux argument, and
 * written with the outcome reported through a SetResult. Each object also reports its
 * availability, allowed values and formatter.
 */
package com.meldevo.m11.components.picard;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.IAllowedValues;
import com.meldevo.m11.arch.datasource.IAvailability;
import com.meldevo.m11.arch.datasource.SetResult;

public interface IDataObject {
	public Object getValue(ObjectId oid) throws CommunicationException;
	public Object getValue(ObjectId oid, Object aux) throws CommunicationException;
	public void setValue(ObjectId oid, Object value, SetResult result)
	throws InvalidValueException, CommunicationException;
	public IAvailability getAvailability(ObjectId oid);
	/**
	 * May return null, as CurrentTimestamp does.
	 */
	public IAllowedValues getAllowedValues(ObjectId oid);
	public IFormatter getFormatter(ObjectId oid);
}
