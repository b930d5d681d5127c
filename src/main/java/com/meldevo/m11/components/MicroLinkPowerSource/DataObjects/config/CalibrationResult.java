/*
 * Exposes one stored calibration result as an Integer under a single object id, kept in permanent
 * storage under the key CalibrationResult and cached after the first read or write. getData serves
 * attribute 0 from the cache and fills it through getNonCachedData when it is empty. Attribute 1
 * reports whether the cache is set, and attribute 3 returns a translating formatter over this
 * object. setData writes a changed value to storage before updating the cache and reports the
 * outcome through SetResult. The public methods are synchronized on the instance.
 */
package com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.config;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.arch.storage.StorageEntryException;
import com.meldevo.m11.components.MicroLinkPowerSource.BaseDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.DataChange;
import com.meldevo.m11.components.MicroLinkPowerSource.Exceptions.NotInitializedException;
import com.meldevo.m11.components.MicroLinkPowerSource.Formatters.TranslatingFormatter;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IConfiguration;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IWritableDataObject;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.ds.powersource.diagnostics.runtimeCalibration.LastCalibrationResult;

public class CalibrationResult extends BaseDataObject implements IReadableDataObject, IWritableDataObject {
    // Instance
    private IPermanentStorage thePermanentStorage;
    private ComponentID theComponentId;
    
    /**
     * Null until a load returns a non-null value or a write succeeds; attribute 1 reports
     * kNotAvailable while it is null.
     */
    private Integer theCachedValue;
    
    private static final String kDataObjectName = "CalibrationResult";
    private static final ObjectId kObjectId = LastCalibrationResult.kOid;
    private static final String kConfigurationKey = "CalibrationResult";
    /**
     * Returned when the storage read throws StorageEntryException or when a read value fails
     * validation.
     */
    private static final Integer kDefaultValue = 1;
   // ----------------------------------------------------------------------
    // PUBLIC INTERFACE
    // ----------------------------------------------------------------------
    public CalibrationResult(IConfiguration aConfigurationAccess) {
        thePermanentStorage = aConfigurationAccess.getPermanentStorage();
        theComponentId      = aConfigurationAccess.getComponentId();
        
        setDataObjectName(kDataObjectName);
        addSupportedOid(kObjectId);
    }

    @Override
    public synchronized GetResult getData(ObjectId objectId, int attributeId)
            throws InvalidObjectIdException, NotInitializedException {
        if (!supportsOid(objectId)) {
            DEBUG.Trace("CalibrationResult invalid oid exception");
            throw new InvalidObjectIdException();
        }

        GetResult result = new GetResult();
        switch (attributeId){
            case 0 :
                // Since getNonCachedData falls back to kDefaultValue, the first request normally
                // fills the cache; it stays null only if storage yields null or the load throws
                // something this catch swallows, such as a ClassCastException from a non-Integer
                // stored value.
                if (theCachedValue == null) {
                    try {
                        result = getNonCachedData(kObjectId);
                        theCachedValue = (Integer) result.getValue();
                    } catch (Exception x){}
                }
                result.setValue(theCachedValue);
                break;
            case 1:
                // Availability comes from the cache only, not from storage, so it stays
                // kNotAvailable until attribute 0 is read or a set succeeds.
                result.setValue((null == theCachedValue) ? kNotAvailable : kAvailable);
                break;
            case 3:
                result.setValue(new TranslatingFormatter((IReadableDataObject)this));
                break;
            default :
                // Every attribute id other than 0, 1 and 3 yields an error result.
                result.setError();
                break;
        }
        
        return result;
    }

    @Override
    public synchronized GetResult getNonCachedData(ObjectId objectId)
            throws InvalidObjectIdException, CommunicationException, InvalidValueException {
        if (!supportsOid(objectId)) {
            DEBUG.Trace("CalibrationResult invalid oid exception");
            throw new InvalidObjectIdException();
        }

        GetResult result = new GetResult();
        // Starting from the default means a StorageEntryException, caught silently below, still
        // yields a value; this method never marks its result as an error.
        Integer nonCachedValue = kDefaultValue;
        
        try {
            nonCachedValue = (Integer) thePermanentStorage.readData(theComponentId, kConfigurationKey);
            // validateResponse returns true for every input, including null, so a null read from
            // storage is passed through as the value.
            if(false == validateResponse(nonCachedValue)) {
                nonCachedValue = kDefaultValue;
            }
        } catch (StorageEntryException e) {
        }

        result.setValue(nonCachedValue);
        
        return result;
    }

    @Override
    public synchronized DataChange setData(ObjectId objectId, Object value, SetResult setResult)
            throws InvalidObjectIdException, CommunicationException, InvalidValueException {
        if (!supportsOid(objectId)) {
            DEBUG.Trace("CalibrationResult invalid oid exception");
            throw new InvalidObjectIdException();
        }
  
        // The null and instanceof tests come before the cast, so short-circuit evaluation keeps
        // the cast from throwing; each failure throws before any write.
        if((null == setResult) ||
            (null == value) ||
            (false == (value instanceof Integer)) ||
            (false == validateResponse((Integer)value))){
            DEBUG.Trace("CalibrationResult Verification failed");  
            throw new InvalidValueException();
        }
        
        Integer newValue =(Integer)value;
        DataChange pendingDataChange = null;
        
        try {
            // An Integer equal to the cached one skips the write and the DataChange, yet setResult
            // still reports success.
            if((theCachedValue==null) || 
               (false == (newValue.equals(theCachedValue)))){
               // Storage is written before the cache is replaced, so a failed write leaves the
               // cached value as it was.
               thePermanentStorage.writeData(theComponentId, kConfigurationKey, newValue);
               theCachedValue = newValue;
                pendingDataChange = new DataChange(objectId, theCachedValue);
            }
            setResult.setSuccessful(true);
        } catch (StorageEntryException e) {
            DEBUG.Trace("CalibrationResult Storage Entry Exception");
            // A write failure is reported only through setResult, and the method returns null.
            setResult.setSuccessful(false);
        }
        
        return pendingDataChange;
    }
    
    private boolean validateResponse(Integer nonCachedValue) {
        boolean success = true;       // An enum is always good!
        
        return success;
    }
}
