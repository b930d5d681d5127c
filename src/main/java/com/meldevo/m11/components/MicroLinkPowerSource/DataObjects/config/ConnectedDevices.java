/*
 * Serves four device name strings, each under its own object id and stored in permanent storage
 * under its own key, with a separate in-memory cache per id. Each method first rejects unsupported
 * ids and then picks the matching key or cache field through parallel if chains, so the id, key
 * and cache field of each slot must stay lined up across getData, getNonCachedData and setData.
 * Reads fill a cache lazily through getNonCachedData. Writes go to storage on every valid call and
 * touch the cache only when the value changes. Accepted strings are non-null and at most 32
 * characters long.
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
import com.meldevo.m11.ds.powersource.dependentDevices.ConnectedDevice1;
import com.meldevo.m11.ds.powersource.dependentDevices.ConnectedDevice2;
import com.meldevo.m11.ds.powersource.dependentDevices.ConnectedDevice3;
import com.meldevo.m11.ds.powersource.dependentDevices.ConnectedDevice4;

public class ConnectedDevices extends BaseDataObject implements IReadableDataObject, IWritableDataObject {
    // Instance
    private IPermanentStorage thePermanentStorage;
    private ComponentID theComponentId;

    /**
     * One cache per object id, null until that id is read or set; while null, attribute 0 loads
     * from storage and attribute 1 reports kNotAvailable.
     */
    private String theCachedValue1;
    private String theCachedValue2;
    private String theCachedValue3;
    private String theCachedValue4;
    
    private static final String kDataObjectName = "ConnectedDevices";
    private static final ObjectId kObjectId1 = ConnectedDevice1.kOid;
    private static final ObjectId kObjectId2 = ConnectedDevice2.kOid;
    private static final ObjectId kObjectId3 = ConnectedDevice3.kOid;
    private static final ObjectId kObjectId4 = ConnectedDevice4.kOid;

    private static final String kConfigurationKey1 = "ConnectedDevice1";
    private static final String kConfigurationKey2 = "ConnectedDevice2";
    private static final String kConfigurationKey3 = "ConnectedDevice3";
    private static final String kConfigurationKey4 = "ConnectedDevice4";
    
    /**
     * Returned by getNonCachedData whenever the stored value is missing, unreadable, not a String
     * or fails validation.
     */
    private static final String kDefaultValue = "";
    
    // ----------------------------------------------------------------------
    // PUBLIC INTERFACE
    // ----------------------------------------------------------------------
    public ConnectedDevices(IConfiguration aConfigurationAccess) {
        thePermanentStorage = aConfigurationAccess.getPermanentStorage();
        theComponentId      = aConfigurationAccess.getComponentId();
        
        setDataObjectName(kDataObjectName);
        addSupportedOid(kObjectId1);
        addSupportedOid(kObjectId2);
        addSupportedOid(kObjectId3);
        addSupportedOid(kObjectId4);
    }

    @Override
    public GetResult getData(ObjectId objectId, int attributeId) throws InvalidObjectIdException, NotInitializedException {
        if (!supportsOid(objectId)) {
            DEBUG.Trace("ConnectedDevices invalid oid exception");
            throw new InvalidObjectIdException();
        }

        GetResult result = new GetResult();
        switch (attributeId){
            case 0 :
                // These ifs are not chained with else, so all four are tested; the block whose id
                // equals objectId loads its cache and sets the value.
                if(objectId.equals(kObjectId1)) {
                    // getNonCachedData catches every exception during the read and always sets a
                    // non-null value, so the first request fills this cache and later requests are
                    // served from memory.
                    if (theCachedValue1 == null) {
                        try {
                            result = getNonCachedData(kObjectId1);
                            theCachedValue1 = (String) result.getValue();
                        } catch (Exception x){}
                    }
                    result.setValue(theCachedValue1);                    
                }
                if(objectId.equals(kObjectId2)) {
                    if (theCachedValue2 == null) {
                        try {
                            result = getNonCachedData(kObjectId2);
                            theCachedValue2 = (String) result.getValue();
                        } catch (Exception x){}
                    }
                    result.setValue(theCachedValue2);                    
                }
                if(objectId.equals(kObjectId3)) {
                    if (theCachedValue3 == null) {
                        try {
                            result = getNonCachedData(kObjectId3);
                            theCachedValue3 = (String) result.getValue();
                        } catch (Exception x){}
                    }
                    result.setValue(theCachedValue3);                    
                }
                if(objectId.equals(kObjectId4)) {
                    if (theCachedValue4 == null) {
                        try {
                            result = getNonCachedData(kObjectId4);
                            theCachedValue4 = (String) result.getValue();
                        } catch (Exception x){}
                    }
                    result.setValue(theCachedValue4);                    
                }
                break;
            case 1:
                // Availability is reported per id from that id's cache alone, not from storage.
                if(objectId.equals(kObjectId1)) {
                    result.setValue((null == theCachedValue1) ? kNotAvailable : kAvailable);
                }
                if(objectId.equals(kObjectId2)) {
                    result.setValue((null == theCachedValue2) ? kNotAvailable : kAvailable);
                }
                if(objectId.equals(kObjectId3)) {
                    result.setValue((null == theCachedValue3) ? kNotAvailable : kAvailable);
                }
                if(objectId.equals(kObjectId4)) {
                    result.setValue((null == theCachedValue4) ? kNotAvailable : kAvailable);
                }
                break;
            case 3:
                // Every id gets a new SimpleFormatter wrapping the whole object.
                result.setValue(new SimpleFormatter(this));
                break;
            default :
                // Attribute ids other than 0, 1 and 3 yield an error result.
                result.setError();
                break;
        }
        
        return result;
    }

    @Override
    public GetResult getNonCachedData(ObjectId objectId) throws InvalidObjectIdException, CommunicationException, InvalidValueException {
        if (!supportsOid(objectId)) {
            DEBUG.Trace("ConnectedDevices invalid oid exception");
            throw new InvalidObjectIdException();
        }

        GetResult result = new GetResult();
        String nonCachedValue = kDefaultValue;
        String configurationKey = null;
        
        // Maps each of the four ids to its storage key.
        if(objectId.equals(kObjectId1)) {
            configurationKey = kConfigurationKey1;
        } else if(objectId.equals(kObjectId2)) {
            configurationKey = kConfigurationKey2;
        } else if(objectId.equals(kObjectId3)) {
            configurationKey = kConfigurationKey3;
        } else if(objectId.equals(kObjectId4)) {
            configurationKey = kConfigurationKey4;
        }   
        // Catching Exception covers storage failures and the ClassCastException from a stored
        // value that is not a String; the cast throws before assignment, so nonCachedValue keeps
        // kDefaultValue.
        try{
            nonCachedValue = (String)thePermanentStorage.readData(theComponentId, configurationKey);
            // A null or over-long string is replaced with the default; for example, a stored name
            // of 40 characters is returned as kDefaultValue.
            if(!validateResponse(nonCachedValue)) {
                nonCachedValue = kDefaultValue;
            }
    }  catch (Exception e) {
    }
        
        result.setValue(nonCachedValue);

        return result;
    }

    @Override
    public DataChange setData(ObjectId objectId, Object value, SetResult setResult)
            throws InvalidObjectIdException, CommunicationException, InvalidValueException {
        if (!supportsOid(objectId)) {
            DEBUG.Trace("ConnectedDevices invalid oid exception");
            throw new InvalidObjectIdException();
        }
  
         
        
        // The null and instanceof tests run before the cast, so short-circuit evaluation keeps it
        // from throwing; a string over 32 characters also throws here, before any write.
        if((null == setResult) ||
            (null == value) ||
            (false == (value instanceof String)) ||
            (false == validateResponse((String)value))){
            DEBUG.Trace("ConnectedDevices Verification failed");
            throw new InvalidValueException();
        }
        
        String newValue =(String)value;
        String configurationKey = null;
        String previousValue = null;
        DataChange pendingDataChange = null;
        
        
        // Picks the storage key and the value cached for this id before the call; previousValue is
        // null if the id was never read or set.
        if(objectId.equals(kObjectId1)) {
            configurationKey = kConfigurationKey1;
            previousValue = theCachedValue1;            
        } else if(objectId.equals(kObjectId2)) {
            configurationKey = kConfigurationKey2;
            previousValue = theCachedValue2;
        } else if(objectId.equals(kObjectId3)) {
            configurationKey = kConfigurationKey3;
            previousValue = theCachedValue3;
        } else if(objectId.equals(kObjectId4)) {
            configurationKey = kConfigurationKey4;
            previousValue = theCachedValue4;
        }         
        
        try {
            // The write happens on every valid call, even when the new value equals the cache.
            thePermanentStorage.writeData(theComponentId, configurationKey, newValue);
        } catch (StorageEntryException e) {
            DEBUG.Trace("ConnectedDevices Storage Entry Exception");
            setResult.setSuccessful(false); 
            // A write failure marks setResult unsuccessful and is rethrown as
            // CommunicationException, leaving the cache untouched.
            throw new CommunicationException(e);
        }
        
        // Example: with "A" cached, setting "A" again writes it, creates no DataChange and returns
        // null; setting "B" builds a DataChange carrying previousValue "A" and then caches "B".
        if(newValue==null || !newValue.equals(previousValue)){
            pendingDataChange = new DataChange(objectId, previousValue);
            if(objectId.equals(kObjectId1)) { 
                theCachedValue1 = newValue;
            } else if(objectId.equals(kObjectId2)) {
                theCachedValue2 = newValue;
            } else if(objectId.equals(kObjectId3)) {
                theCachedValue3 = newValue;
            } else if(objectId.equals(kObjectId4)) {
                theCachedValue4 = newValue;
            }
        }
        // Success is reported whether or not the value changed.
        setResult.setSuccessful(true);
        return pendingDataChange;
    }
    
    // ValueValidation
    private boolean validateResponse(String value) {
        // Null is rejected first so the length check never dereferences null; a 32-character
        // string passes and a 33-character one fails.
        boolean success = (null != value);
        
        // Length limit of 32 is hard-coded.
        success = success && (value.length() <= 32);
        
        return success;
    }
}
