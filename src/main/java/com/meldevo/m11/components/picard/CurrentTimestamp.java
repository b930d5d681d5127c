/*
 * Supplies a read-only data object whose value is the current time. Each read builds a new Date,
 * writes are rejected, and it reports itself available with no allowed values or formatter.
 */
package com.meldevo.m11.components.picard;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.IAllowedValues;
import com.meldevo.m11.arch.datasource.IAvailability;
import com.meldevo.m11.arch.datasource.SetResult;

import java.util.Date;

public class CurrentTimestamp implements IDataObject 
{
	private IDataSourceContainer theDataSourceContainer;
	
	CurrentTimestamp(IDataSourceContainer theContainer)
	{
		theDataSourceContainer = theContainer;
	}
	
	/**
	 * A fresh Date is created on every call, so successive reads differ; the oid is not consulted.
	 */
	public Object getValue(ObjectId oid) throws CommunicationException {
		return new Date();
	}

	/**
	 * The aux argument is ignored and the read is delegated to the one-argument overload.
	 */
	public Object getValue(ObjectId oid, Object aux) throws CommunicationException {
		return getValue(oid);
	}
	
	/**
	 * Always throws before touching result, so no SetResult is filled in.
	 */
	public void setValue(ObjectId oid, Object value, SetResult result)
			throws InvalidValueException, CommunicationException {
		// this data object is read only
		throw new InvalidValueException();
	}

	public IAvailability getAvailability(ObjectId oid) {
		return new Availability(true);
	}

	public IAllowedValues getAllowedValues(ObjectId oid) {
		return null;
	}

	public IFormatter getFormatter(ObjectId oid) {
		return null;
	}
}
