/*
 * Stores one Boolean enable setting for a single object id in permanent storage, keyed by
 * component id, with an in-memory Boolean cache in front. A value read with an empty cache loads
 * through getNonCachedData, which gives false when storage raises StorageEntryException. setData
 * validates the request, writes to storage when the value is new or the cache is empty, then
 * updates the cache and reports a DataChange. Availability is taken from the cache alone, so it is
 * false until a read or a set fills it.
 */
package com.meldevo.m11.components.USBPowerSource.DataObjects.config;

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
import com.meldevo.m11.components.USBPowerSource.BaseDataObject;
import com.meldevo.m11.components.USBPowerSource.DataChange;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IConfiguration;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IWritableDataObject;
import com.meldevo.m11.components.USBPowerSource.NotInitializedException;
import com.meldevo.m11.debug.DEBUG;

public class ContactViolationEnable4 extends BaseDataObject implements IReadableDataObject,IWritableDataObject
{
	private String theCurrentValue = null;
	private IPermanentStorage thePermanentStorage;
	private ComponentID theComponentId;
	private static final ObjectId kObjectId = com.meldevo.m11.ds.environment.contacts.ContactViolationEnable4.kOid;
	private static final String kConfigurationKey = "ContactViolationEnable4";
	private static final String kDataObjectName = "ContactViolationEnable4";
	private static final boolean kDefaultValue = false;
	/**
	 * Null until a load or set succeeds; both getData and setData treat null as unknown.
	 */
	private Boolean theCachedValue = null;
	
	/**
	 * Reads storage and component id from the configuration and registers the name and kObjectId
	 * with the base class.
	 */
	public ContactViolationEnable4(IConfiguration config)
	{
		thePermanentStorage = config.getPermanentStorage();
		this.theComponentId = config.getComponentId();
		this.setDataObjectName(kDataObjectName);
        this.addSupportedOid(kObjectId);
	}
	
	public GetResult getData(ObjectId oid, int feature)
			throws InvalidObjectIdException, NotInitializedException
	{
		
		// A null or foreign object id is rejected before any storage access.
		if((null == oid) || (!oid.equals(kObjectId)))
		{
			throw new InvalidObjectIdException();
		}
        GetResult result = new GetResult();
        switch(feature)
        {
        	case 0: // value
        		// Storage is read only while the cache is empty; later value reads reuse the
        		// cached Boolean.
        		if(null == theCachedValue)
        		{
        			try
        			{
        				result = this.getNonCachedData(kObjectId);
        				theCachedValue =  (Boolean)result.getValue();
        			}
        			catch(Exception e)
        			{
        				// Any failure, such as a stored value that is not a Boolean, is traced and
        				// a fresh error result is returned at once, leaving the cache null.
        				DEBUG.Trace("ContactViolationEnable4 Exception");
        				result = new GetResult();
        				result.setError();
        				return result;
        			}
        		}
        		
        		Boolean i = new Boolean(theCachedValue.booleanValue());
        		result.setValue(i);
        		break;
        	case 1: // availability
                // Does not load anything: a new object reports unavailable until feature 0 is read
                // or setData succeeds.
                Availability availability = new Availability(theCachedValue != null);
                result.setValue(availability);        		
        		break;
        	default:
        		// Unknown feature numbers yield an error result instead of an exception.
        		result.setError();        		
        		break;
        }
        return result;
	}
	public GetResult getNonCachedData(ObjectId oid)
			throws InvalidObjectIdException, CommunicationException
	{
		if((null == oid) || (!oid.equals(kObjectId)))
		{
			throw new InvalidObjectIdException();
		}
        GetResult result = new GetResult();
        // False is kept if the read raises StorageEntryException; this method leaves the cache
        // alone.
        Boolean i = new Boolean(kDefaultValue);
        try
        {
        	i = (Boolean)thePermanentStorage.readData(this.theComponentId,kDataObjectName);
        }
        catch(StorageEntryException se)
        {
        }
		result.setValue(i);
		return result;
	}
	public DataChange setData(ObjectId oid, Object data, SetResult setResult)
			throws InvalidObjectIdException,
			CommunicationException, InvalidValueException
	{
		if((null == oid) || (!oid.equals(kObjectId)))
		{
			throw new InvalidObjectIdException();
		}
		// Null or non-Boolean data is rejected before cache or storage is touched.
		if((null == data) || 
		   !(data instanceof Boolean) )
		{
			throw new InvalidValueException();
		}
		Boolean newEnable = (Boolean) data;
		DataChange result = null;
		try
		{
			// Example: setting false twice writes once; the second call returns null instead of a
			// DataChange and setResult still reports success.
			if((null == theCachedValue) || (!newEnable.equals(theCachedValue)))
			{
				// Because storage is written before the cache, a failed write keeps the old cached
				// value.
				thePermanentStorage.writeData(this.theComponentId, kConfigurationKey, data);
				theCachedValue = newEnable;
				result = new DataChange(oid, theCachedValue);
			}
			setResult.setSuccessful(true);
		}
		catch(StorageEntryException se)
		{
			// A storage failure marks setResult unsuccessful and throws a CommunicationException
			// wrapping the cause.
			DEBUG.Trace("ContactViolationEnable4 Storage Entry Exception");
			setResult.setSuccessful(false);
			throw new CommunicationException(se);
		}
		return result;
	}	
}
