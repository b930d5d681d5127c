/*
 * Keeps one location string of up to 32 characters in permanent storage under the component ID,
 * together with an in-memory copy. getData key 0 serves the copy and fills it from storage through
 * getNonCachedData when it is empty. setData writes storage first, then updates the copy and
 * notifies the state monitor only when the string changed.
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
import com.meldevo.m11.ds.powersource.identification.Location;

public class ContactLocation extends BaseDataObject implements IDataObject
{
	private String theCurrentValue = null;
	private IStateMonitor theStateMonitor;
	private IPermanentStorage thePermanentStorage;
	private ComponentID theComponentId;
	
	private static final ObjectId kObjectId = Location.kOid; 

	private static final String kConfigurationKey = "ContactLocation";
	
	private static final String kDataObjectName = "ContactLocation";
	private static final String kDefaultValue = "";
	
	/**
	 * Null until a storage read succeeds or setData stores a value; a null cache makes getData key
	 * 0 read storage again.
	 */
	private String theCachedValue;
	
	public ContactLocation(IConfiguration configuration, IStateMonitor theStateMonitor)
	{
		super();
		this.theStateMonitor = theStateMonitor;
		
		this.thePermanentStorage = configuration.getPermanentStorage();
		this.theComponentId = configuration.getComponentId();
		
		setDataObjectName(kDataObjectName);

		addSupportedOid(kObjectId);
	}
	
	public GetResult getData(ObjectId id, int key) throws InvalidObjectIdException, NotInitializedException
	{
		if (id == null || 
				!id.equals(kObjectId) )
		{
			throw new InvalidObjectIdException();
		}
		
		GetResult result = new GetResult();
		String value ;

		// Key 0 yields the location, key 1 yields availability, and any other key yields an error
		// result.
		switch(key)
		{
		case 0:
			if (theCachedValue == null)
			{
				try
				{
					result = getNonCachedData(kObjectId);
					theCachedValue = (String) result.getValue();						
				}
				catch (Exception e)
				{
					// The failure is only traced; the cache stays null and an error result is
					// returned below.
					DEBUG.Trace("ContactLocation Exception");
				}					
			}
			if (theCachedValue != null)
			{
				value = new String(theCachedValue);
				result.setValue(value);
			}
			else
			{
				result.setError();
			}
			break;			
			
		case 1:
			// Availability stays false until key 0 has loaded the value or setData has stored one.
			result.setValue(new Availability(theCachedValue != null));
			break;
			
		default:
			result.setError();
			break;
		}
		
		return result;
	}

	/**
	 * Reads storage directly without touching the cache. On StorageEntryException the value stays
	 * kDefaultValue, which still goes through the length check.
	 */
	public GetResult getNonCachedData(ObjectId id) throws InvalidObjectIdException, CommunicationException
	{
		if (id == null || 
				!id.equals(kObjectId))
		{
			throw new InvalidObjectIdException();
		}
		
		GetResult result = new GetResult();
		String value = kDefaultValue;

		try
		{
			value = (String) thePermanentStorage.readData(this.theComponentId, kConfigurationKey);
		}
		catch (StorageEntryException e)
		{		
		}
		
		if (verifyValue(value))
		{
			result.setValue(value);
		}
		else
		{
			result.setError();
		}
		
		return result;
	}

	/**
	 * A null value or a value over 32 characters throws InvalidValueException before storage is
	 * touched. A failed write marks the result unsuccessful and throws CommunicationException. In
	 * all three cases the cache is left unchanged.
	 */
	public void setData(ObjectId id, Object value, SetResult result) throws InvalidObjectIdException, CommunicationException, InvalidValueException 
	{
		if (id == null || 
				!id.equals(kObjectId))
		{
			throw new InvalidObjectIdException();
		}
		
		if (value == null)
		{
			DEBUG.Trace("Verification failed");
			throw new InvalidValueException();
		}
		
		String tempStr = (String)value;
		
		// Length verification
		if (!verifyValue(tempStr))
		{
			throw new InvalidValueException();
		}
		
		String key = kConfigurationKey;
		String cache = theCachedValue;
		
		try
		{
			thePermanentStorage.writeData(this.theComponentId, key, tempStr);			
		}
		catch (StorageEntryException e) 
		{
			DEBUG.Trace("ContactLocation Storage Entry Exception");
			result.setSuccessful(false);
			throw new CommunicationException();
		}
		// Storage is rewritten even when the value matches the copy; only the cache update and the
		// notification depend on a change. Example: with copy "Hall", setting "Hall" writes
		// without notifying.
		if (cache == null || !(((String)value).equals(cache)))
		{
			theCachedValue = (String)value;			
			theStateMonitor.dataChangeNotify(kObjectId, theCachedValue);
		}
		result.setSuccessful(true);
	}
	
	/**
	 * Verifies value data length.
	 */
	private boolean verifyValue(String value)
	{
		boolean valid = true;
		// Length
		if (value.length() > 32)
		{
			valid = false;
		}
		
		return valid;
	}
}
