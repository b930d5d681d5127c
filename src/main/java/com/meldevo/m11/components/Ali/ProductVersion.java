/*
 * Provides a read-only product version string loaded once from permanent storage, using key
 * kVersionName and the component ID passed to the constructor. If the read throws for any reason,
 * including a result that is not a String, the fixed default version is used instead. Both
 * getValue forms return the cached string, and setValue always throws InvalidValueException.
 */
package com.meldevo.m11.components.Ali;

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

public class ProductVersion implements IDataObject {
	private IPermanentStorage thePermanentStorage;
	private ComponentID theComponentID;
	private static final String kVersionName = "VersionNum";
	private String theProductVersion;
	/**
	 * Used only when the storage read throws.
	 */
	private final String theDefaultVersion = "9.1.1.000";

	
	ProductVersion(IPermanentStorage thePermanentStorage,ComponentID theComponentID)
	{
		this.thePermanentStorage = thePermanentStorage;
		this.theComponentID = theComponentID;
		try{
			// A successful read that returns null is kept as null; only an exception selects the
			// default.
			theProductVersion = (String)this.thePermanentStorage.readData(this.theComponentID, kVersionName);
		}catch(Exception e)
		{
			// The exception is swallowed without logging, so callers cannot tell a missing stored
			// value from a read error.
			theProductVersion = theDefaultVersion;
		}
	}
	
	@Override
	public Object getValue(ObjectId whichObject) throws CommunicationException {
		return theProductVersion;
	}
	
	public Object getValue(ObjectId id, Object element) throws CommunicationException
	{
		return getValue(id);
	}

	@Override
	public void setValue(ObjectId whichObject, Object newValue, SetResult theResult)
			throws InvalidValueException, CommunicationException {
		throw new InvalidValueException();
	}

	@Override
	public IAvailability getAvailability(ObjectId whichObject) {
		return new Availability(true);
	}

	@Override
	public IAllowedValues getAllowedValues(ObjectId whichObject) {
		return null;
	}

	@Override
	public IFormatter getFormatter(ObjectId whichObject) {
		return null;
	}
}
