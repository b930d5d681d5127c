/*
 * Reports a product version read once from permanent storage under the key "VersionNum" for the
 * given component, as a read-only data object. Both getValue overloads return the instance's own
 * value; writes are rejected, availability is always true, and no allowed values or formatter are
 * offered.
 */
package com.meldevo.m11.components.picard;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.IAllowedValues;
import com.meldevo.m11.arch.datasource.IAvailability;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.arch.storage.IPermanentStorage;

/**
 * IDataObject for product version
 *
 */
public class ProductVersion implements IDataObject
{

	private static final String kVersionName = "VersionNum";
	private IPermanentStorage thePermanentStorage;
	private ComponentID theComponentID;
	/**
	 * Used when the storage read throws, including a ClassCastException from a stored non-String
	 * value.
	 */
	public static final String theDefaultVersion = "1.0.0.000";
	/**
	 * Static and reassigned by every constructor, so it holds the last value read; each instance
	 * reports its own.
	 */
	public static String theProductVersion;
	private String theVersion;

	ProductVersion(IPermanentStorage persistStorage, ComponentID compid) {
		thePermanentStorage = persistStorage;
		theComponentID = compid;
		try {
			// If readData returns null without throwing, the cast succeeds and null is reported
			// rather than the default.
			theProductVersion = theVersion = (String) thePermanentStorage.readData(theComponentID, kVersionName);
		}
		catch(Exception e) {
			theProductVersion = theVersion = theDefaultVersion;
		}
	}
	
	@Override
	public Object getValue(ObjectId oid) throws CommunicationException
	{
		return theVersion;
	}

	@Override
	public Object getValue(ObjectId oid, Object val) throws CommunicationException
	{
		return getValue(oid);
	}

	@Override
	public void setValue(ObjectId oid, Object val, SetResult result) throws InvalidValueException, CommunicationException
	{
		// All writes fail, so the version changes only by constructing a new instance.
		throw new InvalidValueException();
	}

	@Override
	public IAvailability getAvailability(ObjectId oid)
	{
		return new Availability(true);
	}

	@Override
	public IAllowedValues getAllowedValues(ObjectId oid)
	{
		return null;
	}

	@Override
	public IFormatter getFormatter(ObjectId oid)
	{
		return null;
	}

}
