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
import com.meldevo.m11.ds.powersource.dependentDevices.ConnectedDevice1;
import com.meldevo.m11.ds.powersource.dependentDevices.ConnectedDevice2;
import com.meldevo.m11.ds.powersource.dependentDevices.ConnectedDevice3;
import com.meldevo.m11.ds.powersource.dependentDevices.ConnectedDevice4;

/**
 * This data object allows & handles setting of 4 Connected Device Strings.
 * It is a client of the PermStorage service.
 */
public class ConnectedDevices
	extends BaseDataObject
	implements IReadableDataObject, IWritableDataObject
{
    /** reference to the permanent storage service */
    private IPermanentStorage thePermanentStorage;
    
    /** the instances component Id, needed mostly for callbacks to interfaces. */
    private ComponentID theComponentId;
    
    /** The cache for holding our currently known values. */
    private String theCachedValue1;
    /**
     * Each cache slot pairs by number with the oid and the storage key of the same number; the
     * three lists must stay aligned.
     */
    private String theCachedValue2;
    private String theCachedValue3;
    private String theCachedValue4;
    
    /** The data object name as defined by the spec */
    private static final String kDataObjectName="ConnectedDevices";
    
    /** The oids that this data object supports */
    private static final ObjectId kObjectId1 = ConnectedDevice1.kOid;
    /**
     * These four oids are checked with equals against the requested oid in each method, in this
     * order.
     */
    private static final ObjectId kObjectId2 = ConnectedDevice2.kOid;
    private static final ObjectId kObjectId3 = ConnectedDevice3.kOid;
    private static final ObjectId kObjectId4 = ConnectedDevice4.kOid;
    
	/** 
	 * The keys against which the information is entered into non volatile storage.
	 */	 
	private static final String kConfigurationKey1 = "ConnectedDevice1";
	/**
	 * Each key stores one device string separately, so writing one device never touches the
	 * others.
	 */
	private static final String kConfigurationKey2 = "ConnectedDevice2";
	private static final String kConfigurationKey3 = "ConnectedDevice3";
	private static final String kConfigurationKey4 = "ConnectedDevice4";
    
    /** Constructs a connected device object
     *  @param aConfiguration - a reference to the Data Distribution service.
     */
    public ConnectedDevices(IConfiguration aConfiguration)
    {
        // keep a reference for our storage services.
        thePermanentStorage = aConfiguration.getPermanentStorage();
        // The component id and the keys together address this object's entries in permanent
        // storage.
        theComponentId = aConfiguration.getComponentId();
        
        // set the name of the data object and add the supported oid's
        setDataObjectName(kDataObjectName);
        // Only oids registered here pass supportsOid, so any oid added here also needs a branch in
        // every if chain below.
        addSupportedOid(kObjectId1);
        addSupportedOid(kObjectId2);
        addSupportedOid(kObjectId3);
        addSupportedOid(kObjectId4);
    }
    
	// Define the default value here.  There is only one default value, not associated with a 
	// particular Oid as it is a blank string.
	private static final String kDefaultValue = "";

    /**
     * This will return the appropriate Cached value.
     * @param anOid the oid for which we want the data for.
     * @param aView the view for which we want the data.
     * @return GetResult - The results of the value in a get.
     * @throws InvalidObjectIdException if we do not support this data object.
     * @throws NotInitializedException if we do not have appropriate permission.
     */
    public GetResult getData(ObjectId anOid, int aView)
        throws InvalidObjectIdException, NotInitializedException
    {
        // Only the four registered oids get past this check, so exactly one branch below matches.
        if (supportsOid(anOid) != true)
        {
            DEBUG.Trace("ConnectedDevices invalid oid exception");
            throw new InvalidObjectIdException();
        }

        // Construct the results
        GetResult lResult = new GetResult();

        // Case 0 uses separate if statements rather than else if, which works only because the
        // four oids are distinct.
        switch (aView)
        {
            case 0: // internal view
			// Return the cached value after checking for null.
			if (anOid.equals(kObjectId1))
			{
                	// Load from storage only on the first read; getNonCachedData never throws for
                	// a missing entry, so the cache then holds the stored string or "".
                	if(theCachedValue1 == null)
               	{
				// Nothing to return unless a value exists in Perm Storage.
				try
				{
					// This replaces the result object, and the value is then set again below from
					// the cache.
					lResult = getNonCachedData(kObjectId1);
					theCachedValue1 = (String)lResult.getValue();
				}
				catch (Exception e)
				{
					// Do nothing as the default will be sent.
				}
			}
			lResult.setValue(theCachedValue1);
		}
			
		if (anOid.equals(kObjectId2))
		{
			if(theCachedValue2 == null)
			{
				// Nothing to return unless a value exists in Perm Storage.
				try
				{
					lResult = getNonCachedData(kObjectId2);
					theCachedValue2 = (String)lResult.getValue();
				}
				catch (Exception e)
				{
					// Do nothing as the default will be sent.
				}
			}
			lResult.setValue(theCachedValue2);
		}
			
		if (anOid.equals(kObjectId3))
		{
			if(theCachedValue3 == null)
               	{
				// Nothing to return unless a value exists in Perm Storage.
				try
				{
					lResult = getNonCachedData(kObjectId3);
					theCachedValue3 = (String)lResult.getValue();
				}
				catch (Exception e)
				{
					// Do nothing as the default will be sent.
				}
			}
			lResult.setValue(theCachedValue3);
		}
			
		if (anOid.equals(kObjectId4))
		{
			if(theCachedValue4 == null)
               	{
				// Nothing to return unless a value exists in Perm Storage.
				try
				{
					lResult = getNonCachedData(kObjectId4);
					theCachedValue4 = (String)lResult.getValue();
				}
				catch (Exception e)
				{
					// Do nothing as the default will be sent.
				}
			}
			lResult.setValue(theCachedValue4);
		}
		    // This break is the end of case 0; the four if blocks above sit inside it.
		    break;
                
            // Availability reflects only the cache slot for the requested oid and never reads
            // storage.
            case 1: // availability
                // Return only the current cached status if available.
                if (anOid.equals(kObjectId1))
			{
				lResult.setValue((theCachedValue1 == null) ? kNotAvailable : kAvailable);
			}
                if (anOid.equals(kObjectId2))
			{
				lResult.setValue((theCachedValue2 == null) ? kNotAvailable : kAvailable);
			}
                if (anOid.equals(kObjectId3))
			{
				lResult.setValue((theCachedValue3 == null) ? kNotAvailable : kAvailable);
			}
                if (anOid.equals(kObjectId4))
			{
				lResult.setValue((theCachedValue4 == null) ? kNotAvailable : kAvailable);
			}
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
            DEBUG.Trace("ConnectedDevices invalid oid exception");
            throw new InvalidObjectIdException();
        }
        
        GetResult lResult = new GetResult();
 
        // We are going to grab the value from storage.
		String lValue = kDefaultValue;
        // lSetKey stays null only for an oid not in the four branches, which supportsOid has
        // already ruled out.
        String lSetKey = null;
	   	    	
		// Every exception, including a failed cast of a non-String stored value, is swallowed
		// here, and the default is kept.
		try
		{
			// Determine the storage key of the requested Connected Device.
			if (anOid.equals(kObjectId1))
			{
				lSetKey = kConfigurationKey1;
			}
			else if(anOid.equals(kObjectId2))
			{
				lSetKey = kConfigurationKey2;
			}
 			else if(anOid.equals(kObjectId3))
			{
				lSetKey = kConfigurationKey3;
			}
 			else if(anOid.equals(kObjectId4))
			{
				lSetKey = kConfigurationKey4;
			}
			// Attempt to pull in the saved value.
			lValue = (String)thePermanentStorage.readData(theComponentId, lSetKey);  // may throw an exception
	    
			// A null or over-long stored string, more than 0x20 (32) characters, is replaced by
			// "".
			if ( !validateResponse(lValue) )
			{
				// use the default.
				lValue = kDefaultValue;
			}
		}
    	catch (Exception anException)
    	{
    		// Maintain the default value.
    	}
		// The result is never an error; "" stands for an empty or unreadable entry.
		lResult.setValue(lValue);            
   	    
        return lResult;
    }

    /**
     * This is our writeData() method.  We handle writing to 
     * storage.
     * @param anOid is the oid of the object we want to write. 
     * @param a_value is new value that we want set into storage
     * @param aSetResult Stores the results of this write operation
     * @return The DataChange object holding the previous value
     *         or null if there was no change.
     * @throws An InvalidObjectIdException if we do not support this data object.
     * @throws CommunicationException if the value could not be stored.
     */        
    public DataChange setData(ObjectId anOid, Object a_value, SetResult aSetResult)
        throws InvalidObjectIdException, CommunicationException, InvalidValueException
    {
        if (supportsOid(anOid) != true)
        {
            DEBUG.Trace("ConnectedDevices invalid oid exception");
            throw new InvalidObjectIdException();
        }   
        // A null value, a non-String value, a string over 32 characters, or a null result holder
        // raises InvalidValueException.
        if ( (null != aSetResult) && (null != a_value) && (a_value instanceof String) && validateResponse((String)a_value) )
        {
            // The value we want to set passed basic checks	
            String lNewValue = (String)a_value;
       	    // Holds the cached value before the write, which may be null if the slot was never
       	    // loaded.
       	    String lPreviousValue = null; 
	
		String lSetKey = null;
		DataChange lDataChange = null;
		    
		if (anOid.equals(kObjectId1))
		{
			lSetKey = kConfigurationKey1;
			lPreviousValue = theCachedValue1;
		}
		else if(anOid.equals(kObjectId2))
		{
			lSetKey = kConfigurationKey2;
			lPreviousValue = theCachedValue2;
		}
		else if(anOid.equals(kObjectId3))
		{	
			lSetKey = kConfigurationKey3;
			lPreviousValue = theCachedValue3;
		}
		else if(anOid.equals(kObjectId4))
		{
			lSetKey = kConfigurationKey4;
			lPreviousValue = theCachedValue4;
		}

		// The write always goes to storage, even for an unchanged value, unlike the other config
		// objects.
		try
		{
			// The value is always pushed into storage, changed or not.
			thePermanentStorage.writeData(theComponentId, lSetKey, lNewValue);
		}
		catch(StorageEntryException aStorageException)
		{
			// Report the error and do not overwrite the requested value.
			DEBUG.Trace("ConnectedDevices Storage Entry Exception");
			aSetResult.setSuccessful(false);
			// A failed write is both marked unsuccessful and thrown, so callers see an exception
			// here, not a null return.
			throw new CommunicationException();
		}
        
		// null == lNewValue can never be true here, because a null value was rejected above; the
		// equals test decides.
		if ( (null == lNewValue) || !lNewValue.equals(lPreviousValue) )
		{
			// We have a real change, record the previous value.
			lDataChange = new DataChange(anOid, lPreviousValue);
		    	
			// Set the new value into cache.
			if (anOid.equals(kObjectId1))
			{
				theCachedValue1 = lNewValue;
			}
			else if(anOid.equals(kObjectId2))
			{
				theCachedValue2 = lNewValue;
			}
			else if(anOid.equals(kObjectId3))
			{	
				theCachedValue3 = lNewValue;
			}
			else if(anOid.equals(kObjectId4))
			{
				theCachedValue4 = lNewValue;
			}
		}

		// Set the result to reflect successful completion.
		aSetResult.setSuccessful(true);

		// Return the data change object.
       	return lDataChange;
        }
        else
        {
        	// Report and return with no work done.
			DEBUG.Trace("ConnectedDevices Verification failed");
			// Nothing is written and no cache slot changes on this path.
			throw new InvalidValueException();
        }
    }

    /** Validates the storage value. 
     * @param  aValue the value passed from storage.
     * @return true if the value ok, false otherwise.
     */
    private boolean validateResponse(String aValue)
    {
        // Used both for values read from storage and for incoming writes, so the same limit
        // applies to both.
        if (null != aValue)
		{
			// 0x20 is 32 characters; an empty string passes, so "" is a valid stored value.
			if (aValue.length() <= 0x20) // Confirm reasonableness.
			{
				return true;
			}
		}
        
		return false;
    }
}
