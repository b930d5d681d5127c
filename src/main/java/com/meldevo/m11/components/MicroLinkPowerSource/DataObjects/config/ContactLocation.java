/*
 * Exposes a single contact location string under one object id, kept in permanent storage under
 * the key ContactLocation and cached after the first read or write. getData answers attribute 0
 * from the cache and loads it through getNonCachedData when the cache is empty. Attribute 1
 * reports whether the cache is set, and attribute 3 returns a SimpleFormatter over this object.
 * setData validates the string, writes it only when it differs from the cache, and updates the
 * cache after the write succeeds. The public methods are synchronized, so the cache is checked and
 * replaced under the instance lock.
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
import com.meldevo.m11.components.MicroLinkPowerSource.Formatters.SimpleFormatter;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IConfiguration;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IWritableDataObject;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.ds.powersource.identification.Location;

public class ContactLocation extends BaseDataObject implements IReadableDataObject, IWritableDataObject {
    // Instance
    private IPermanentStorage thePermanentStorage;
    private ComponentID theComponentId;

    /**
     * Null until a load or a write succeeds; attribute 1 reports kNotAvailable while it is null.
     */
    private String theCachedValue;
    
    private static final String kDataObjectName = "ContactLocation";
    private static final ObjectId kObjectId = Location.kOid;
    private static final String kConfigurationKey = "ContactLocation";

    /**
     * Returned when storage fails with StorageEntryException or holds a null or over-long string.
     */
    private static final String kDefaultValue = "";
    
    public ContactLocation(IConfiguration aConfigurationAccess) {
        thePermanentStorage = aConfigurationAccess.getPermanentStorage();
        theComponentId      = aConfigurationAccess.getComponentId();
        
        setDataObjectName(kDataObjectName);
        addSupportedOid(kObjectId);
    }

    @Override
    public synchronized GetResult getData(ObjectId objectId, int attributeId)
            throws InvalidObjectIdException, NotInitializedException {
        if (!supportsOid(objectId)) {
            DEBUG.Trace("ContactLocation invalid oid exception");
            throw new InvalidObjectIdException();
        }

        GetResult result = new GetResult();
        switch (attributeId){
            case 0 :
                // Exceptions from the load are swallowed; a stored value that is not a String
                // throws ClassCastException out of getNonCachedData, leaving the cache null so the
                // next request retries.
                if (theCachedValue == null) {
                    try {
                        result = getNonCachedData(kObjectId);
                        theCachedValue = (String) result.getValue();
                    } catch (Exception x){}
                }
                result.setValue(theCachedValue);
                break;
            case 1:
                // Judged from the cache only, so this reports kNotAvailable until attribute 0 is
                // read or a set succeeds.
                result.setValue((null == theCachedValue) ? kNotAvailable : kAvailable);
                break;
            case 3:
                result.setValue(new SimpleFormatter((IReadableDataObject)this));
                break;
            default :
                // Attribute ids other than 0, 1 and 3 yield an error result.
                result.setError();
                break;
        }
        
        return result;
    }

    @Override
    public synchronized GetResult getNonCachedData(ObjectId objectId)
            throws InvalidObjectIdException, CommunicationException, InvalidValueException {
        if (!supportsOid(objectId)) {
            DEBUG.Trace("ContactLocation invalid oid exception");
            throw new InvalidObjectIdException();
        }

        GetResult result = new GetResult();
        // Starting from the default means a StorageEntryException, caught silently below, still
        // returns a value, and the result is never marked as an error.
        String nonCachedValue = kDefaultValue;
        
        try {
            nonCachedValue = (String)thePermanentStorage.readData(theComponentId, kConfigurationKey);
            // A null or over-long stored string falls back to the default, so a normal return
            // always carries a non-null value.
            if(!validateResponse(nonCachedValue)) {
                nonCachedValue = kDefaultValue;
            }
        }  catch (StorageEntryException e) {
        }
        
        result.setValue(nonCachedValue);

        return result;
    }

    @Override
    public synchronized DataChange setData(ObjectId objectId, Object value, SetResult setResult)
            throws InvalidObjectIdException, CommunicationException, InvalidValueException {
        if (!supportsOid(objectId)) {
            DEBUG.Trace("ContactLocation invalid oid exception");
            throw new InvalidObjectIdException();
        }
        
        // The null and instanceof tests come before the cast, so short-circuit evaluation keeps it
        // from throwing; strings over 32 characters are rejected here before any write.
        if((null == setResult) ||
            (null == value) ||
            (false == (value instanceof String)) ||
            (false == validateResponse((String)value))){
            DEBUG.Trace("ContactLocation Verification failed");
            throw new InvalidValueException();
        }
        
        String newValue =(String)value;
        DataChange pendingDataChange = null;
        
        try {
            // Setting a string equal to the cached one skips the write, returns a null DataChange
            // and still reports success.
            if((theCachedValue==null) || 
               (false == (newValue.equals(theCachedValue)))){
                // Storage is written before the cache, so a failed write leaves the cached string
                // unchanged.
                thePermanentStorage.writeData(theComponentId, kConfigurationKey, newValue);
                theCachedValue = newValue;
                pendingDataChange = new DataChange(objectId, theCachedValue);
            }
            setResult.setSuccessful(true);
        } catch (StorageEntryException e) {
            DEBUG.Trace("ContactLocation Storage Entry Exception");
            // A write failure is reported only through setResult, and null is returned.
            setResult.setSuccessful(false);
        }
        
        return pendingDataChange;
    }
    
    // ValueValidation
    private boolean validateResponse(String nonCachedValue) {
        // Null is rejected first so the length check never dereferences null; 32 characters pass
        // and 33 fail.
        boolean success = (null != nonCachedValue);

        // Length limit of 32 is hard-coded.
        success = success && (nonCachedValue.length() <= 32);
        
        return success;
    }
}
