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
import com.meldevo.m11.components.USBPowerSource.DataChange;
import com.meldevo.m11.components.USBPowerSource.Formatters.NumberFormatter;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IConfiguration;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IWritableDataObject;
import com.meldevo.m11.components.USBPowerSource.NotInitializedException;
import com.meldevo.m11.debug.DEBUG;

/**
 * This data object is used to store the low humidity threshold for Probe 2.
 */
public class LowHumidityThresholdProbe2 extends BaseDataObject implements IReadableDataObject, IWritableDataObject
{
    private String theCurrentValue = null;

    /**
     * Constructor
     * @param cfg - The configuration object for this class
     */
    public LowHumidityThresholdProbe2(IConfiguration cfg)
    {
        thePermanentStorage = cfg.getPermanentStorage();

        theComponentId = cfg.getComponentId();
        setDataObjectName(kDataObjectName);
        // Registers the single ObjectId this object answers for; every public method rejects any
        // other id.
        addSupportedOid(kObjectId);
    }

    /**
     * This function is called by other components to get data on this
     * object
     *
     * @param oid ObjectId of object to get
     * @param attributeID which of the components requested
     * @return GetResult holding the result of the operation
     * @throws InvalidObjectIdException if the object id is invalid
     * @throws NotInitializedException
     */
    public GetResult getData(ObjectId oid, int attributeID)
            throws InvalidObjectIdException, NotInitializedException
    {
        // A null or different id is rejected before any storage access.
        if (null == oid || !oid.equals(kObjectId))
        {
            throw new InvalidObjectIdException();
        }
        GetResult result = new GetResult();

        switch(attributeID)
        {
            case 0: // value
                // A null cache means storage has not been read yet, so the first value request
                // loads it and later requests reuse it.
                if(theCachedValue == null)
                {
                    try
                    {
                        result = getNonCachedData(kObjectId);
                        // This threshold is held as an Integer, unlike the Float temperature
                        // thresholds.
                        theCachedValue = (Integer)result.getValue();
                    }
                    catch(Exception e)
                    {
                        DEBUG.Trace("LowHumidityThresholdProbe2 Exception");
                    }
                }
                // Returns a new Integer built from the cache so the caller does not hold the
                // cached instance.
                if(theCachedValue != null)
                {
                    result.setValue(new Integer(theCachedValue.intValue()));
                }
                else
                {
                    result.setError();
                }
                break;
            case 1: // availability
                // Availability is true only once a value has been loaded from storage or set.
                result.setValue(new Availability(theCachedValue != null));
                break;
            case 3: // formatter
                result.setValue(new NumberFormatter(this));
                break;
            default:
                result.setError();
                break;
        }
        return result;
    }

    /**
     * Reads the value from permanent storage, falling back to the default value
     * if no entry exists.
     */
    public GetResult getNonCachedData(ObjectId oid) throws InvalidObjectIdException, CommunicationException
    {
        if (null == oid || !oid.equals(kObjectId))
        {
            throw new InvalidObjectIdException();
        }

        GetResult result = new GetResult();
        // Default of 0 is used when storage has no entry; storage values are not range-checked
        // here.
        Integer newValue = new Integer(kDefaultValue);
        try
        {
            newValue = (Integer) thePermanentStorage.readData(theComponentId, kConfigurationKey);
        }
        catch (StorageEntryException e)
        {
        }
        result.setValue(newValue);
        return result;
    }

    /**
     * Implementation method for the 'set' interface
     *
     * @param oid DataObjectId of the object to set
     * @param newValue Object to set for the data object
     * @param result Instance of result object to return success/failure and/or
     *               any client specific information
     * @return DataChange object describing the change in data
     * @throws InvalidObjectIdException if the object id is invalid
     */
    public DataChange setData(ObjectId oid, Object newValue, SetResult result)
            throws InvalidObjectIdException, CommunicationException, InvalidValueException
    {
        DataChange type = null;

        if (null == oid || !oid.equals(kObjectId))
        {
            throw new InvalidObjectIdException();
        }
        if(null == newValue || !verifyValue((Integer)newValue))
        {
            throw new InvalidValueException();
        }

        try
        {
            // Write data to permanent storage only if the new value is different from previous value
            if(null == theCachedValue || !newValue.equals(theCachedValue))
            {
                thePermanentStorage.writeData(theComponentId, kConfigurationKey, newValue);
                // The cache is updated only after the write returns, so a failed write leaves the
                // old cached value.
                theCachedValue = (Integer)newValue;
                type = new DataChange(oid, theCachedValue);
            }

            // Success is set even when the value was unchanged, in which case null is returned.
            result.setSuccessful(true);
        }
        catch (StorageEntryException e)
        {
            DEBUG.Trace("LowHumidityThresholdProbe2 Storage Entry Exception");
            result.setSuccessful(false);
            // Storage failure is reported both through the result and as a CommunicationException.
            throw new CommunicationException (e);
        }

        return type;
    }


    // Valid values are 0 to 90 inclusive
    private boolean verifyValue(Integer event)
    {
        boolean valid = true;
        if(event.intValue() > 90 || event.intValue() < 0)
        {
            valid = false;
        }

        return valid;
    }

    private IPermanentStorage thePermanentStorage;
    private ComponentID theComponentId;

    private static final ObjectId kObjectId = com.meldevo.m11.ds.environment.humidity.LowHumidityThresholdProbe2.kOid;
    private static final String kConfigurationKey = "LowHumidityThresholdProbe2";
    private static final String kDataObjectName = "LowHumidityThresholdProbe2";
    /**
     * Zero is the lowest value verifyValue accepts.
     */
    private static final int kDefaultValue = 0;

    private Integer theCachedValue;
}
