/*
 * Exposes the device's communications-lost flag as a cached Boolean data object. updateData
 * fetches a fresh reading through getNonCachedData, which queries the IDeviceTranslator and
 * accepts only a Boolean. It replaces the cache and returns one DataChange when the reading
 * differs, and null otherwise. getData answers entirely from the cache, which starts as FALSE, so
 * reads succeed before the first poll.
 */
package com.meldevo.m11.components.USBPowerSource.DataObjects.device.usb;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.components.USBPowerSource.BaseDataObject;
import com.meldevo.m11.components.USBPowerSource.DataChange;
import com.meldevo.m11.components.USBPowerSource.Formatters.TranslatingFormatter;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IUpdatableDataObject;
import com.meldevo.m11.components.USBPowerSource.NotInitializedException;

import java.util.Vector;

public class CommunicationsLost extends BaseDataObject implements IReadableDataObject, IUpdatableDataObject {

    /**
     * Registering kObjectId makes the oid checks in getData and getNonCachedData pass for it, and
     * the translator is kept for device reads.
     */
    public CommunicationsLost(IDeviceTranslator deviceTranslator){
        theDeviceTranslator = deviceTranslator;
        this.setDataObjectName(kDataObjectName);
        this.setDynamic(true);
        this.addSupportedOid(kObjectId);
    }

    public GetResult getData(ObjectId objectId, int attributeId)
            throws InvalidObjectIdException, NotInitializedException {
        if(!supportsOid(objectId)) {
            DEBUGTrace(kDataObjectName + " invalid oid exception");
            throw new InvalidObjectIdException();
        }

        GetResult result = new GetResult();

        // Attribute 0 returns the cached flag, 1 whether a value is held and 3 a
        // TranslatingFormatter over this object; all other attributes get an error result.
        switch (attributeId) {
            case 0:
                if(null == theCachedValue) {
                    throw new NotInitializedException();
                }
                result.setValue(theCachedValue);
                break;
            case 1:
                result.setValue((null == theCachedValue) ? kNotAvailable : kAvailable);
                break;
            case 3:
                result.setValue(new TranslatingFormatter(this));
                break;
            default :
                result.setError();
                break;
        }

        return result;
    }

    public GetResult getNonCachedData(ObjectId objectId)
            throws InvalidObjectIdException, CommunicationException, InvalidValueException {
        if(!supportsOid(objectId)) {
            DEBUGTrace(kDataObjectName + " invalid oid exception");
            throw new InvalidObjectIdException();
        }

        GetResult result = new GetResult();
        Object obj = null;

        try {
            // The device is asked by the string form of the oid.
            obj = theDeviceTranslator.queryDevice(kObjectId.toString());
        } catch(Exception ex) {
            // Expected exception types are rewrapped as the same type, and anything else the
            // translator throws surfaces as a CommunicationException.
            if(ex instanceof InvalidValueException) {
                throw new InvalidValueException(ex);
            } else if(ex instanceof InvalidObjectIdException) {
                throw new InvalidObjectIdException(ex);
            }
            throw new CommunicationException(ex);
        }
        
        // Null and non-Boolean answers are refused here, which is what the cast in updateData
        // depends on.
        if(null == obj) {
            DEBUGTrace(kDataObjectName + " null return value ");
            throw new InvalidValueException();
        } else if(!(obj instanceof Boolean)) {
            DEBUGTrace(kDataObjectName + " invalid type " + obj);
            throw new InvalidValueException();
        }
        
        result.setValue(obj);
        return result;
    }

    /**
     * Example: with the cache FALSE, a reading of true caches TRUE and returns one
     * DataChange(kObjectId, TRUE), while a reading of false returns null because nothing changed.
     */
    public Vector updateData()
            throws InvalidValueException, CommunicationException {
        GetResult result = null;
        Vector updated = null;

        try {
            result = getNonCachedData(kObjectId);
            if(result.hasError()) {
                throw new InvalidValueException();
            }
        } catch(InvalidObjectIdException ex) {
            // NOOP - oid validity already checked
        }

        Boolean newVal = ((Boolean)result.getValue());
        if(null == theCachedValue || !theCachedValue.equals(newVal)) {
            theCachedValue = newVal;
            updated = new Vector();
            updated.addElement(new DataChange(kObjectId, theCachedValue));
        }

        return updated;
    }

    private IDeviceTranslator theDeviceTranslator;
    /**
     * Because it starts at FALSE, the first poll reports a change only when the device reports
     * communications lost.
     */
    private Boolean theCachedValue = Boolean.FALSE;
    private static final String kDataObjectName = "CommunicationsLost";
    private final static ObjectId kObjectId = com.meldevo.m11.ds.powersource.state.CommunicationsLost.kOid;
}
