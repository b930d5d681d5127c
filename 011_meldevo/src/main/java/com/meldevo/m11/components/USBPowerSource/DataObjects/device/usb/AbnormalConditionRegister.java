/*
 * Turns the device's site wiring fault flag into an Integer register value and exposes it as a
 * cached data object. getNonCachedData asks the IDeviceTranslator for a Boolean. It sets that flag
 * as the site wiring fault in a fresh AbnormalConditionRegisterData and returns that object's
 * getRegisterData() value. updateData caches the Integer and reports one DataChange when it
 * differs from the cached one, while getData serves reads from the cache only. getData and
 * getNonCachedData both refuse any oid except the one registered in the constructor.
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
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.ds.powersource.device.AbnormalConditionRegisterData;

import java.util.Vector;

public class AbnormalConditionRegister extends BaseDataObject implements IReadableDataObject, IUpdatableDataObject {

    /**
     * Registering kObjectId makes supportsOid accept it, and the translator is used for every
     * fresh read.
     */
    public AbnormalConditionRegister(IDeviceTranslator deviceTranslator){
        theDeviceTranslator = deviceTranslator;
        this.setDataObjectName(kDataObjectName);
        this.setDynamic(true);
        this.addSupportedOid(kObjectId);
    }

    public GetResult getData(ObjectId objectId, int attributeId)
            throws InvalidObjectIdException, NotInitializedException {
        if(!supportsOid(objectId)) {
            DEBUG.Trace(kDataObjectName + " invalid oid exception");
            throw new InvalidObjectIdException();
        }

        GetResult result = new GetResult();

        // Attribute 0 needs a cached register value, 1 tells whether one exists and 3 yields a
        // TranslatingFormatter over this object; any other attribute returns an error result.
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
            DEBUG.Trace(kDataObjectName + " invalid oid exception");
            throw new InvalidObjectIdException();
        }

        GetResult result = new GetResult();
        Object obj = null;

        try {
            obj = theDeviceTranslator.queryDevice(kObjectId.toString());
        } catch(Exception ex) {
            // Unlike the Boolean data objects, this class rethrows the two expected exception
            // types unchanged instead of wrapping them; everything else becomes a
            // CommunicationException carrying the cause.
            if(ex instanceof InvalidValueException) {
                throw (InvalidValueException)ex;
            } else if(ex instanceof InvalidObjectIdException) {
                throw (InvalidObjectIdException)ex;
            }
            throw new CommunicationException(ex);
        }

        // A null or non-Boolean answer fails this instanceof test and ends as an
        // InvalidValueException.
        if (obj instanceof Boolean) {
            boolean siteWiringFault = ((Boolean)obj).booleanValue();
            // A new register object is built for each read, so only the site wiring fault flag
            // comes from the device and nothing carries over from earlier reads.
            AbnormalConditionRegisterData data = new AbnormalConditionRegisterData();

            data.updateSiteWiringFault(siteWiringFault);
            result.setValue(data.getRegisterData());
        }else {
            throw new InvalidValueException();
        }

        return result;
    }

    /**
     * An oid failure here is reported as a CommunicationException, and a register value that is
     * not an Integer is reported as an InvalidValueException through the ClassCastException
     * handler.
     */
    public Vector updateData()
            throws InvalidValueException, CommunicationException {
        GetResult result = null;
        Vector updated = null;
        Integer newVal = null;

        try {
            result = getNonCachedData(kObjectId);
            newVal = (Integer) result.getValue();
        } catch(InvalidObjectIdException ex) {
            throw new CommunicationException(ex.getMessage(), ex);
        }catch(java.lang.ClassCastException ex) {
            throw new InvalidValueException(ex.getMessage(), ex);
        }

        // The cache starts null, so the first successful read always yields a DataChange; after
        // that, a read yields one only when the register value differs, and otherwise null is
        // returned.
        if(null == theCachedValue || !theCachedValue.equals(newVal)) {
            theCachedValue = newVal;
            updated = new Vector();
            updated.addElement(new DataChange(kObjectId, theCachedValue));
        }

        return updated;
    }

    private IDeviceTranslator theDeviceTranslator;
    /**
     * Stays null until the first updateData, so before then getData attribute 0 throws
     * NotInitializedException and attribute 1 reports kNotAvailable.
     */
    private Integer theCachedValue = null;
    private static final String kDataObjectName = "AbnormalConditionRegister";
    private final static ObjectId kObjectId = com.meldevo.m11.ds.powersource.device.AbnormalConditionRegister.kOid;
}
