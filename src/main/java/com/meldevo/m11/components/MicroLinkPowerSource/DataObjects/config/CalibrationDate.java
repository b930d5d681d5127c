/*
 * Exposes one stored calibration date under a single object id, kept in permanent storage under
 * the key CalibrationDate and cached in memory after the first successful read or write. getData
 * serves attribute 0 from the cache and fills it through getNonCachedData when it is empty.
 * Attribute 1 reports whether the cache is set, and attribute 3 returns a formatter over this
 * object. setData writes a changed date to storage before updating the cache, so the cache never
 * holds a date that storage refused. All public methods are synchronized, so the cache is checked
 * and replaced under the instance lock.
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
import com.meldevo.m11.components.MicroLinkPowerSource.Formatters.DateFormatter;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IConfiguration;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IWritableDataObject;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.ds.powersource.diagnostics.runtimeCalibration.LastCalibrationDate;

import java.util.Date;

public class CalibrationDate extends BaseDataObject implements IReadableDataObject, IWritableDataObject {
    // Instance
    private IPermanentStorage thePermanentStorage;
    private ComponentID theComponentId;

    /**
     * Null until a load or a write succeeds; while it stays null, every attribute 0 request goes
     * back to storage and attribute 1 reports kNotAvailable.
     */
    private Date theCachedValue;
    
    private static final String kDataObjectName = "CalibrationDate";
    private static final ObjectId kObjectId = LastCalibrationDate.kOid;
    private static final String kConfigurationKey = "CalibrationDate";

    public CalibrationDate(IConfiguration aConfigurationAccess) {
        thePermanentStorage = aConfigurationAccess.getPermanentStorage();
        theComponentId      = aConfigurationAccess.getComponentId();
        
        setDataObjectName(kDataObjectName);
        addSupportedOid(kObjectId);
    }

    @Override
    public synchronized GetResult getData(ObjectId objectId, int attributeId)
            throws InvalidObjectIdException, NotInitializedException {
        if (!supportsOid(objectId)) {
            DEBUG.Trace("CalibrationDate invalid oid exception");
            throw new InvalidObjectIdException();
        }

        GetResult result = new GetResult();
        switch (attributeId){
            case 0 :
                // Any exception from the load, including a failed cast, is swallowed and leaves
                // the cache null, so the next request retries storage; the object returned by
                // getNonCachedData becomes the result handed back.
                if (theCachedValue == null) {
                    try {
                        result = getNonCachedData(kObjectId);
                        theCachedValue = (Date) result.getValue();
                    } catch (Exception x){}
                }
                result.setValue(theCachedValue);
                break;
            case 1:
                // Availability is judged from the cache alone, so before the first attribute 0
                // read or successful set this reports kNotAvailable even if storage already holds
                // a date.
                result.setValue((null == theCachedValue) ? kNotAvailable : kAvailable);
                break;
            case 3:
                result.setValue(new DateFormatter((IReadableDataObject)this));
                break;
            default :
                // Attribute ids other than 0, 1 and 3, including 2, get an error result rather
                // than an exception.
                result.setError();
                break;
        }
        
        return result;
    }

    @Override
    public synchronized GetResult getNonCachedData(ObjectId objectId)
            throws InvalidObjectIdException, CommunicationException, InvalidValueException {
        if (!supportsOid(objectId)) {
            DEBUG.Trace("CalibrationDate invalid oid exception");
            throw new InvalidObjectIdException();
        }

        GetResult result = new GetResult();
        Date nonCachedValue = null;
        
        try {
            // Only StorageEntryException is caught here, so a stored value that is not a Date
            // throws ClassCastException out of this method.
            nonCachedValue = (Date) thePermanentStorage.readData(theComponentId, kConfigurationKey);
            if(false == validateResponse(nonCachedValue)) {
                nonCachedValue = null;
            }
        } catch (StorageEntryException e) {
            DEBUG.Trace("CalibrationDate storage entry exception");
        }

        // A null read, or a read that failed with StorageEntryException, marks the result as an
        // error and sets no value.
        if (null != nonCachedValue) {
            result.setValue(nonCachedValue);
        } else {
            result.setError();          // Not inited yet.
        }
        
        return result;
    }

    @Override
    public synchronized DataChange setData(ObjectId objectId, Object value, SetResult setResult)
            throws InvalidObjectIdException, CommunicationException, InvalidValueException {
        if (!supportsOid(objectId)) {
            DEBUG.Trace("CalibrationDate invalid oid exception");
            throw new InvalidObjectIdException();
        }
  
         
        
        // The null and instanceof tests run before the cast, so short-circuit evaluation keeps the
        // cast from throwing; any failure here throws before storage is touched.
        if((null == setResult) ||
            (null == value) ||
            (false == (value instanceof Date)) ||
            (false == validateResponse((Date)value))){
            DEBUG.Trace("CalibrationDate invalid value exception");
            throw new InvalidValueException();
        }
        
        Date newValue =(Date)value;
        DataChange pendingDataChange = null;
        
        try {
                       
            // Setting a date equal to the cached one skips the write, returns a null DataChange
            // and still reports success.
            if((theCachedValue==null) || 
               (false == (newValue.equals(theCachedValue)))){
                // Storage is written before the cache, so a StorageEntryException leaves the
                // cached date unchanged.
                thePermanentStorage.writeData(theComponentId, kConfigurationKey, newValue);
                theCachedValue = newValue;
                pendingDataChange = new DataChange(objectId, theCachedValue);
            }
            setResult.setSuccessful(true);
        } catch (StorageEntryException e) {
            DEBUG.Trace("CalibrationDate Storage Entry Exception");
            // A failed write is reported only through setResult, and null is returned because
            // pendingDataChange was never assigned.
            setResult.setSuccessful(false);
        }
        
        return pendingDataChange;
    }
    
    // ValueValidation
    private boolean validateResponse(Date date) {
        boolean success = true;       // An date is always good!
        
        return success;
    }
}
