/*
 * Keeps the serial protocol choice in permanent storage under one key, as the text "Smart" or
 * "Simple", and presents it as Integer 1 or 2. getNonCachedData reads storage and maps the text to
 * those numbers. getData selector 0 fills the cache from that read on first use. setData accepts
 * only the strings "1" or "2", writes the matching text, then updates the cache and notifies the
 * state monitor.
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
import com.meldevo.m11.components.PowerSource.Interfaces.IDataObjectManager;
import com.meldevo.m11.components.PowerSource.Interfaces.IStateMonitor;
import com.meldevo.m11.components.PowerSource.NotInitializedException;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.util.OEMDebug.OEMDebug;

//Gives the ability to view and set the Comm Protocol (Smart or Simple).
public class ProtocolType extends BaseDataObject implements IDataObject
{
	private IStateMonitor theStateMonitor = null;
	private IDataObjectManager theDataObjectManager = null;
	private IPermanentStorage thePermanentStorage = null;
	private ComponentID theComponentId = null;
	/**
	 * Null until a storage read succeeds through selector 0 or a set completes; selector 1 reports
	 * availability from this alone.
	 */
	private Integer theCachedValue = null;
    
    private static final ObjectId kObjectId = com.meldevo.m11.ds.powersource.communication.serial.ProtocolType.kOid;
	private static final String kDataObjectName = "ProtocolType";
	private static final String kConfigurationKey = "SignalingType";
	/**
	 * Integer codes returned to callers; their string forms "1" and "2" are the only inputs
	 * setData accepts.
	 */
	private static final Integer kSmart = new Integer(1);
	private static final Integer kSimple = new Integer(2);

	public ProtocolType(IConfiguration aConfiguration, IStateMonitor stateMonitor,
	                    IDataObjectManager aDataObjectManager)
	{
		theStateMonitor = stateMonitor;
		theDataObjectManager = aDataObjectManager;
		thePermanentStorage = aConfiguration.getPermanentStorage();
		theComponentId = aConfiguration.getComponentId();

        setDataObjectName(kDataObjectName);
		addSupportedOid(kObjectId);
	}
	public GetResult getData(ObjectId oid, int data) throws InvalidObjectIdException, NotInitializedException
	{
		GetResult result = null;

		if ((oid != null) && oid.equals(kObjectId))
	    {
            result = new GetResult();
	    	switch(data)
	    	{
				case 0:
					// Loads lazily on the first request. Any exception from the storage read is
					// swallowed and traced, and the returned result replaces the one created
					// above.
					if (theCachedValue == null)
					{
						try
						{
						result = getNonCachedData(kObjectId);
						theCachedValue = (Integer)result.getValue();
						}
						catch (Exception e)
						{
							DEBUG.Trace("ProtocolType Exception");

						}

					}
					// If storage had no valid entry, theCachedValue is still null here, and an
					// error result is returned.
					if (theCachedValue != null)
					{
						// Hands out a fresh Integer rather than the cached instance.
						result.setValue(new Integer(theCachedValue.intValue()));
					}
					else
					{
						result.setError();
					}
					break;
				case 1:
					// Does not trigger a storage read, so before any selector 0 call or set it
					// reports unavailable even when storage holds a valid entry.
					result.setValue(new Availability(this.theCachedValue != null));
					break;
				default:
					result.setError();
					break;
			}
			return result;
	    }
	    else
	    {
	    	throw new InvalidObjectIdException();
	    }
    }
	public GetResult getNonCachedData(ObjectId oid) throws InvalidObjectIdException, CommunicationException
	{
		String response = null;

		if ((oid != null) && oid.equals(kObjectId))
	    {
            GetResult result = new GetResult();
			try
			{
				// A storage exception is swallowed and leaves response null, which becomes an
				// error result below.
				response = (String)thePermanentStorage.readData(theComponentId, kConfigurationKey);
			}
			catch (StorageEntryException storageException)
			{

			}
			// Only the exact texts "Smart" and "Simple" map to a value; an empty string, different
			// capitalisation or anything else gives an error.
			if (response == null)
			{
				result.setError();
			}
			else if (response.equals("Smart"))
			{
				result.setValue(kSmart);
			}
			else if (response.equals("Simple"))
			{
				result.setValue(kSimple);
			}
			else
			{
				result.setError();
			}
			return result;
	    }
	    else
	    {
	    	throw new InvalidObjectIdException();
	    }
    }
	public void setData(ObjectId oid, Object data, SetResult result) throws InvalidObjectIdException, CommunicationException, InvalidValueException
	{
		String response = null;
		String temp = null;


	    if ((oid != null) && oid.equals(kObjectId))
		{
			// equals is called on data with a String argument, so only the strings "1" or "2"
			// pass. An Integer 1, for example, is rejected.
			if (data == null ||
			    !(data.equals(kSmart.toString()) || data.equals(kSimple.toString())))
			{
				throw new InvalidValueException();
			}
			// After the check above only "1" or "2" can arrive here, so the else branch always
			// means "2", which maps to Simple.
			if (data.equals("1"))
			{
				temp = new String("Smart");
			}
			else
			{
				temp = new String("Simple");
			}
			try
			{
				// Storage is written before the cache. A failed write marks the result
				// unsuccessful and throws, leaving the cache unchanged.
				thePermanentStorage.writeData(theComponentId, kConfigurationKey, temp);
			}
			catch (StorageEntryException storageException)
			{
				DEBUG.Trace("ProtocolType Storage Entry Exception");
				result.setSuccessful(false);
				throw new CommunicationException(storageException);
			}


			// Because data is a String and the cache holds an Integer, this equals test is false
			// whenever the cache is set, so each accepted set refreshes the cache and notifies.
			if ((theCachedValue == null) || !data.equals(theCachedValue))
			{
				temp = new String(data.toString());
				// Parses "1" or "2" into the matching Integer code.
				theCachedValue = new Integer(temp);
				theStateMonitor.dataChangeNotify(kObjectId, theCachedValue);

				response = null;
			}
			result.setSuccessful(true);
	    }
	    else
	    {
	    	throw new InvalidObjectIdException();
	    }
    }

    /**
     * Returns true for any non-null string of 1 to 32 characters, and logs the rejected value when
     * OEM debugging is on.
     */
    private boolean validateResponse(String response)
	{
        boolean isValid = true;
		if ((response == null) || (response.length() == 0) ||
		    (response.length() > 32))
		{
            if (OEMDebug.OEM)
            {
                OEMDebug.log("ProtocolType unknown response "+response);
            }
			isValid = false;
		}
		return isValid;
	}
}
