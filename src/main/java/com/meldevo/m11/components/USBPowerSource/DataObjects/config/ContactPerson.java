/*
 * Exposes the contact person string as a readable and writable data object whose value is kept in
 * permanent storage under a fixed key for this component. getData answers value, availability and
 * formatter requests from an in-memory cache, which it fills on the first value read through
 * getNonCachedData. getNonCachedData falls back to the default when the stored entry is missing or
 * fails validation. setData validates a new string, writes it to storage and only then updates the
 * cache, returning a DataChange just when the value differs from the cached one.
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
import com.meldevo.m11.components.USBPowerSource.Formatters.SimpleFormatter;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IConfiguration;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IWritableDataObject;
import com.meldevo.m11.components.USBPowerSource.NotInitializedException;
import com.meldevo.m11.debug.DEBUG;

/**
 *  DataObject implementation for the USBPowerSource, implements the contact person.
 */
public class ContactPerson extends BaseDataObject implements
        IReadableDataObject, IWritableDataObject {

    private IPermanentStorage thePermanentStorage;
    private ComponentID theComponentId;
   
    /**
     * Null until a value read or a set fills it; while it stays null, availability reports not
     * available.
     */
    private String theCachedValue;

    private static final String kDataObjectName = "ContactPerson";
    private static final ObjectId kObjectId = com.meldevo.m11.ds.powersource.identification.ContactPerson.kOid;
    private static final String kConfigurationKey = "ContactPerson";
    private static final String kDefaultValue = "";
    
    public ContactPerson(IConfiguration theConfig) {
        thePermanentStorage = theConfig.getPermanentStorage();
        theComponentId = theConfig.getComponentId();

        setDataObjectName(kDataObjectName);
                
        addSupportedOid(kObjectId);
    }

    public GetResult getData(ObjectId anOid, int theAttributeId)
            throws InvalidObjectIdException, NotInitializedException{
        
        if (!supportsOid(anOid)) {
            DEBUG.Trace("ContactPerson invalid oid exception");
            throw new InvalidObjectIdException();
        }

        GetResult result = new GetResult();

        // Attribute 0 is the value, 1 availability and 3 a formatter; any other id, including 2,
        // marks the result as an error instead of throwing.
        switch (theAttributeId) {
        
        case 0: // value
            // The cache is filled lazily. If loading throws, result stays the fresh GetResult and
            // a null value is returned, so the next value read tries the load again.
            if (null == theCachedValue) {
                try {
                    result = getNonCachedData(kObjectId);
                    theCachedValue = (String)result.getValue();
                } catch (Exception ex) {
                    // leave the cached value unset
                }
            }
            result.setValue(theCachedValue);
            break;
            
        case 1: // availability
            // Asking for availability never loads the cache, so it reports not available until a
            // value read or a successful set has happened.
            result.setValue(null == theCachedValue ? kNotAvailable : kAvailable);
            break;
            
        case 3: // formatter
            result.setValue(new SimpleFormatter(this));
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
            DEBUG.Trace("ContactPerson invalid oid exception");
            throw new InvalidObjectIdException();
        }

        GetResult result = new GetResult();
        String value = kDefaultValue;
        
        try {
            value = (String)thePermanentStorage.readData(theComponentId, kConfigurationKey);
            // A stored entry that is null or longer than 32 characters is replaced by the default
            // rather than returned.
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
            DEBUG.Trace("ContactPerson invalid oid exception");
            throw new InvalidObjectIdException();
        }

        // For example, a 33-character string, an Integer or a null SetResult all throw
        // InvalidValueException before storage is touched.
        if (null == result || null == aValue || 
                !(aValue instanceof String) ||
                !validateResponse((String) aValue)) {
            DEBUG.Trace("ContactPerson Verification failed");
            throw new InvalidValueException();
        }

        String newVal = (String) aValue;

        DataChange dataChange = null;
        
        try {
            // Setting a value equal to the cached one skips the write; result is still marked
            // successful but null is returned, so no change is reported.
            if (null == theCachedValue || !newVal.equals(theCachedValue)) {
                // store the new value and report the change
                thePermanentStorage.writeData(theComponentId, kConfigurationKey, newVal);
                // The cache is updated only after writeData returns, so a failed write leaves the
                // previous cached value in place.
                theCachedValue = newVal;                
                dataChange = new DataChange(anOid, theCachedValue);
            }
            result.setSuccessful(true);
        } catch (StorageEntryException ex) {
            DEBUG.Trace("ContactPerson Storage Entry Exception");
            // A storage failure is reported through result instead of an exception, and the method
            // returns null.
            result.setSuccessful(false);
        }
        return dataChange;
    }

    private boolean validateResponse(String theValue) {
		// Accepts lengths 0 through 32 inclusive and rejects null.
		return (null != theValue && theValue.length() <= 32 ? true : false);
    }
}
