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
import com.meldevo.m11.components.MicroLinkPowerSource.DataChange;
import com.meldevo.m11.components.USBPowerSource.Formatters.SimpleFormatter;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IConfiguration;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IWritableDataObject;
import com.meldevo.m11.components.USBPowerSource.NotInitializedException;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.ds.powersource.identification.Location;

/** 
 * This data object allows & handles setting of the contact location string.
 * It is a client of the PermStorage service.
 */
public class ContactLocation
	extends BaseDataObject
	implements IReadableDataObject, IWritableDataObject
{
    /** reference to the permanent storage service */
    private IPermanentStorage thePermanentStorage;
    
    /** the instances component Id, needed mostly for callbacks to interfaces. */
    private ComponentID theComponentId;
    
    /** The cache for holding our currently known value. */
    private String theCachedValue;
    
    /** The data object name as defined by the spec */
    private static final String kDataObjectName="ContactLocation";
    
    /** The oid that this data object supports */
    private static final ObjectId kObjectId = Location.kOid;
    
	/** 
	 * The key against which the information is entered into non volatile storage.
	 */	 
	private static final String kConfigurationKey = "ContactLocation";
    
    /** Constructs a ContactLocation object
     *  @param aConfiguration - a reference to the Data Distribution service.
     */
    public ContactLocation(IConfiguration aConfiguration)
    {
        // keep a reference for our storage services.
        thePermanentStorage = aConfiguration.getPermanentStorage();
        // The component id and the key together address this object's entry in permanent storage.
        theComponentId = aConfiguration.getComponentId();
        
        // set the name of the data object and add the supported oid's
        setDataObjectName(kDataObjectName);
        // Every public method rejects any oid other than this one, so this registration decides
        // which requests reach the object at all.
        addSupportedOid(kObjectId);
    }
    
	// Define the default value here.  There is only one default value, not associated with a 
	// particular Oid as it is a blank string.
	private static final String kDefaultValue = "";

    /**
     * This will return the object currently Cached.
     * @param anOid the oid for which we want the data.
     * @param aView the view for which we want the data.
     * @return returns the object we currently have Cached.
     * @throws InvalidObjectIDException if we do not support this data object.
     */
    public GetResult getData(ObjectId anOid, int aView)
        throws InvalidObjectIdException, NotInitializedException
    {
        if (supportsOid(anOid) != true)
        {
            DEBUG.Trace("ContactLocation invalid oid exception");
            throw new InvalidObjectIdException();
        }

        // Construct the results
        GetResult lResult = new GetResult();

        switch (aView)
        {
            case 0: // internal view
				// Return the cached value after checking for null.
                if(theCachedValue == null)
                {
                    // Nothing to return but check Perm Storage to see if
                    // there is anything there.
                    try
                    {
						// A missing or invalid entry gives "", so the cache becomes non-null and
						// storage is not read again.
						lResult = getNonCachedData(kObjectId);
                        // A non-String stored value makes this cast fail; the catch below keeps
                        // the cache null, so the next read retries.
                        theCachedValue = (String)lResult.getValue();
                    }
                    catch (Exception e)
                    {
						//Do nothing
                    }
                }
                // After the first load, only setData changes the cache.
                lResult.setValue(theCachedValue);
                break;
                
            case 1: // availability
                // Return only the current cached status if available.
				lResult.setValue((theCachedValue == null) ? kNotAvailable : kAvailable);
				// Availability reflects only the cache and never reads storage.
				break;		
                
            case 3: // formatter
                lResult.setValue(new SimpleFormatter(this));
                break;
                
            default:
                // View 2 and any other number fall through to here and produce an error result.
                lResult.setError();
                break;
        }
        
        return lResult;
    }
    
    /**
     * This is the one request that will go to non-volatile storage.
     * This will return the object to us by retreving it
     * from our last known retreival source which is Perm Storage, or the
     * default value if no valid entry is stored.
     * 
     * @param anOid is the oid for which we want the data.
     * @return The GetResult containing the non volatile data or default data.
     * @throws An InvalidObjectIdException if we do not support this data object.
     */
    public GetResult getNonCachedData(ObjectId anOid)
        throws InvalidObjectIdException, CommunicationException, InvalidValueException
    {
        if (supportsOid(anOid) != true)
        {
            DEBUG.Trace("ContactLocation invalid oid exception");
            throw new InvalidObjectIdException();
        }
        
        GetResult lResult = new GetResult();
       	    
        // We are going to grab the value from storage.
		String lValue = kDefaultValue;

			// Only StorageEntryException is caught here; a ClassCastException from a non-String
			// entry reaches getData's catch instead.
			try
			{
				// Attempt to pull in the saved value.
				lValue = (String)thePermanentStorage.readData(theComponentId, kConfigurationKey);
				
				// Rejects null or strings longer than 32 characters and uses "" in their place.
				if ( !validateResponse(lValue) )
				{
					// use the default.
					lValue = kDefaultValue;
				}
			}
			catch(StorageEntryException aStorageException)
			{
				// Keep the default value.
			}

		// The result is never an error; "" is returned when nothing valid is stored.
		lResult.setValue(lValue);            
   	    
        return lResult;
    }

    /**
     * This is our writeData() method.  We handle writing to
     * storage.
     * @param anOid is the oid of the object we want to write. 
     * @param a_value is new value that we want set into storage
     * @param aSetResult Stores the results of this write operation
     * @return The DataChange object holding the new value
     *         or null if there was no change or an error.
     * @throws An InvalidObjectIdException if we do not support this data object.
     */        
    public DataChange setData(ObjectId anOid, Object a_value, SetResult aSetResult)
        throws InvalidObjectIdException, CommunicationException, InvalidValueException
    {
        if (supportsOid(anOid) != true)
        {
            DEBUG.Trace("ContactLocation invalid oid exception");
            throw new InvalidObjectIdException();
        }   
        // A null value, a non-String value, a string over 32 characters, or a null result holder
        // raises InvalidValueException.
        if ( (null != aSetResult) && (null != a_value) && (a_value instanceof String) && validateResponse((String)a_value) )
        {
            // The value we want to set passed basic checks	
            String lNewValue = (String)a_value;
			// Stays null when the value is unchanged, so no change notification is produced.
			DataChange lDataChange = null;
		    
	    		try
	    		{
				// Check to make sure we have a change - we compare to cached value.
				if ( (null == theCachedValue) || !lNewValue.equals(theCachedValue) )
				{
					// There is a real change, update perm storage and internal values.
					thePermanentStorage.writeData(theComponentId, kConfigurationKey, lNewValue);
			        	
	        			// Set the new value into cache.
	        			theCachedValue = lNewValue;

	        			// The change carries the new value, not the previous one.
	        			lDataChange = new DataChange(anOid, theCachedValue);
				}
				// A write skipped because the value is unchanged still counts as successful.
				aSetResult.setSuccessful(true);
	    		}
			catch(StorageEntryException aStorageException)
			{
				// Report the error and do not overwrite the requested value.
				DEBUG.Trace("ContactLocation Storage Entry Exception");
				// The cache is set only after writeData returns, so on failure it keeps the old
				// string and null is returned.
				aSetResult.setSuccessful(false);
			}
		
      		return lDataChange;
        }
        else
        {
          	// Report and return with no work done.
			DEBUG.Trace("ContactLocation Verification failed");
			throw new InvalidValueException();
        }
    }
    
    /**
     * Validates the Location value from storage. Only the check
     * for a non null value and the maximum length is enforced.
     * Other filters must be applied on top as required.
     * @param  aValue the value passed from storage.
     * @return true if the value ok, false otherwise.
     */
    private boolean validateResponse(String aValue)
    {
        if (null != aValue)
		{
			// 0x20 is 32 characters, and the empty string passes.
			if (aValue.length() <= 0x20) // Confirm reasonableness.
			{
				return true;
			}
		}
		return false;
    }
}
