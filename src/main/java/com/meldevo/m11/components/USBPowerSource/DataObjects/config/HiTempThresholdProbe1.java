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
import com.meldevo.m11.components.USBPowerSource.Formatters.NumberFormatter;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IConfiguration;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IWritableDataObject;
import com.meldevo.m11.components.USBPowerSource.NotInitializedException;
import com.meldevo.m11.debug.DEBUG;

/**
 * 
 * This OID enables users to set the High Temperature Threshold alarm for environment probe 1. It takes a Float as its input
 * representing the temperature. It places this value into the Permanent Storage system under a specified key for future
 * retrieval. When asked to provide the data contained in this OID, it returns the cached value, pulling it from the Permanent
 * Storage System on first use.
 */
public class HiTempThresholdProbe1 extends BaseDataObject implements IReadableDataObject, IWritableDataObject
{

    private String theCurrentValue = null;

    // Configuration system hooks
    private IPermanentStorage thePermanentStorage;
    private ComponentID theComponentId;

    /**
     * Bound to the OID of the probe 1 high temperature data source. Every public method rejects
     * any other OID with InvalidObjectIdException.
     */
    private static final ObjectId kObjectId = com.meldevo.m11.ds.environment.temperature.HiTempThresholdProbe1.kOid;
    /**
     * The threshold is stored under this key for this component. Renaming it leaves values already
     * written under the old key unread.
     */
    private static final String kConfigurationKey = "HiTempThresholdProbe1";
    private static final String kDataObjectName = "HiTempThresholdProbe1";
    /**
     * Returned by getNonCachedData, boxed as Float 60.0, when the storage read throws
     * StorageEntryException. It lies inside the 0 to 80 range that setData accepts.
     */
    private static final int kDefaultValue = 60;
    /**
     * Null until the first successful load or set. Attribute 1 reports availability from exactly
     * this field.
     */
    private Float theCachedValue;

    /**
     * 
     * This is the constructor class for HiTempThresholdProbe1. Its job is to hook onto the permanent storage database and register
     * the supported OID.
     * 
     * @param aConfiguration
     *            Incoming configuration from system
     */
    public HiTempThresholdProbe1(final IConfiguration aConfiguration)
    {
        // Hooks into config
        thePermanentStorage = aConfiguration.getPermanentStorage();
        // Every read and write addresses its entry by this component id together with
        // kConfigurationKey.
        theComponentId = aConfiguration.getComponentId();
        
        // Set the name
        setDataObjectName(kDataObjectName);

        // Add supported OIDs
        addSupportedOid(kObjectId);
    }

    /**
     * 
     * The getData method returns the currently saved HiTempThresholdProbe1 value from the cache, pulling it from permanent
     * storage on first use. All other attributes of the OID are also returned when requested (i.e., availability, etc.).
     * 
     * @param aOid
     *            Incoming OID object requested from system
     * @param anAttribute
     *            Returns the attributes of the given OID
     */
    public GetResult getData(final ObjectId aOid, final int anAttribute) throws InvalidObjectIdException, NotInitializedException
    {
        // If this wasn't our OID, throw an exception...
        if (aOid == null || !aOid.equals(kObjectId))
        {
            throw new InvalidObjectIdException();
        }

        // Return the results...
        GetResult result = new GetResult();

        // Check on the type of relayed query and get the appropriate information
        switch (anAttribute)
        {
        // Attribute 0 is the value itself. Once a value is cached it is reused for every later
        // call, so a change made directly in storage is not seen until setData replaces the cache.
        case 0:
        {
            // Get the value the first time, and store in cache, to avoid repeated lookups later
            if (theCachedValue == null)
            {
                // Any exception from the load is traced and gives an error result. This
                // includes a ClassCastException when storage holds something other than a Float.
                try
                {
                    // Pull the data from permanent storage
                    result = getNonCachedData(kObjectId);
                    // Set it in local cache
                    theCachedValue = (Float) result.getValue();
                }
                catch (final Exception e)
                {
                    DEBUG.Trace("HiTempThresholdProbe1 Exception");
                    result = new GetResult();
                    result.setError();
                    break;
                }
            }
            // Store the cache value in the result, for return
            result.setValue(new Float(theCachedValue.floatValue()));
            break;
        }
        // Attribute 1 reports whether a value has been cached, not whether storage holds an entry.
        case 1:
        {
            // Generate availability object and add it to return result
            result.setValue(new Availability(theCachedValue != null));
            break;
        }
        // Attribute 3 returns a formatter bound to this object.
        case 3:
        {
            result.setValue(new NumberFormatter(this));
        }
            break;
        // Any other attribute number yields an error result rather than an exception.
        default:
        {
            // Returning error.
            result.setError();
            break;
        }
        }

        return result;
    }

    /**
     * 
     * This function returns data from the permanent storage system, stored under kConfigurationKey within the configuration
     * system. The default value is returned if no entry can be read.
     * 
     * @param aOid
     *            The OID object requested by the system
     */
    public GetResult getNonCachedData(final ObjectId aOid) throws InvalidObjectIdException, CommunicationException
    {
        // If this wasn't our OID, throw an exception...
        if (aOid == null || !aOid.equals(kObjectId))
        {
            throw new InvalidObjectIdException();
        }

        // Return the results...
        final GetResult result = new GetResult();

        // Default to the stated return value.
        Float returnValue = new Float(kDefaultValue);

        // Only StorageEntryException falls back to the default. A stored value of another type
        // fails the Float cast and the ClassCastException reaches the caller.
        try
        {
            // The data is stored in the configuration system under a predefined configuration key value.
            returnValue = (Float) thePermanentStorage.readData(theComponentId, kConfigurationKey);
        }
        catch (final StorageEntryException e)
        {
            // Keep the default value
        }

        // ... save it in the result we're going to send back.
        result.setValue(returnValue);

        // We're returning the value...
        return result;
    }

    /**
     * 
     * This function sets the data in the cache and in the permanent storage system. For this function, all incoming data is stored
     * under kConfigurationKey in the configuration system and cached in theCachedValue. If the incoming value is the same as what is
     * already stored in theCachedValue, nothing is written.
     * 
     * @param aOid
     *            Incoming OID
     * @param aValue
     *            Temperature value
     */
    public DataChange setData(final ObjectId aOid, final Object aValue, final SetResult aResultContainer) throws InvalidObjectIdException,
        CommunicationException, InvalidValueException
    {
        // If this wasn't our OID, throw an exception...
        if (aOid == null || !aOid.equals(kObjectId))
        {
            throw new InvalidObjectIdException();
        }

        // If the value is null or verification fails, throw an exception...
        if (aValue == null || !verifyValue((Float) aValue) )
        {
            // A value that is not a Float fails the cast inside this check with
            // ClassCastException, not InvalidValueException.
            throw new InvalidValueException();
        }

        DataChange result = null;
        // Float.equals decides the match, so setting 60.0 over a cached 60.0 skips the write,
        // returns a null DataChange and still reports success.
        try
        {
            // Only write to the store if the value is different from the last
            // stored code...
            if (null == theCachedValue || !aValue.equals(this.theCachedValue))
            {
                // Storage is written before the cache is updated, so a failed write leaves the
                // cache holding the previous value.
                thePermanentStorage.writeData(theComponentId, kConfigurationKey, aValue);
                
                theCachedValue = (Float) aValue;
                
                // Produce a result with a data change (for logging and alerting)
                result = new DataChange(aOid, theCachedValue);
            }
            // ...and signal success
            aResultContainer.setSuccessful(true);
        }
        catch (final StorageEntryException e)
        {
            DEBUG.Trace("HiTempThresholdProbe1 Storage Entry Exception");
            aResultContainer.setSuccessful(false);
            // The failure is recorded in the result container and also thrown, so callers see it
            // both ways.
            throw new CommunicationException();
        }
        // Null when the value matched the cache. A DataChange is returned only when something was
        // written.
        return result;
    }
    
	private boolean verifyValue(Float incomingTemp) {

		boolean isValidTemp = true;

		// The range check uses the truncated int value, with both ends inclusive. For example,
		// 80.9 truncates to 80 and passes while 81.0 fails, and -0.5 truncates to 0 and passes
		// while -1.0 fails.
		if (incomingTemp.intValue() > 80 || incomingTemp.intValue() < 0)
			isValidTemp = false;

		return isValidTemp;
	}
}
