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
 * This OID enables users to set the Low Humidity Threshold alarm for environment probe 2. It takes an Integer as its input
 * representing the humidity. It places this value into the Permanent Storage system under a specified key for future
 * retrieval. When asked to provide the data contained in this OID, it returns the cached value, pulling it from the Permanent
 * Storage System on first use.
 */

public class LowHumidityThresholdProbe2 extends BaseDataObject implements IReadableDataObject, IWritableDataObject
{

    private String theCurrentValue = null;

    // Configuration system hooks
    private IPermanentStorage thePermanentStorage;
    private ComponentID theComponentId;

    /**
     * Bound to the OID of the probe 2 low humidity data source. Every public method rejects any
     * other OID with InvalidObjectIdException.
     */
    private static final ObjectId kObjectId = com.meldevo.m11.ds.environment.humidity.LowHumidityThresholdProbe2.kOid;
    /**
     * The threshold is stored under this key for this component. Renaming it leaves values already
     * written under the old key unread.
     */
    private static final String kConfigurationKey = "LowHumidityThresholdProbe2";
    private static final String kDataObjectName = "LowHumidityThresholdProbe2";
    /**
     * Returned by getNonCachedData, boxed as Integer 0, when the storage read throws
     * StorageEntryException. This is the lower end of the 0 to 90 range that setData accepts.
     */
    private static final int kDefaultValue = 0;
    /**
     * Holds an Integer, unlike the Float temperature thresholds. Both storage and callers must use
     * Integer or the casts throw ClassCastException.
     */
    private Integer theCachedValue;

    /**
     * 
     * This is the constructor class for LowHumidityThresholdProbe2. Its job is to hook onto the permanent storage database and register
     * the supported OID.
     * 
     * @param aConfiguration
     *            Incoming configuration from system
     */
    public LowHumidityThresholdProbe2(final IConfiguration aConfiguration)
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
     * The getData method returns the currently saved LowHumidityThresholdProbe2 value from the cache, pulling it from permanent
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
                // includes a ClassCastException when storage holds something other than an
                // Integer.
                try
                {
                    // Pull the data from permanent storage
                    result = getNonCachedData(kObjectId);
                    // Set it in local cache
                    theCachedValue = (Integer) result.getValue();
                }
                catch (final Exception e)
                {
                    DEBUG.Trace("LowHumidityThresholdProbe2 Exception");
                    result = new GetResult();
                    result.setError();
                    break;
                }
            }
            // Store the cache value in the result, for return
            result.setValue(new Integer(theCachedValue.intValue()));            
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
                    result.setValue(new NumberFormatter(this));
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
        Integer returnValue = new Integer(kDefaultValue);

        // Only StorageEntryException falls back to the default. A stored value of another type
        // fails the Integer cast and the ClassCastException reaches the caller.
        try
        {
            // The data is stored in the configuration system under a predefined configuration key value.
            returnValue = (Integer) thePermanentStorage.readData(theComponentId, kConfigurationKey);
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
     *            Integer value for Humidity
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
        if (aValue == null || !verifyValue((Integer) aValue) )
        {
            // A value that is not an Integer fails the cast inside this check with
            // ClassCastException, not InvalidValueException.
            throw new InvalidValueException();
        }

        DataChange result = null;
        // Integer.equals decides the match, so setting 40 over a cached 40 skips the write,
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

                theCachedValue = (Integer) aValue;
                
                // Produce a result with a data change (for logging and alerting)
                result = new DataChange(aOid, theCachedValue);
            }

            // ...and signal success
            aResultContainer.setSuccessful(true);
        }
        catch (final StorageEntryException e)
        {
            DEBUG.Trace("LowHumidityThresholdProbe2 Storage Entry Exception");
            aResultContainer.setSuccessful(false);
            // The failure is recorded in the result container and also thrown, so callers see it
            // both ways.
            throw new CommunicationException();
        }
        // Null when the value matched the cache. A DataChange is returned only when something was
        // written.
        return result;
    }
    
	private boolean verifyValue(Integer incomingTemp) {

		boolean isValidTemp = true;

		// The accepted range is 0 to 90 inclusive. For example, 90 passes, while 91 and -1 fail.
		if (incomingTemp.intValue() > 90 || incomingTemp.intValue() < 0)
			isValidTemp = false;

		return isValidTemp;
	}

}
