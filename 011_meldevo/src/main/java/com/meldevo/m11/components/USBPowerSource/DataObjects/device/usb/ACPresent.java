/*
 * Exposes the device's AC-present flag as a data object backed by a cached Boolean. updateData
 * polls the device through the IDeviceTranslator via getNonCachedData, stores the reading only
 * when it differs from the cache, and then returns one DataChange describing it. getData answers
 * from that cache alone, so attribute 0 fails with NotInitializedException until the first
 * successful updateData. The constructor registers the single oid kObjectId, and both getData and
 * getNonCachedData reject any other oid first.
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

public class ACPresent extends BaseDataObject implements IReadableDataObject, IUpdatableDataObject {

    /**
     * The translator is kept for every later device query, and registering kObjectId is what lets
     * supportsOid accept requests for this object.
     */
    public ACPresent(IDeviceTranslator iDeviceTranslator){
        theDeviceTranslator = iDeviceTranslator;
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

        // Attribute 0 is the cached value, 1 says whether a value exists yet and 3 hands back a
        // TranslatingFormatter over this object; 2 and every other attribute get an error result
        // instead of an exception.
        switch (attributeId) {
            case 0:
                if(null == theCachedValue) {
                    throw new NotInitializedException();
                }
                result.setValue(theCachedValue);
                break;
            case 1:
                // Because theCachedValue starts as null, this reports kNotAvailable until
                // updateData has stored a reading.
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
            // The device is addressed by the string form of the oid, not by the ObjectId itself.
            obj = theDeviceTranslator.queryDevice(kObjectId.toString());
        } catch(Exception ex) {
            // The two expected exception types are wrapped in new exceptions of the same type, so
            // callers can still tell them apart; any other failure, runtime ones included, becomes
            // a CommunicationException.
            if(ex instanceof InvalidValueException) {
                throw new InvalidValueException(ex);
            } else if(ex instanceof InvalidObjectIdException) {
                throw new InvalidObjectIdException(ex);
            }
            throw new CommunicationException(ex);
        }
        
        // Only a non-null Boolean is accepted here, and that is what makes the Boolean cast in
        // updateData hold.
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
     * Returns null when the reading matches the cache. Example: with the cache null and the device
     * saying true, the cache becomes true and one DataChange(kObjectId, true) is returned; a
     * second call that again reads true returns null.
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
        // The null test makes the first reading always count as a change.
        if(null == theCachedValue || !theCachedValue.equals(newVal)) {
            theCachedValue = newVal;
            updated = new Vector();
            updated.addElement(new DataChange(kObjectId, theCachedValue));
        }

        return updated;
    }

    private IDeviceTranslator theDeviceTranslator;
    /**
     * Null means no reading has been taken yet.
     */
    private Boolean theCachedValue;
    private static final String kDataObjectName = "ACPresent";
    private final static ObjectId kObjectId = com.meldevo.m11.ds.powersource.state.ACPresent.kOid;
}
