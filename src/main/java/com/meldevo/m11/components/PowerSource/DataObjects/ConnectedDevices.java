/*
 * Keeps four device strings of up to 32 characters in permanent storage under the component's ID,
 * with one storage key per object ID and one in-memory copy per device. getData serves key 0 from
 * that copy. When the copy is empty it fills it through getNonCachedData on the first request.
 * setData checks the new string and writes it to storage before touching the copy, and tells the
 * state monitor only when the string differs from the copy. Every method maps the four object IDs
 * to their keys and caches in the same device order.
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
import com.meldevo.m11.ds.powersource.dependentDevices.ConnectedDevice1;
import com.meldevo.m11.ds.powersource.dependentDevices.ConnectedDevice2;
import com.meldevo.m11.ds.powersource.dependentDevices.ConnectedDevice3;
import com.meldevo.m11.ds.powersource.dependentDevices.ConnectedDevice4;

public class ConnectedDevices extends BaseDataObject implements IDataObject
{
	private String theCurrentValue = null;
	private IStateMonitor theStateMonitor;
	private IPermanentStorage thePermanentStorage;
	private ComponentID theComponentId;
	
	private static final ObjectId kDevice1 = ConnectedDevice1.kOid;
	private static final ObjectId kDevice2 = ConnectedDevice2.kOid;
	private static final ObjectId kDevice3 = ConnectedDevice3.kOid;
	private static final ObjectId kDevice4 = ConnectedDevice4.kOid;

	private static final String kConfigurationKey1 = "ConnectedDevice1";
	private static final String kConfigurationKey2 = "ConnectedDevice2";
	private static final String kConfigurationKey3 = "ConnectedDevice3";
	private static final String kConfigurationKey4 = "ConnectedDevice4";
	
	private static final String kDataObjectName = "ConnectedDevices";
	private static final String kDefaultValue = "";
	
	/**
	 * One cache per device, null until a storage read succeeds or setData stores a value; a null
	 * cache is what sends getData back to storage.
	 */
	private String theCachedValue1;
	private String theCachedValue2;
	private String theCachedValue3;
	private String theCachedValue4;
	
	/**
	 * Storage and component ID are taken once from the configuration and used for every later read
	 * and write, and all four device IDs are registered as supported.
	 */
	public ConnectedDevices(IConfiguration configuration, IStateMonitor theStateMonitor)
	{
		super();
		this.theStateMonitor = theStateMonitor;
		
		this.thePermanentStorage = configuration.getPermanentStorage();
		this.theComponentId = configuration.getComponentId();
		
		setDataObjectName(kDataObjectName);

		addSupportedOid(kDevice1);
		addSupportedOid(kDevice2);
		addSupportedOid(kDevice3);
		addSupportedOid(kDevice4);
	}
	
	/**
	 * Null and any ID outside the four device IDs are rejected before the key is examined.
	 */
	public GetResult getData(ObjectId id, int key) throws InvalidObjectIdException, NotInitializedException
	{
		if (id == null || 
				(!id.equals(kDevice1) && 
				!id.equals(kDevice2) &&
				!id.equals(kDevice3) &&
				!id.equals(kDevice4) ))
		{
			throw new InvalidObjectIdException();
		}
		
		GetResult result = new GetResult();
		String value ;

		// Key 0 yields the device string. Key 1 yields an availability that is always true,
		// whatever the caches hold. Any other key yields an error result.
		switch(key)
		{
		case 0:
			if(id.equals(kDevice1))
			{
				if (theCachedValue1 == null)
				{
					try
					{
						result = getNonCachedData(id);
						// If storage returned an over-length value, getValue carries no string and
						// the cache stays null, so an error result is returned below.
						theCachedValue1 = (String) result.getValue();						
					}
					catch (Exception e)
					{
						DEBUG.Trace("ConnectedDevices Exception");
					}					
				}
				// Any exception above is only traced; a failed load leaves the cache null and
				// an error result is returned instead of a copy.
				if (theCachedValue1 == null)
				{
					result.setError();
					return result;
				}
				value = new String(theCachedValue1);
			}			
			else if(id.equals(kDevice2))
			{
				if (theCachedValue2 == null)
				{
					try
					{
						result = getNonCachedData(id);
						theCachedValue2 = (String) result.getValue();						
					}
					catch (Exception e)
					{
						DEBUG.Trace("ConnectedDevices Exception");
					}					
				}
				if (theCachedValue2 == null)
				{
					result.setError();
					return result;
				}
				value = new String(theCachedValue2);
			}
			else if(id.equals(kDevice3))
			{
				if (theCachedValue3 == null)
				{
					try
					{
						result = getNonCachedData(id);
						theCachedValue3 = (String) result.getValue();						
					}
					catch (Exception e)
					{
						DEBUG.Trace("ConnectedDevices Exception");
					}					
				}
				if (theCachedValue3 == null)
				{
					result.setError();
					return result;
				}
				value = new String(theCachedValue3);
			}
			else
			{
				if (theCachedValue4 == null)
				{
					try
					{
						result = getNonCachedData(id);
						theCachedValue4 = (String) result.getValue();						
					}
					catch (Exception e)
					{
						DEBUG.Trace("ConnectedDevices Exception");
					}					
				}
				if (theCachedValue4 == null)
				{
					result.setError();
					return result;
				}
				value = new String(theCachedValue4);
			}
			// Reached only when the chosen device's cache holds a string. The result may be the
			// object returned by getNonCachedData, now carrying the copied value.
			result.setValue(value);
			break;			
			
		case 1:
			result.setValue(new Availability(true));
			break;
			
		default:
			result.setError();
			break;
		}
		
		return result;
	}

	/**
	 * Reads straight from permanent storage and does not update any cache, so callers that want
	 * caching go through getData.
	 */
	public GetResult getNonCachedData(ObjectId id) throws InvalidObjectIdException, CommunicationException
	{
		if (id == null || 
				(!id.equals(kDevice1) && 
				 !id.equals(kDevice2) && 
				 !id.equals(kDevice3) && 
				 !id.equals(kDevice4)))
		{
			throw new InvalidObjectIdException();
		}
		
		GetResult result = new GetResult();
		// Stays kDefaultValue when storage raises StorageEntryException, because that exception is
		// ignored below. The default then passes through the same length check as a stored value.
		String value = kDefaultValue;

		String key = kConfigurationKey1;
		
		if (id.equals(kDevice1))
		{
			key = kConfigurationKey1;
		}
		else if (id.equals(kDevice2))
		{
			key = kConfigurationKey2;
		}
		else if (id.equals(kDevice3))
		{
			key = kConfigurationKey3;
		}
		else
		{
			key = kConfigurationKey4;
		}
		
		try
		{
			value = (String) thePermanentStorage.readData(this.theComponentId, key);
		}
		catch (StorageEntryException e)
		{		
		}
		
		// A stored string longer than 32 characters gives an error result instead of the value.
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

	public void setData(ObjectId id, Object value, SetResult result) throws InvalidObjectIdException, CommunicationException, InvalidValueException 
	{
		if (id == null || 
				(!id.equals(kDevice1) && 
				 !id.equals(kDevice2) && 
				 !id.equals(kDevice3) && 
				 !id.equals(kDevice4)))
		{
			throw new InvalidObjectIdException();
		}
		
		// Null is rejected before the cast; a value that is not a String would fail the cast with
		// ClassCastException.
		if (value == null)
		{
			DEBUG.Trace("Verification failed");
			throw new InvalidValueException();
		}
		
		String tempStr = (String)value;
		
		// Length verification
		if (!verifyValue(tempStr))
		{
			// A 33-character string is refused here, before storage is written, so neither storage
			// nor cache changes.
			throw new InvalidValueException();
		}
		
		String key = kConfigurationKey1 ;
		// cache only holds a copy of the field's reference for the comparison below. Assigning to
		// it would not change the field, which is why a second if-chain sets the matching field.
		String cache = theCachedValue1;
		
		if (id.equals(kDevice1))
		{
			key = kConfigurationKey1;
			cache = theCachedValue1;
		}
		else if (id.equals(kDevice2))
		{
			key = kConfigurationKey2;
			cache = theCachedValue2;
		}
		else if (id.equals(kDevice3))
		{
			key = kConfigurationKey3;
			cache = theCachedValue3;
		}
		else
		{
			key = kConfigurationKey4;
			cache = theCachedValue4;
		}
		
		// Storage is written first. If writing fails, the result is marked unsuccessful and
		// CommunicationException is thrown, leaving the cache unchanged and the monitor
		// uninformed.
		try
		{
			thePermanentStorage.writeData(this.theComponentId, key, tempStr);			
		}
		catch (StorageEntryException e) 
		{
			DEBUG.Trace("ConnectedDevices Storage Entry Exception");
			result.setSuccessful(false);
			throw new CommunicationException();
		}
		// Storage is rewritten even when the value equals the cache; only the cache update and the
		// notification are skipped. Example: with cache "A", setting "A" writes again without
		// notifying, while setting "B" stores it and calls dataChangeNotify(id, "B").
		if (cache == null || !(((String)value).equals(cache)))
		{
			if (id.equals(kDevice1))
			{
				theCachedValue1 = (String)value;
			}
			else if (id.equals(kDevice2))
			{
				theCachedValue2 = (String)value;
			}
			else if (id.equals(kDevice3))
			{
				theCachedValue3 = (String)value;
			}
			else
			{
				theCachedValue4 = (String)value;
			}
			
			theStateMonitor.dataChangeNotify(id, (String)value);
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
