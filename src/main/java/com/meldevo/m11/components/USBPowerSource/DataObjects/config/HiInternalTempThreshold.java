/*
 * Exposes the high internal temperature threshold as a Float data object persisted under a fixed
 * key, with 80 as the default. getData answers value, availability and formatter requests, filling
 * an in-memory cache on the first value read through getNonCachedData. getNonCachedData
 * substitutes the default when the stored entry is missing or out of range. setData accepts only
 * in-range Float values, writes them to storage and then updates the cache, returning a DataChange
 * only when the value differs from the cached one.
 */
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
 *  DataObject implementation for the USBPowerSource, implements the high internal temperature threshold.
 */
public class HiInternalTempThreshold extends BaseDataObject implements
        IReadableDataObject, IWritableDataObject {

    private IPermanentStorage thePermanentStorage;
    private ComponentID theComponentId;
   
    /**
     * Null until the first value read or a successful set; while it is null, availability reports
     * not available.
     */
    private Float theCachedValue;

    private static final String kDataObjectName = "HiInternalTempThreshold";
    private static final ObjectId kObjectId = com.meldevo.m11.ds.powersource.device.HiInternalTempThreshold.kOid;
    private static final String kConfigurationKey = "HiInternalTempThreshold";
    /**
     * This default sits at the top of the range that validateResponse accepts.
     */
    private static final Float kDefaultValue = new Float(80);
 
    public HiInternalTempThreshold(IConfiguration theConfig) {
        thePermanentStorage = theConfig.getPermanentStorage();
        theComponentId = theConfig.getComponentId();

        setDataObjectName(kDataObjectName);
                
        addSupportedOid(kObjectId);
    }

    public GetResult getData(ObjectId anOid, int theAttributeId)
            throws InvalidObjectIdException, NotInitializedException{
        
        if (!supportsOid(anOid)) {
            DEBUG.Trace("HiInternalTempThreshold invalid oid exception");
            throw new InvalidObjectIdException();
        }

        GetResult result = new GetResult();

        // Attribute 0 is the value, 1 availability and 3 a NumberFormatter; any other id marks the
        // result as an error.
        switch (theAttributeId) {
            
        case 0: // value
            // The cache loads lazily. If the load throws, a null value is returned and the next
            // value read retries it.
            if (null == theCachedValue) {
                try {
                    result = getNonCachedData(kObjectId);
                    theCachedValue = (Float)result.getValue();
                } catch (Exception ex) {
                    // leave the cached value unset
                }
            }
            result.setValue(theCachedValue);
            break;

        case 1: // availability
            // Availability never triggers the load, so it reports not available until a value read
            // or set has filled the cache.
            result.setValue(null == theCachedValue ? kNotAvailable : kAvailable);
            break;
            
        case 3: // formatter
            result.setValue(new NumberFormatter(this));
            break;

        default:
            result.setError();
        }

        return result;
    }

    public GetResult getNonCachedData(ObjectId anOid)
            throws InvalidObjectIdException, CommunicationException,
            InvalidValueException {
        
        if (!supportsOid(anOid)) {
            DEBUG.Trace("HiInternalTempThreshold invalid oid exception");
            throw new InvalidObjectIdException();
        }

        GetResult result = new GetResult();
        Float value = kDefaultValue;

        try {
            // The stored object is used as a Float. An entry whose whole-number part falls outside
            // 0 to 80 is replaced by the default.
            value = (Float)thePermanentStorage.readData(theComponentId, kConfigurationKey);
            if (false == validateResponse(value))
                value = kDefaultValue;
        } catch (StorageEntryException ex) {
        	value = kDefaultValue;
        }
        result.setValue(value);
        return result;
    }

    public DataChange setData(ObjectId anOid, Object aValue,
            SetResult result) throws InvalidObjectIdException,
            CommunicationException, InvalidValueException {
        
        if (!supportsOid(anOid)) {
            DEBUG.Trace("HiInternalTempThreshold invalid oid exception");
            throw new InvalidObjectIdException();
        }

        // An Integer such as 70 is rejected too, since only Float instances pass this check.
        if (null == result || null == aValue || 
                !(aValue instanceof Float) ||
                !validateResponse((Float) aValue)) {
            DEBUG.Trace("HiInternalTempThreshold Verification failed");
            throw new InvalidValueException();
        }

        Float newVal = (Float) aValue;

        DataChange dataChange = null;
        
        try {
            // Float.equals compares the exact value, so setting 75.0 while 75.0 is cached skips
            // the write, still reports success and returns null.
            if (null == theCachedValue || !newVal.equals(theCachedValue)) {
                // store the new threshold and report the change
                thePermanentStorage.writeData(theComponentId, kConfigurationKey, newVal);
                // The cache changes only after writeData returns, so a failed write keeps the old
                // cached threshold.
                theCachedValue = newVal;                
                dataChange = new DataChange(anOid, theCachedValue);
            }
            result.setSuccessful(true);
        } catch (StorageEntryException ex) {
            DEBUG.Trace("HiInternalTempThreshold Storage Entry Exception");
            // A storage failure is reported through result rather than thrown, and null is
            // returned.
            result.setSuccessful(false);
        }
        return dataChange;
    }

    private boolean validateResponse(Float theValue) {
        boolean response = true;
        // intValue truncates toward zero, so the check sees 80.7 as 80 and -0.5 as 0, and both
        // count as in range.
        if (theValue.intValue() > 80 || theValue.intValue() < 0)
            response = false;
        return response;
    }
}
