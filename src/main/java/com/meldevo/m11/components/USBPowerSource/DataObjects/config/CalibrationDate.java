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
import com.meldevo.m11.components.USBPowerSource.Formatters.DateFormatter;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IConfiguration;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IWritableDataObject;
import com.meldevo.m11.components.USBPowerSource.NotInitializedException;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.ds.powersource.diagnostics.runtimeCalibration.LastCalibrationDate;

import java.util.Date;

/**
 * This data object supports reading and writing of RunTime Calibration Date .
 * It is a client of the PermanentStorage service.
 */
public class CalibrationDate
	extends BaseDataObject
	implements IReadableDataObject, IWritableDataObject
{    
    /** reference to the storage service */
    private IPermanentStorage thePermanentStorage;
    
    /** the instances component Id, needed mostly for callbacks to interfaces. */
    private ComponentID theComponentId;
    
    /** The cache for holding our currently known value. */
    private Date theCachedValue;
    
    /** The data object name as defined by the spec */
    private static final String kDataObjectName= "CalibrationDate";
    
    /** The oid that this data object supports */
    private static final ObjectId kObjectId = LastCalibrationDate.kOid;

	/** 
	 * The key against which the information is entered into non volatile storage.
	 */	 
	private static final String kConfigurationKey = "CalibrationDate";
    
    /**
     * Constructs the CalibrationDate data object.
     * @param aConfiguration a reference to the Data Distribution Service.
     */
    public CalibrationDate(IConfiguration aConfiguration)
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
            DEBUG.Trace("CalibrationDate invalid oid exception");
            throw new InvalidObjectIdException();
        }

        // Construct the results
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
                        // Storage is read at most until a date is cached; after that the cache
                        // alone answers, so later changes made to storage directly are not seen.
                        lResult = getNonCachedData(kObjectId);
                        // On a storage miss the result is an error with a null value, so the cache
                        // stays null and the next read tries storage again.
                        theCachedValue = (Date)lResult.getValue();
                    }
                    catch (Exception e)
                    {
					// No need to spill our guts.
                    }
                }
                // This overwrites whatever getNonCachedData put in the result, and may set null
                // when nothing was stored.
                lResult.setValue(theCachedValue);
                break;
				
            case 1: // availability
                // Availability reflects only the cache and never reads storage, so it reports not
                // available until an internal view read or a write has filled it.
                lResult.setValue((theCachedValue == null) ? kNotAvailable : kAvailable);
                break;
                
            case 3: // formatter
                lResult.setValue(new DateFormatter(this));
                break;
                
            default:
                // View 2 and any other number fall through to here and produce an error result.
                lResult.setError();
                break;
        }
        
        return lResult;
    }
    
    /**
     * This will return the object to us by retreving it from our last know retreival source
     * which is Perm Storage.
     * NOTE: If the retreival source has no valid entry an error result is returned.
     * @param anOid the oid for which we want the data.
     * @return returns the value read from Perm Storage.
     * @throws InvalidObjectIDException if we do not support this data object.
     */
    public GetResult getNonCachedData(ObjectId anOid)
        throws InvalidObjectIdException, CommunicationException, InvalidValueException
    {
        if (supportsOid(anOid) != true)
        {
            DEBUG.Trace("CalibrationDate invalid oid exception");
            throw new InvalidObjectIdException();
        }
        
        GetResult lResult = new GetResult();
        
		Date kDefaultValue = null;
	   
		try
		{
			// Attempt to pull in the saved value.
			kDefaultValue = (Date)thePermanentStorage.readData(theComponentId, kConfigurationKey);
			     
			// Now we must check the value that was found for correctness.
			if ( !validateResponse(kDefaultValue) )
			{
				// Unlike the other config objects there is no default date; a rejected or missing
				// value becomes an error result.
				kDefaultValue = null;
			}
		}
		catch(StorageEntryException aStorageException)
		{
			// Should no value be present.
			DEBUG.Trace("CalibrationDate storage entry exception");
		}               
    	
    	if ( null != kDefaultValue )
    	{
        	// Return the value from perm storage unchanged.
        	lResult.setValue(kDefaultValue);
        }
        else
        {
        	// Callers must check the error flag, because no date exists to return in this case.
        	lResult.setError();
        }
        
        return lResult;
    }
 
   
    /**
     * This is our writeData() method.  We handle writing to internal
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
            DEBUG.Trace("CalibrationDate invalid oid exception");
            throw new InvalidObjectIdException();
        }        
                
        // A null or non-Date value, or a null result holder, is a caller error and raises an
        // exception rather than a failed result.
        if ( (null != aResult) && (null != aValue) && (aValue instanceof Date) 
        	&& validateResponse((Date)aValue) )
        {
            // The value we want to set passed basic checks	
            Date lNewValue = (Date)aValue;
            // Stays null when the new date equals the cached one, so an unchanged write produces
            // no change notification.
            DataChange lDataChange = null;
            
            try
            {
                // Check to make sure we have a change - we compare to cached value.
       			if ( ((null == theCachedValue) || !lNewValue.equals(theCachedValue)) )
    			{
        			// There is a real change, update perm storage and update the result.
        			thePermanentStorage.writeData(theComponentId, kConfigurationKey, lNewValue);
        	
        			// Set our new value and update the change object.
        			theCachedValue = lNewValue;
      			
        			// The change carries the new date, not the previous one.
        			lDataChange = new DataChange(anOid, theCachedValue);
		        }
		        
				// A write that is skipped because nothing changed still counts as successful.
				aResult.setSuccessful(true);
            }
            catch(StorageEntryException aStorageException)
            {
				// Report the error and do not overwrite the requested value.
				DEBUG.Trace("CalibrationDate Storage Entry Exception");
        		// The cache is assigned only after the storage write returns, so on failure it
        		// still holds the old date.
        		aResult.setSuccessful(false);
            }                        
            return lDataChange;
        }
        else
        {
            DEBUG.Trace("CalibrationDate invalid value exception");
            throw new InvalidValueException();
        }
    }

    /**
     * Validates a date value. Every value is currently accepted.
     *  
     * @param aValue
     *  The value to check.
     * @return 
     *  True if the value is valid.
     */
    private boolean validateResponse(Date aValue)
    {
        // Every date passes, so the validity checks at the call sites never reject anything.
        return true;
    }
}
