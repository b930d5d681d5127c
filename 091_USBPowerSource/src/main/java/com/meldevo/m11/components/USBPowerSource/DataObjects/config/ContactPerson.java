/*
 * Serves the contact-person text as one readable and writable data object, persisted in permanent
 * storage under a fixed key and mirrored in theCachedValue. getData fills the cache from
 * getNonCachedData on the first value request and afterwards answers from the cache alone. setData
 * writes a changed value to storage before updating the cache. Both paths accept only non-null
 * strings of at most 32 characters, and a stored entry that is missing or rejected reads back as
 * kDefaultValue.
 */
package com.meldevo.m11.components.USBPowerSource.DataObjects.config;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.arch.storage.StorageEntryException;
import com.meldevo.m11.components.USBPowerSource.BaseDataObject;
import com.meldevo.m11.components.USBPowerSource.DataChange;
import com.meldevo.m11.components.USBPowerSource.Formatters.SimpleFormatter;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IConfiguration;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IWritableDataObject;
import com.meldevo.m11.components.USBPowerSource.NotInitializedException;
import com.meldevo.m11.debug.DEBUG;

/**
 * This class implements a string data object for the contact person
 *  
 */ 
public class ContactPerson extends BaseDataObject implements IReadableDataObject, IWritableDataObject
{

	/**
	 * reference to the permanent storage
	 */
	private IPermanentStorage thePermanentStorage;

	/**
	 * component id necessary for permanent storage access
	 */
	private ComponentID theComponentId;

	/**
	 * the cached value
	 */
	private String theCachedValue;


	/**
	 * Also serves as kConfigurationKey, so this name is the permanent-storage key too; renaming it
	 * changes where the value is stored.
	 */
	private static final String kDataObjectName = "ContactPerson";
	private static final ObjectId kObjectId = com.meldevo.m11.ds.powersource.identification.ContactPerson.kOid;
	private static final String kConfigurationKey = kDataObjectName;
	/**
	 * Returned by getNonCachedData when the storage entry is missing or fails validateResponse.
	 */
	private static final String kDefaultValue = "";
	

	/**
	 * constructor of the ContactPerson data object
	 * 
	 * @param conf reference to configuration data object access
	 */
	public ContactPerson( IConfiguration conf )
	{
		this.thePermanentStorage = conf.getPermanentStorage();
		this.theComponentId = conf.getComponentId();
		
		this.setDataObjectName(kDataObjectName);
		
		// set supported object ids
		this.addSupportedOid(kObjectId);
	}
	
	public GetResult getData(ObjectId id, int infoType)	throws InvalidObjectIdException, NotInitializedException 
	{
		if ( !supportsOid(id) )
		{ DEBUG.Trace("ContactPerson invalid oid exception");
			throw new InvalidObjectIdException();
		}
		
		GetResult gr = new GetResult();
		switch ( infoType )
		{
			case 0: // value
				// Storage is read only while the cache is still null; once it is filled, later
				// calls answer from the cache alone.
				if (theCachedValue == null)
				{
					try
					{
						// An exception here is swallowed and leaves the cache null, so the result
						// holds a null value without setError being called.
						gr = getNonCachedData(kObjectId);
						theCachedValue = (String) gr.getValue();	
					}
					catch (Exception e) {}
				}
				gr.setValue(theCachedValue);

				break;

			// Reports kNotAvailable until a value request or setData has filled the cache,
			// whatever storage holds.
			case 1: // availability
				gr.setValue(null == theCachedValue ? kNotAvailable : kAvailable);
				break;

			case 3: // data formatter
				gr.setValue(new SimpleFormatter(this));
				break;
					
			default:
				gr.setError();
				break;
		}
		return gr;
	}

    public GetResult getNonCachedData(ObjectId id) throws InvalidObjectIdException, CommunicationException, InvalidValueException
    {
        if (!supportsOid(id))
		{ DEBUG.Trace("ContactPerson invalid oid exception");
			throw new InvalidObjectIdException();
		}

        GetResult gr = new GetResult();
		String value = kDefaultValue;
	
		try
		{
			value = (String)thePermanentStorage.readData(theComponentId,kConfigurationKey);
            // Example: a stored 40-character string exceeds the limit and is replaced by the
            // default.
            if ( !validateResponse(value))
            {
                value = kDefaultValue;
            }
		}
		catch (StorageEntryException e) {}

		gr.setValue(value);

		return gr;
    }

	public DataChange setData(ObjectId oid, Object obj, SetResult setRes)
			throws InvalidObjectIdException, CommunicationException, InvalidValueException
	{
		if ( !supportsOid(oid) )
		{ DEBUG.Trace("ContactPerson invalid oid exception");
			throw new InvalidObjectIdException();
		}
		
		// A null setRes, a null or non-String value, or text over 32 characters raises
		// InvalidValueException before storage is touched.
		if ( null == setRes || null == obj || !(obj instanceof String) || !validateResponse((String)obj) )
		{
			DEBUG.Trace("ContactPerson Verification failed");
			throw new InvalidValueException();
		}
		
		String	newValue = (String) obj;
		DataChange pc	= null;
		try
		{
			// create the property change
			if ( (null == theCachedValue) || (!newValue.equals(theCachedValue)) )
			{
				// Storage is written only when the cache is empty or differs, and before the cache
				// is updated, so the cache always matches what was persisted. Repeating the same
				// text returns a null DataChange but still reports success.
				thePermanentStorage.writeData(theComponentId,kConfigurationKey,newValue);
				theCachedValue = newValue;
				pc = new DataChange(oid, theCachedValue);
			}
			setRes.setSuccessful(true);	
		}
		catch(StorageEntryException e)
		{
			DEBUG.Trace("ContactPerson Storage Entry Exception");
			// No exception propagates here; the caller sees only the failed SetResult and a null
			// DataChange.
			setRes.setSuccessful(false);
		}

		return pc;
	}

    /**
     * Lengths 0 to 32 pass, 33 fails, and null always fails.
     */
    private boolean validateResponse(String response)
    {
		if (null == response || response.length() > 32)
		{
			return false;
		}

		return true;
    }		
}
