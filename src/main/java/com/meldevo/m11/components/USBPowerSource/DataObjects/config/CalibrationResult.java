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
import com.meldevo.m11.components.USBPowerSource.Formatters.TranslatingFormatter;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IConfiguration;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IWritableDataObject;
import com.meldevo.m11.components.USBPowerSource.NotInitializedException;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.ds.powersource.diagnostics.runtimeCalibration.LastCalibrationResult;

/**
 * This data object supports reading and writing of a  RunTime Calibration Result.
 * It is a client of the PermanentStorage service.
 */
public class CalibrationResult
	extends BaseDataObject
	implements IReadableDataObject, IWritableDataObject
{    
    /** reference to the storage service */
    private IPermanentStorage thePermanentStorage;
    
    /** the instances component Id, needed mostly for callbacks to interfaces. */
    private ComponentID theComponentId;
    
    /** The cached value. */
    private Integer theCachedValue;
    
    /** The data object name as defined by the spec */
    private static final String kDataObjectName="CalibrationResult";
    
    /** The oid that this data object supports */
    private static final ObjectId kObjectId = LastCalibrationResult.kOid;

	/** 
	 * The key against which the information is entered into non volatile storage.
	 */	 
	private static final String kConfigurationKey = "CalibrationResult";
    
    /**
     * Constructs the CalibrationResult data object.
     * @param aConfiguration a reference to the Data Distribution Service.
     */
    public CalibrationResult(IConfiguration aConfiguration)
    {
        // keep a reference for our storage services.
        thePermanentStorage = aConfiguration.getPermanentStorage();
        // The component id and the key together address this object's entry in permanent storage,
        // so both must be set before any read or write.
        theComponentId = aConfiguration.getComponentId();
        
        // set the name of the data object and add the supported oid's
        setDataObjectName(kDataObjectName);
        // Every public method rejects any oid other than this one, so this registration decides
        // which requests reach the object at all.
        addSupportedOid(kObjectId);
    }
    
	// Define the default value here.
	private static final Integer kDefaultValue = new Integer(1);
       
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
            DEBUG.Trace("CalibrationResult invalid oid exception");
            throw new InvalidObjectIdException();
        }

        GetResult lResult = new GetResult();

        switch (aView)
        {
            case 0: // internal view
                if (theCachedValue == null)
                {
                    // Nothing to return but check Perm Storage to see if
                    // there is anything there.
                    try
                    {
                        // This always returns a value, the stored one or the default 1, so the
                        // cache fills on the first internal read even when nothing was stored.
                        lResult = getNonCachedData(kObjectId);
                        theCachedValue = (Integer)lResult.getValue();
                    }
                    catch (Exception e)
                    {
                        // no need to crash
                    }
                }
                // After the first successful load, storage is never consulted again; only setData
                // changes the cache.
                lResult.setValue(theCachedValue);
                break;
				
            case 1: // availability
            	// Availability reflects only the cache, so it reads not available until an
            	// internal view read or a write has filled it.
            	lResult.setValue((theCachedValue == null) ? kNotAvailable : kAvailable);
                break;
                
            case 3: // formatter
                lResult.setValue(new TranslatingFormatter(this));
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
     * @param anOid the oid for which we want the data.
     * @return returns the stored or default value.
     * @throws InvalidObjectIDException if we do not support this data object.
     */
    public GetResult getNonCachedData(ObjectId anOid)
        throws InvalidObjectIdException, CommunicationException, InvalidValueException
    {
        if (supportsOid(anOid) != true)
        {
            DEBUG.Trace("CalibrationResult invalid oid exception");
            throw new InvalidObjectIdException();
        }
        
		// Unlike CalibrationDate this never sets an error; a missing entry yields the default.
		GetResult lResult = new GetResult();
	   
		// We are going to grab the value from storage.
		Integer lValue = kDefaultValue;
	   
		try
		{
			// Attempt to pull in the saved value.
			lValue = (Integer)thePermanentStorage.readData(theComponentId, kConfigurationKey);
			  
			// Now we must check the value that was found for correctness.
			if ( !validateResponse(lValue) )
			{
				// use the default.
				lValue = kDefaultValue;
			}
		}
		catch(StorageEntryException aStorageException)
		{
			// Sending the default will be sufficient.
		}
        
        // Return the value from perm storage validated & unchanged.
        lResult.setValue(lValue);
        
        // If storage holds a value that is not an Integer, the cast fails with a
        // ClassCastException, which is not caught here.
        return lResult;
    }
 
   
    /**
     * This is our writeData() method.  We handle writing to
     * storage.
     * @param anOid is the oid of the object we want to write. 
     * @param aValue is new value that we want set into storage
     * @param aResult Stores the results of this write operation
     * @return The DataChange object holding the new value
     *         or null if there was no change or an error.
     */        
    public DataChange setData(ObjectId anOid, Object aValue, SetResult aResult)
        throws InvalidObjectIdException, CommunicationException, InvalidValueException
    {
        if (supportsOid(anOid) != true)
        {
            DEBUG.Trace("CalibrationResult invalid oid exception");
            throw new InvalidObjectIdException();
        }        
                
        // A null or non-Integer value, or a null result holder, raises an exception rather than a
        // failed result.
        if ( (null != aResult) && (null != aValue) && (aValue instanceof Integer) && validateResponse((Integer)aValue) )
        {
            // The value we want to set passed basic checks	
            Integer lNewValue = (Integer)aValue;
            // Stays null when the new value equals the cached one, so an unchanged write produces
            // no change notification.
            DataChange lDataChange = null;

            try
            {
    	        // Check to make sure we have a change - we compare to cached value.
       			if ( (null == theCachedValue)  || !lNewValue.equals(theCachedValue) )
    			{
        			// There is a real change, update perm storage and update the result.
        			thePermanentStorage.writeData(theComponentId, kConfigurationKey, lNewValue);
        	
        			// Set our new value and update the change object.
        			theCachedValue = lNewValue;
      			
        			// The change carries the new value, not the previous one.
        			lDataChange = new DataChange(anOid, theCachedValue);
		        }

				// A write that is skipped because nothing changed still counts as successful.
				aResult.setSuccessful(true);
            }
        	catch(StorageEntryException aStorageException)
        	{
				DEBUG.Trace("CalibrationResult Storage Entry Exception");
				// The cache is assigned only after the storage write returns, so on failure it
				// keeps the old value, and null is returned.
				aResult.setSuccessful(false);
        	}
    		// Returns null both for no change and for a storage failure; aResult tells them apart.
    		return lDataChange;
        }
        else
        {
            DEBUG.Trace("CalibrationResult Verification failed");
            throw new InvalidValueException();
        }
    }

    /**
     * Validates a calibration result value. Every value is currently accepted.
     *  
     * @param aValue
     *  The value to check.
     * @return 
     *  True if the value is valid.
     */
    private boolean validateResponse(Integer aValue)
    {
        // Every Integer passes, so the default is used only when storage has no entry.
        return true;
    }
}
