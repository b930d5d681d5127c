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
import com.meldevo.m11.components.USBPowerSource.DataChange;
import com.meldevo.m11.components.USBPowerSource.Formatters.NumberFormatter;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IConfiguration;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IWritableDataObject;
import com.meldevo.m11.components.USBPowerSource.NotInitializedException;
import com.meldevo.m11.debug.DEBUG;

/**
 * Stores the internal temperature warning threshold, kept in permanent storage and cached after
 * the first read or set.
 */
public class InternalTempWarningThreshold extends BaseDataObject implements IReadableDataObject, IWritableDataObject
{
    /**
     * Constructor
     */
    public InternalTempWarningThreshold(IConfiguration cfg)
    {
        thePermanentStorage = cfg.getPermanentStorage();

        theComponentId = cfg.getComponentId();
        setDataObjectName(kDataObjectName);
        addSupportedOid(kObjectId);
    }

    /**
     * This function is called by other components to get data on this object
     *
     * @param oid
     *            ObjectId of object to get
     * @param attributeID
     *            which of the components requested
     * @return GetResult holding the result of the operation
     * @throws InvalidObjectIdException
     *             if the object id is invalid
     * @throws NotInitializedException
     */
    public GetResult getData(ObjectId oid, int attributeID) throws InvalidObjectIdException, NotInitializedException
    {
        if (!supportsOid(oid))
        {
            DEBUG.Trace("InternalTempWarningThreshold invalid oid exception");
            throw new InvalidObjectIdException();
        }

        GetResult result = new GetResult();
        switch (attributeID)
        {
            case 0: // value
                // A null cache means storage has not been read yet; later requests reuse the
                // loaded value.
                if (null == theCachedValue) // We need to get the value from
                // permanent storage
                {
                    try
                    {
                        result = getNonCachedData(kObjectId);
                        theCachedValue = (Float) result.getValue();
                    }
                    catch (Exception e)
                    {
                    }
                }
                // The cached instance itself is returned here.
                result.setValue(theCachedValue);
                break;
            case 1: // availability
                // Availability is reported from the shared constants, available only once a value
                // is cached.
                result.setValue((null == theCachedValue) ? kNotAvailable : kAvailable);
                break;
            case 3: // formatter
                result.setValue(new NumberFormatter(this));
                break;
            default:
                result.setError();
        }
        return result;
    }

    /**
     * Reads the value from permanent storage, falling back to the default value
     * if no entry exists or the stored value is out of range.
     */
    public GetResult getNonCachedData(ObjectId oid) throws InvalidObjectIdException, CommunicationException,
            InvalidValueException
    {
        if (!supportsOid(oid))
        {
            DEBUG.Trace("InternalTempWarningThreshold invalid oid exception");
            throw new InvalidObjectIdException();
        }

        GetResult result = new GetResult();
        // The default of 65 is used when no entry exists or the stored value falls outside 0 to
        // 80.
        Float newValue = kDefaultValue;
        try
        {
            newValue = (Float) thePermanentStorage.readData(theComponentId, kConfigurationKey);
            // Unlike the probe thresholds, stored values are range-checked on read, so a stored 95
            // reads back as 65.
            if (false == validateResponse(newValue))
            {
                newValue = kDefaultValue;
            }
        }
        catch (StorageEntryException e)
        {
            // leave it at the default value
        }

        result.setValue(newValue);
        return result;
    }

    /**
     * Implementation method for the 'setData' interface
     *
     * @param oid
     *            DataObjectId of the object to set
     * @param newValue
     *            Object to set for the data object
     * @param result
     *            Instance of result object to return success/failure and/or any
     *            client specific information
     * @return DataChange object describing the change in data
     * @throws InvalidObjectIdException
     *             if the object id is invalid
     */
    public DataChange setData(ObjectId oid, Object newValue, SetResult result) throws InvalidObjectIdException,
            CommunicationException, InvalidValueException
    {
        DataChange type = null;
        // Check for invalid object ids
        if (!supportsOid(oid))
        {
            DEBUG.Trace("InternalTempWarningThreshold invalid oid exception");
            throw new InvalidObjectIdException();
        }
        // Checks the type with instanceof before casting, so a non-Float value is rejected as
        // invalid rather than failing on the cast.
        if (null == result || null == newValue || !(newValue instanceof Float) || false == validateResponse((Float) newValue))
        {
            DEBUG.Trace("InternalTempWarningThreshold Verification failed");
            throw new InvalidValueException();
        }

        Float newData = (Float) newValue;
        try
        {
            // Write data to permanent storage only if the new value is
            // different from previous value
            if (null == theCachedValue || !newData.equals(theCachedValue))
            {
                thePermanentStorage.writeData(theComponentId, kConfigurationKey, newData);
                // The cache is updated only after the write returns, so a failed write leaves the
                // old cached value.
                theCachedValue = newData;
                type = new DataChange(oid, theCachedValue);
            }
            result.setSuccessful(true);
        }
        catch (StorageEntryException e)
        {
            DEBUG.Trace("InternalTempWarningThreshold Storage Entry Exception");
            // Storage failure is reported only through the result; no exception is thrown and null
            // is returned.
            result.setSuccessful(false);
        }
        return type;
    }

    /**
     * Accepts 0 to 80 on the truncated integer part, so 80.9 passes and 81.0 fails.
     */
    private boolean validateResponse(Float response)
    {
        boolean valid = true;
        if (response.intValue() > 80 || response.intValue() < 0)
        {
            valid = false;
        }
        return valid;
    }

    private IPermanentStorage thePermanentStorage;
    private ComponentID theComponentId;
    private Float theCachedValue;

    private static final String kDataObjectName = "InternalTempWarningThreshold";
    private static final ObjectId kObjectId = com.meldevo.m11.ds.powersource.device.InternalTempWarningThreshold.kOid;
    private static final String kConfigurationKey = "InternalTempWarningThreshold";
    /**
     * Must lie within the 0 to 80 range accepted by validateResponse.
     */
    private static final Float kDefaultValue = new Float(65);
}
