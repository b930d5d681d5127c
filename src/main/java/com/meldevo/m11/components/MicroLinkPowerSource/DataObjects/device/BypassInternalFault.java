/*
 * Reads the bypass internal-fault flag from the device as a Boolean and caches it so reads do not
 * touch the device. updateData calls getNonCachedData, which queries the translator and passes the
 * usage data and the 0x200 mask to the inherited getBooleanValue. When the result differs from the
 * cache, updateData stores it and returns a one-element vector of DataChange. getData serves only
 * the cache, so its value attribute throws NotInitializedException until updateData has succeeded
 * once.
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
import com.meldevo.m11.components.MicroLinkPowerSource.Formatters.NumberFormatter;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IUpdatableDataObject;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.powersource.bypass.InternalFaultState;

import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Data object for the bypass internal fault state
 */
public class BypassInternalFault extends BaseDataObject implements IReadableDataObject, IUpdatableDataObject {

    private static final Logger theLogger = LogManager.getLogger( BypassInternalFault.class );

    private IDeviceTranslator theDeviceTranslator;

    /**
     * Null until the first successful updateData; while null, attribute 0 throws and attribute 1
     * reports kNotAvailable.
     */
    private Boolean theCachedValue;

    private static final String kDataObjectName = "BypassInternalFaultState";
    private static final ObjectId kObjectId = InternalFaultState.kOid;

    /**
     * Mask handed to getBooleanValue together with the queried usage data to derive the flag.
     */
    private static long kBypassRelay = 0x200;

    /**
     * Constructor
     *
     * @param pDeviceTranslator - device translator
     */
    public BypassInternalFault(IDeviceTranslator pDeviceTranslator) {

        theDeviceTranslator = pDeviceTranslator;

        // Setup object
        setDataObjectName(kDataObjectName);
        setDynamic(true);

        addSupportedOid(kObjectId);
    }

    /**
     * Gets data from cache
     */
    public GetResult getData(ObjectId pOid, int pAttribute) throws InvalidObjectIdException, NotInitializedException {
        // Only the oid registered in the constructor is accepted; any other oid throws before any
        // work is done.
        if (!supportsOid(pOid)) {
            if (M11Debug.Development) {
                M11Debug.log(kDataObjectName + " invalid oid exception");
            }
            throw new InvalidObjectIdException();
        }

        GetResult result = new GetResult();

        // Attribute 2 has no case here, so it falls to default and sets an error on the result
        // instead of throwing.
        switch (pAttribute) {
            case 0: // current value
                if (null == theCachedValue)
                    throw new NotInitializedException();
                result.setValue(theCachedValue);
                break;
            case 1: // availability
                result.setValue(null == theCachedValue ? kNotAvailable : kAvailable);
                break;
            case 3: // number formatter
                {
                    result.setValue(new NumberFormatter(this));
                    break;
                }
            default:
                {
                    result.setError();
                }
        }

        return result;
    }

    /**
     * Gets non-cached data
     */
    public GetResult getNonCachedData(ObjectId pOid) throws InvalidObjectIdException, CommunicationException, InvalidValueException {
        if (!supportsOid(pOid)) {
            if (M11Debug.Development) {
                M11Debug.log(kDataObjectName + " invalid oid exception");
            }
            throw new InvalidObjectIdException();
        }

        GetResult result = new GetResult();
        IUsageData data = null;

        try {
            // The device is queried by the string form of the object id.
            data = theDeviceTranslator.queryDevice(kObjectId.toString());
        } catch (Exception e) {
            // The translator's exceptions are rewrapped so that callers see only the three
            // declared types: value and oid errors keep their type, and anything else, including
            // runtime exceptions, becomes a CommunicationException.
            if (e instanceof InvalidValueException) {
                throw new InvalidValueException(e);
            } else if (e instanceof InvalidObjectIdException) {
                throw new InvalidObjectIdException(e);
            } else {
                throw new CommunicationException(e);
            }
        }

        // Null or absent data raises InvalidValueException instead of returning an empty result,
        // so updateData never caches null from a failed read.
        if ((null != data) && (data.isDataPresent())) {
            result.setValue( getBooleanValue(kDataObjectName, data, kBypassRelay) );
        } else {
            if (M11Debug.Development) {
                M11Debug.log(kDataObjectName + " not present " + data);
            }
            throw new InvalidValueException();
        }

        return result;
    }

    /**
     * Update data and send necessary alerts
     *
     * @ throws InvalidValueException
     * @ throws CommunicationException
     */
    public Vector updateData() throws InvalidValueException, CommunicationException {
        GetResult result = null;
        Vector dataVec = null;
        try {
            // kObjectId is the registered oid, so the local oid check passes;
            // InvalidValueException and CommunicationException propagate and leave the cache
            // unchanged.
            result = getNonCachedData(kObjectId);
            if (result.hasError()) {
                throw new InvalidValueException();
            }
        } catch (InvalidObjectIdException e) {
        }
        assert (null != result);
        Boolean newValue = (Boolean) result.getValue();
        // Example: with the cache null, a first reading of false caches false and returns a vector
        // holding DataChange(false). A second reading of false returns null, so callers must treat
        // null as "no change".
        if (null == theCachedValue || !theCachedValue.equals(newValue)) {
            // Every change of the flag is logged at warn level.
            theLogger.warn( newValue );
            theCachedValue = newValue;
            dataVec = new Vector();
            dataVec.addElement(new DataChange(kObjectId, theCachedValue));
        }
        return dataVec;
    }

}
