/*
 * Wraps one boolean configuration setting, kept in permanent storage under a fixed key for this
 * component, as a data object with a lazy cache. The first getData element 0 call fills the cache
 * through getNonCachedData, which reads storage and substitutes false when the entry is missing.
 * Later calls answer from the cache, and element 1 tells whether it is filled. setData stores a
 * Boolean first, then refreshes the cache and notifies the state monitor when the value changed.
 */
package com.meldevo.m11.components.PowerSource.DataObjects;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.arch.storage.StorageEntryException;
import com.meldevo.m11.components.PowerSource.BaseDataObject;
import com.meldevo.m11.components.PowerSource.Interfaces.IConfiguration;
import com.meldevo.m11.components.PowerSource.Interfaces.IDataObject;
import com.meldevo.m11.components.PowerSource.Interfaces.IStateMonitor;
import com.meldevo.m11.components.PowerSource.NotInitializedException;
import com.meldevo.m11.debug.DEBUG;

public class ContactViolationEnable4
extends BaseDataObject
implements IDataObject
{
	private String theCurrentValue = null;
	private IStateMonitor theStateMonitor;
	private IPermanentStorage thePermanentStorage;
	private ComponentID theComponentId;
	/**
	 * Every method accepts only this id and throws InvalidObjectIdException for null or anything
	 * else.
	 */
	private static final ObjectId kObjectId = com.meldevo.m11.ds.environment.contacts.ContactViolationEnable4.kOid;
	private static final String kConfigurationKey = "ContactViolationEnable4" ;
	private static final String kDataObjectName = "ContactViolationEnable4" ;
	/**
	 * Returned when storage has no usable entry and readData throws StorageEntryException.
	 */
	private static final boolean kDefaultValue = false;
	/**
	 * Stays null until a load or set succeeds; a failed load leaves it null so the next getData
	 * retries.
	 */
	private Boolean theCachedValue;

	public ContactViolationEnable4(IConfiguration  configuration,
							IStateMonitor   stateMonitor
							)
	{
		theStateMonitor	= stateMonitor;
		thePermanentStorage = configuration.getPermanentStorage();
		// Together with kConfigurationKey, this id addresses the stored entry on each read and
		// write.
		theComponentId = configuration.getComponentId();

		setDataObjectName(kDataObjectName);
		addSupportedOid (kObjectId);
	}


	public GetResult getData (ObjectId dataObjectId, int elementId)
	throws InvalidObjectIdException,
	NotInitializedException
	{
		if (dataObjectId == null ||
			!( dataObjectId.equals (kObjectId)))
		{
			throw new InvalidObjectIdException();
		}

		GetResult result = new GetResult();

		switch (elementId) {

			case 0:

				if (theCachedValue == null) {
					try {
						// A failure here, including a ClassCastException for a stored non-Boolean,
						// leaves result as the empty GetResult and the cache null.
						result = getNonCachedData(kObjectId);
						theCachedValue = ((Boolean) result.getValue());
					} catch (Exception e) {
						DEBUG.Trace("ContactViolationEnable4 Exception");
					}
				}
				// If the load above failed, the cache is still null and the result is marked
				// as an error.
				if (theCachedValue != null) {
					// Reached both right after a first load and on later cached reads.
					result.setValue(new Boolean(theCachedValue.booleanValue()));
				} else {
					result.setError();
				}
				break;

		case 1:
			// Purely reports cache state and never loads, so it is false before the first
			// successful element 0 read or setData.
			result.setValue(new Availability (theCachedValue != null));
			break;

		default:
			// Any element id besides 0 and 1 yields an error result, not an exception.
			result.setError();
			break;
		}
		return result;

	}



	// getNonCachedData
	public GetResult getNonCachedData(ObjectId dataObjectId)
	throws InvalidObjectIdException,
	CommunicationException
	{

		if (dataObjectId == null ||
			!( dataObjectId.equals (kObjectId)))
		{
			throw new InvalidObjectIdException();
		}

		GetResult result = new GetResult();


		// ----
		// read the value from storage.  Fall back to the default if unsuccessful
		// ----
		Boolean delayValue = new Boolean(kDefaultValue);

		try {
			// Goes to storage on every call; the cache in this object is left alone.
			delayValue = (Boolean)thePermanentStorage.readData(
													theComponentId,
													kConfigurationKey);
		} catch (StorageEntryException e) {
			// Example: a missing entry returns false, which getData then caches as a normal value.
			delayValue = new Boolean(kDefaultValue);
		}

		result.setValue(delayValue);

		return result;

	}




	public void setData (ObjectId dataObjectId, Object value, SetResult result)
		throws InvalidObjectIdException,
		CommunicationException,
		InvalidValueException {

				if (dataObjectId == null ||
				!( dataObjectId.equals (kObjectId)))
				{
				throw new InvalidObjectIdException();
				}


				// Only Boolean values get through; null or, for example, a String is rejected
				// before storage is touched.
				if (value == null ||
				!(value instanceof Boolean ))
				{
				throw new InvalidValueException();
				}

				// -----
				// write the value to storage.  Throw an exception if unsuccessful
				// -----
				try {

					// Storage is written before the cache, so a rejected write never changes what
					// getData returns.
					thePermanentStorage.writeData(
									theComponentId,
									kConfigurationKey,
									value
								  );

				} catch (StorageEntryException e) {

				DEBUG.Trace(kDataObjectName + " Storage Entry Exception");
				// Failure is recorded in the result and then thrown; the cache and monitor are not
				// touched.
				result.setSuccessful (false);
				throw new CommunicationException();

				}


				// ----
				// update the cached value and notify the state monitor
				// ----

				Boolean newValue = (Boolean)value;

				// Example: the first set after construction always notifies, since the cache is
				// null; setting false twice notifies once.
				if ((theCachedValue == null) ||
				!(theCachedValue.equals (newValue))) {
				theCachedValue = newValue;
				theStateMonitor.dataChangeNotify (kObjectId, theCachedValue);
				}

				// Set even when no change was detected and no notification was sent.
				result.setSuccessful (true);
	}




}
