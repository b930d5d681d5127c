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
import com.meldevo.m11.components.USBPowerSource.Formatters.NumberFormatter;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IConfiguration;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IWritableDataObject;
import com.meldevo.m11.components.USBPowerSource.NotInitializedException;
import com.meldevo.m11.debug.DEBUG;

/**
 * Data object for the internal temperature warning threshold of the power source, with get and set support.
 * Default is 65.
 */
public class InternalTempWarningThreshold extends BaseDataObject implements IReadableDataObject, IWritableDataObject
{

    // Configuration system hooks
    private IPermanentStorage thePermanentStorage;
    private ComponentID theComponentId;

    /**
     * Null until the first successful load or set. Attribute 1 reports availability from this
     * field.
     */
    private Float theCachedValue;

    //Final variables
    static private final String kDataObjectName = "InternalTempWarningThreshold";
    static private final ObjectId kObjectId = com.meldevo.m11.ds.powersource.device.InternalTempWarningThreshold.kOid;

    // Configuration key and default value
    static private final String kConfigurationKey = "InternalTempWarningThreshold";
    /**
     * Used when storage has no readable entry or holds a value outside 0 to 80, so a load always
     * yields a value inside that range.
     */
    static private final Float kDefaultValue = new Float(65);

    /**
     * Constructor: Hooking DataObject via Permanent Storage Interface
     */
    public InternalTempWarningThreshold(IConfiguration aConfiguration)
    {
        // Hooks into config
        thePermanentStorage = aConfiguration.getPermanentStorage();
        theComponentId = aConfiguration.getComponentId();

        setDataObjectName(kDataObjectName);
        addSupportedOid(kObjectId);
    }

    /**
     * Returns the cached value, loading it from permanent storage on first use.
     */
    @Override
    public GetResult getData(ObjectId aOid, int anAttributeId) throws InvalidObjectIdException, NotInitializedException
    {
        // If this wasn't our OID, throw an exception...
        if (!supportsOid(aOid))
        {
            // OID membership is checked through supportsOid, which covers the single OID
            // registered in the constructor.
            DEBUG.Trace("InternalTempWarningThreshold invalid oid exception");
            throw new InvalidObjectIdException();
        }

        GetResult aResult = new GetResult();
        switch (anAttributeId)
        {
        // Attribute 0 is the value. After the first load the cached value is reused, so direct
        // edits to storage are not seen.
        case 0:
        {
            // Load from permanent storage only when nothing is cached yet
            if (null == theCachedValue)
            {
                // Any failure during the load is swallowed and the cache is left unchanged.
                try
                {
                    // Pull the data from permanent storage
                    aResult = getNonCachedData(kObjectId);
                    theCachedValue = (Float) aResult.getValue();
                }
                catch (Exception e)
                {
                    //Do nothing.
                }
            }
            aResult.setValue(theCachedValue);
            break;
        }
        case 1:
        {
            // Available only once a value is cached
            aResult.setValue(null == theCachedValue ? kNotAvailable : kAvailable);
            break;
        }
        case 3:
        {
            // Attribute 3 returns a formatter bound to this object.
            aResult.setValue(new NumberFormatter(this));
        }
            break;
        // Any other attribute number yields an error result rather than an exception.
        default:
        {
            aResult.setError();
            break;
        }
        }
        return aResult;
    }

    /**
     * Returns the value directly from the Permanent Storage, or the default if it is missing or out of range.
     */
    @Override
    public GetResult getNonCachedData(ObjectId aOid) throws InvalidObjectIdException, CommunicationException, InvalidValueException
    {
        // If this wasn't our OID, throw an exception...
        if (!supportsOid(aOid))
        {
            DEBUG.Trace("InternalTempWarningThreshold invalid oid exception");
            throw new InvalidObjectIdException();
        }

        GetResult aResult = new GetResult();
        
        //Default return value
        Float returnValue = kDefaultValue;
        
        try
        {
            // Only StorageEntryException is caught here. A non-Float entry makes the cast throw
            // ClassCastException, which propagates.
            returnValue = (Float) thePermanentStorage.readData(theComponentId, kConfigurationKey);
            // An entry outside the accepted range is replaced by the default rather than rejected.
            // For example, a stored 95.0 loads as 65.0.
            if(!validateResponse(returnValue))
            {
                returnValue = kDefaultValue;
            }
        }
        catch (StorageEntryException e)
        {
            // Do nothing
        }
        aResult.setValue(returnValue);
        return aResult;
    }

    /**
     * Stores the value in Permanent Storage and in the cache.
     */
    @Override
    public DataChange setData(ObjectId aOid, Object aValue, SetResult aResultContainer) throws InvalidObjectIdException, CommunicationException, InvalidValueException
    {
        // If this wasn't our OID, throw an exception...
        if (!supportsOid(aOid))
        {
            DEBUG.Trace("InternalTempWarningThreshold invalid oid exception");
            throw new InvalidObjectIdException();
        }

        // If there isn't a result or incoming value then throw an exception...
        if (null == aResultContainer || null == aValue || !(aValue instanceof Float) || !validateResponse((Float) aValue))
        {
            // Null arguments, a non-Float value and an out-of-range value all end here before any
            // cast is attempted.
            DEBUG.Trace("InternalTempWarningThreshold Verification failed");
            throw new InvalidValueException();
        }
        
        //The incoming value cast as a Float for easy access
        Float incomingValue = (Float) aValue;

        DataChange aChange = null;
        try
        {
            // Only write to the store if the value is different from the
            // last stored code...
            if (null == theCachedValue || !incomingValue.equals(theCachedValue))
            {
                // Storage is written first, so a failed write leaves the cache unchanged.
                thePermanentStorage.writeData(theComponentId, kConfigurationKey, incomingValue);
                theCachedValue = incomingValue;
                
                // Produce a result with a change (for logging and alerts)...
                aChange = new DataChange(aOid, theCachedValue);
            }

            // ...and signal success
            aResultContainer.setSuccessful(true);

        }
        catch (StorageEntryException e)
        {
            // Unlike the other setters, a storage failure here is reported only through the result
            // container and is not thrown. The method then returns null.
            DEBUG.Trace("InternalTempWarningThreshold Storage Entry Exception");
            aResultContainer.setSuccessful(false);
        }
        return aChange;
    }
    
    /**
     * Private method to verify incoming values.
     * 
     * @param anIncomingValue
     * @return true if the value is between 0 and 80
     */
    private boolean validateResponse(Float anIncomingValue)
    {    
        // Start by assuming success
        boolean isValidTemp = true;

        int incomingTemp = anIncomingValue.intValue();
        
        // The check uses the truncated int value, with both ends inclusive, so 80.9 passes and
        // 81.0 fails.
        if (incomingTemp > 80 || incomingTemp < 0)
        {
            isValidTemp = false;
        }
        return isValidTemp;
    }
    
}
