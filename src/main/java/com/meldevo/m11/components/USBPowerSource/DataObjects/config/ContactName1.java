/*
 * Serves the contact name for device 1 as one readable and writable data object, persisted under a
 * fixed storage key and mirrored in theCachedValue. getData fills the cache from getNonCachedData
 * on the first value request and then hands out copies of it, while availability reports only
 * whether the cache is filled. setData validates the text, writes it to storage and only then
 * updates the cache, returning a DataChange only when the value changed. Reads and writes both
 * apply the 16-character limit of verifyValue, and a missing storage entry reads as "Device 1".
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
import com.meldevo.m11.components.MicroLinkPowerSource.DataChange;
import com.meldevo.m11.components.USBPowerSource.Formatters.SimpleFormatter;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IConfiguration;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IWritableDataObject;
import com.meldevo.m11.components.USBPowerSource.NotInitializedException;
import com.meldevo.m11.debug.DEBUG;

/**
 * This class implements a string data object for contact name for device 1
 */ 
public class ContactName1 extends BaseDataObject implements IReadableDataObject, IWritableDataObject
{
	private String theCurrentValue = null;

	private IPermanentStorage thePermanentStorage;
	private ComponentID theComponentId;

	private static final ObjectId kObjectId = com.meldevo.m11.ds.environment.contacts.ContactName1.kOid;
	private static final String kConfigurationKey = "ContactName1";
	private static final String kDataObjectName = "ContactName1";
	/**
	 * Used only when the storage read throws StorageEntryException; at 8 characters it passes
	 * verifyValue.
	 */
	private static final String kDefaultValue = "Device 1";


	/**
	 * Null until a value is read successfully or written; the value and availability answers of
	 * getData both depend on it.
	 */
	private String theCachedValue;


	/**
	 * constructor of the ContactName1 data object
	 * 
	 * @param configuration reference to configuration data object access
	 */
	public ContactName1(IConfiguration configuration)
	{
		this.thePermanentStorage = configuration.getPermanentStorage();
		this.theComponentId = configuration.getComponentId();

		this.setDataObjectName(kDataObjectName);
		
		// set supported object ids
		this.addSupportedOid(kObjectId);
	}

	public GetResult getData(ObjectId dataObjectId, int infoType)
		throws InvalidObjectIdException, NotInitializedException
	{
		if((null == dataObjectId) || !supportsOid(dataObjectId))
		{
			throw new InvalidObjectIdException();
		}

		GetResult getResult = new GetResult();

		switch(infoType)
		{
			case 0: // value
			{
				// first time calling -> read from permanent storage
                if (null == theCachedValue)
                {
                    try
                    {
                        // Only reached while the cache is null; once a value is cached, this
                        // method does not read storage again.
                        getResult = this.getNonCachedData(kObjectId);
                        theCachedValue = (String)getResult.getValue();
                    }
                    catch (Exception e)
                    {
                        // Exceptions are logged and swallowed; the null check below then turns
                        // them into an error result.
                        DEBUG.Trace("ContactName1 Exception");
                    }
                }
				if (null == theCachedValue)
				{
					getResult.setError();
					break;
				}
				// A new String copy is returned, so callers never receive the cached instance
				// itself.
				getResult.setValue(new String(theCachedValue));
				break;
			}
			case 1: // availability
			{
				// True only once the cache holds a value, even if storage already contains one.
				getResult.setValue(new Availability(theCachedValue != null));
				break;
			}	
			case 3: // data formatter
			{
				getResult.setValue(new SimpleFormatter(this));
				break;
			}
			default:
			{
				getResult.setError();
				break;
			}
		}
		
		return getResult;
	}

    public GetResult getNonCachedData(ObjectId dataObjectId) throws
    InvalidObjectIdException, CommunicationException,
    InvalidValueException
	{
		if((null == dataObjectId) || !supportsOid(dataObjectId))
		{
			throw new InvalidObjectIdException();
		}

		GetResult getResult = new GetResult();

		// Starting from the default keeps a value when the read fails with StorageEntryException.
		String value = kDefaultValue;
		
		try
		{
			value=(String)thePermanentStorage.readData(theComponentId, kConfigurationKey);
		}
		catch(StorageEntryException e0)
		{
		}
		// Stored text over 16 characters becomes an error result; it is neither truncated nor
		// replaced by the default.
		if(verifyValue(value))
		{
			getResult.setValue(value);
		}
		else
		{
			getResult.setError();
		}
		return getResult;
	}

	
	public DataChange setData(ObjectId oid, Object value, SetResult setResult)
		throws InvalidObjectIdException, CommunicationException, InvalidValueException
	{
		if((null == oid) || !supportsOid(oid))
		{
			throw new InvalidObjectIdException();
		}
	
		if(null == value)
		{
            DEBUG.Trace("Verification failed");
			throw new InvalidValueException();
		}
		
		// Callers must pass a String; any other type makes this cast throw ClassCastException.
		String newValue = (String)value;
		DataChange dataChange = null;
	
		// Example: a 16-character name passes, and a 17-character name raises
		// InvalidValueException before storage is touched.
		if (!verifyValue(newValue))
		{
			throw new InvalidValueException();
		}
	
		try
		{
			// create the property change
			if ( (null == theCachedValue) || (!newValue.equals(theCachedValue)) )
			{
				// write value to permanent storage
				thePermanentStorage.writeData(theComponentId, kConfigurationKey, newValue);
				// store the value
				theCachedValue = newValue;
				// Storage is written first, and only when the cache is empty or differs, so a
				// failed write leaves the cache unchanged. Repeating the current name returns a
				// null DataChange with success still set.
				dataChange = new DataChange(oid, theCachedValue);
			}
			setResult.setSuccessful(true);	
		}
		catch(StorageEntryException e)
		{
            DEBUG.Trace("ContactName1 Storage Entry Exception");
			setResult.setSuccessful(false);
			// After the SetResult is marked unsuccessful, the failure is also raised as
			// CommunicationException, so no DataChange is returned.
			throw new CommunicationException();
		}

		return dataChange;
	}
    private boolean verifyValue(String newValue)
    {
        boolean verify=true;
        // Only the length is checked; 0 to 16 characters pass.
        if(newValue.length()>16)
        {
            verify=false;
        }
        return verify;
    }
}
