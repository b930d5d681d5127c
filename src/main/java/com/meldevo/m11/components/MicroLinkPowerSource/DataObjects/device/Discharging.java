/*
 * Reports whether the device is on battery as a Boolean derived from one bit of a device reading.
 * getNonCachedData queries the device for the Discharging id and passes the reply, with mask 0x4,
 * to the inherited getBooleanValue helper. updateData calls it, caches the Boolean and emits a
 * change only when it differs. getData then serves the cached Boolean, its availability and a
 * formatter without contacting the device.
 */
package com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device;

import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IUsageData;
import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.components.MicroLinkPowerSource.BaseDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.DataChange;
import com.meldevo.m11.components.MicroLinkPowerSource.Exceptions.NotInitializedException;
import com.meldevo.m11.components.MicroLinkPowerSource.Formatters.TranslatingFormatter;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IUpdatableDataObject;
import com.meldevo.m11.debug.M11Debug;

import java.util.Vector;

public class Discharging extends BaseDataObject implements IReadableDataObject, IUpdatableDataObject {
    private IDeviceTranslator theDeviceTranslator;
    /**
     * Starts at FALSE rather than null, so before any update getData index 0 returns FALSE and
     * index 1 reports available. A first reading of FALSE therefore produces no change.
     */
    private Boolean theCachedValue = Boolean.FALSE;

    private static final String kDataObjectName = "Discharging";
    private static final ObjectId kObjectId = com.meldevo.m11.ds.powersource.state.Discharging.kOid;
    /**
     * 1 shifted left by 2, which gives the mask 0x4.
     */
    private static long kStateOnBattery = 0x1<<0x2;

    public Discharging(IDeviceTranslator theDeviceTranslator) {
        this.theDeviceTranslator = theDeviceTranslator;

        setDataObjectName(kDataObjectName);
        setDynamic(true);
        addSupportedOid(kObjectId);
    }

    /**
     * Attempts to return a locally cached data value.
     * @param oid - ObjectId of the cached data
     * @param index - index within the cached data to return
     */
    @Override
    public GetResult getData(ObjectId oid, int index)
            throws InvalidObjectIdException, NotInitializedException {

        if (!supportsOid(oid)) {
            if (M11Debug.Development) {
                M11Debug.log(kDataObjectName + " invalid oid exception");
            }
            throw new InvalidObjectIdException();
        }

        GetResult result = new GetResult();

        switch (index) {
            case 0:
                if (null == theCachedValue) {
                    throw new NotInitializedException();
                }
                result.setValue(theCachedValue);
                break;

            case 1:
                Object state = (null == theCachedValue) ? kNotAvailable
                        : kAvailable;
                result.setValue(state);
                break;

            case 3:
                // A new formatter bound to this object is built on each call; index 2 is not
                // handled and falls to the error branch.
                result.setValue(new TranslatingFormatter(this));
                break;

            default:
                result.setError();
                break;
        }

        return result;
    }

    /**
     * Attempts to obtain a data value by querying the controller.
     * @param oid - ObjectId of the data
     */
    @Override
    public GetResult getNonCachedData(ObjectId oid)
            throws InvalidObjectIdException, CommunicationException,
            InvalidValueException {

        if (!supportsOid(oid)) {
            if (M11Debug.Development) {
                M11Debug.log(kDataObjectName + " invalid oid exception");
            }
            throw new InvalidObjectIdException();
        }

        GetResult result = new GetResult();

        IUsageData object = null;

        try {
            // The rewrapping below keeps the InvalidValue and InvalidObjectId categories; any
            // other failure becomes CommunicationException.
            object = theDeviceTranslator.queryDevice(kObjectId.toString());
        } catch(Exception e) {
            if (e instanceof InvalidValueException) {
                throw new InvalidValueException(e);
            }
            else if (e instanceof InvalidObjectIdException) {
                throw new InvalidObjectIdException(e);
            }
            throw new CommunicationException(e);
        }
        // No reply, or a reply with no data present, gives InvalidValueException rather than a
        // false reading.
        if ((object != null) && (object.isDataPresent())) {
            // The mask 0x4 selects the on-battery bit, and the inherited helper turns the reply
            // into the Boolean stored in the result.
            result.setValue(getBooleanValue(kDataObjectName, object, kStateOnBattery));
        } else {
            if (M11Debug.Development) {
                M11Debug.log(kDataObjectName + " not present " + object);
            }
            throw new InvalidValueException();
        }
        return result;
    }

    /**
     * Queries the controller for the most recent value of the data object.
     * The new value is directly stored as the current value of the data
     * object.
     * @throws InvalidValueException
     * @throws CommunicationException
     * @returns a Vector of DataChanged objects (or null)
     */
    @Override
    public Vector updateData() throws InvalidValueException,
            CommunicationException {

        GetResult result = null;
        Boolean newValue = null;
        Vector changes = null;

        try {
            result = getNonCachedData(kObjectId);
            
            // An error-flagged result becomes InvalidValueException, which propagates to the
            // caller.
            if ( result.hasError() )
                throw new InvalidValueException();
        }
        catch (InvalidObjectIdException ExToCatch) {
        }
        
        assert(result != null);
        
        
        newValue = (Boolean) result.getValue();

        // Example: with TRUE cached, a FALSE reading replaces the cache and returns one change
        // under the Discharging id, while an equal reading returns null.
        if ( (null == theCachedValue) || !(theCachedValue.equals(newValue)) ) {

            theCachedValue = newValue;
            changes = new Vector();
            changes.addElement(new DataChange(kObjectId,
                            theCachedValue));
        }
        return changes;
    }
}
