/*
 * Presents the bypass output frequency as a String whose only reading is the constant "AUTO ",
 * trailing space included; getNonCachedData never queries the device. setData forwards any String
 * to the device and then refreshes through updateData. Because the refresh re-reads the constant,
 * the cache and the returned DataChange hold "AUTO " whatever value was written. getData serves
 * the cache, and its allowed values are a one-element vector holding that constant.
 */
package com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.MicroLinkPowerSource.BaseDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.DataChange;
import com.meldevo.m11.components.MicroLinkPowerSource.Exceptions.NotInitializedException;
import com.meldevo.m11.components.MicroLinkPowerSource.Formatters.NumberFormatter;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IUpdatableDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IWritableDataObject;
import com.meldevo.m11.debug.M11Debug;

import java.util.Vector;

/**
 * Data object for the bypass output frequency
 */
public class BypassOutputFrequency extends BaseDataObject implements IReadableDataObject, IUpdatableDataObject, IWritableDataObject {

    private IDeviceTranslator theDeviceTranslator;

    private String theCachedValue;

    /**
     * The constructor replaces this initial vector with one holding only kFreqAuto.
     */
    private Vector theAllowedValues = new Vector();

    private static final String kDataObjectName = "BypassOutputFrequency";
    private static final ObjectId kObjectId = com.meldevo.m11.ds.powersource.bypass.BypassOutputFrequency.kOid;

    /**
     * The trailing space is part of the value, so it is reported, cached and listed exactly as
     * "AUTO ".
     */
    private static final String kFreqAuto = "AUTO ";

    /**
     * Constructor
     *
     * @param pDeviceTranslator - device translator
     */

    public BypassOutputFrequency(IDeviceTranslator pDeviceTranslator) {
        theDeviceTranslator = pDeviceTranslator;

        // Setup object
        setDataObjectName(kDataObjectName);
        setDynamic(true);
        addSupportedOid(kObjectId);

        theAllowedValues = new Vector();
        theAllowedValues.add(kFreqAuto);
    }

    /**
     * ******************** IReadable implementation **********************
     */

    /**
     * Gets data from cache
     */
    public GetResult getData(ObjectId pOid, int pAttribute) throws InvalidObjectIdException, NotInitializedException {
        if (!supportsOid(pOid)) {
            if (M11Debug.Development) {
                M11Debug.log(kDataObjectName + " invalid oid exception");
            }
            throw new InvalidObjectIdException();
        }

        GetResult result = new GetResult();

        // Attributes 0 to 3 map to value, availability, allowed values and formatter; any other
        // attribute sets an error on the result.
        switch (pAttribute) {
            case 0: // current value
                if (null == theCachedValue)
                    throw new NotInitializedException();
                result.setValue(theCachedValue);
                break;
            case 1: // availability
                result.setValue(null == theCachedValue ? kNotAvailable : kAvailable);
                break;
            case 2: // allowed values
                result.setValue(theAllowedValues);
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

        // The reading is fixed, so this method never contacts the device and never throws
        // CommunicationException.
        String returnVal = kFreqAuto;

        if (returnVal instanceof String) {
            result.setValue(returnVal);
        } else {
            if (M11Debug.Development) {
                M11Debug.log(kDataObjectName + " invalid type " + returnVal);
            }
            throw new InvalidValueException();
        }
        return result;
    }

    /**
     * ******************** IWritable implementation **********************
     */

    /**
     * Sets data
     */
    public DataChange setData(ObjectId pOid, Object pNewValue, SetResult pSetResult) throws InvalidObjectIdException, CommunicationException, InvalidValueException {
        if (!supportsOid(pOid)) {
            if (M11Debug.Development) {
                M11Debug.log(kDataObjectName + " invalid oid exception");
            }
            throw new InvalidObjectIdException();
        }
        // The value must be a non-null String, but it is not compared against theAllowedValues, so
        // any string is passed to the device.
        if ((null == pSetResult) || (null == pNewValue) || (!(pNewValue instanceof String))) {
            if (M11Debug.Development) {
                M11Debug.log(kDataObjectName + " invalid value exception");
            }
            throw new InvalidValueException();
        }

        try {
            // The value is written as the String object itself, with no numeric conversion.
            theDeviceTranslator.writeToDevice(kObjectId.toString(), pNewValue);
        } catch (Exception e) {
            if (e instanceof InvalidObjectIdException) {
                throw new InvalidObjectIdException(e);
            } else if (e instanceof InvalidValueException) {
                throw new InvalidValueException(e);
            } else {
                throw new CommunicationException(e);
            }
        }
        // Up to three refresh attempts are made, with a 50 ms sleep after each failure. Since
        // getNonCachedData returns the constant, the first attempt normally succeeds.
        for (int retries = 0; retries < 3; retries++) {
            try {
                updateData();
                break;
            } catch (Exception ex) {
                try {
                    Thread.sleep(50);
                } catch (Exception e) {
                }
            }
        }

        // Example: setting "50" writes "50" to the device, yet the cache stays "AUTO " and the
        // returned DataChange carries "AUTO ".
        DataChange dataChange = new DataChange(kObjectId, theCachedValue);
        pSetResult.setSuccessful(true);
        return dataChange;
    }

    /**
     * ********************** IUpdatable implementation ********************
     */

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
            result = getNonCachedData(kObjectId);
            if (result.hasError()) {
                throw new InvalidValueException();
            }
        } catch (InvalidObjectIdException e) {
        }
        assert (null != result);
        String newValue = (String) result.getValue();
        // The first call caches "AUTO " and returns a one-element vector; every later call finds
        // it equal and returns null.
        if (null == theCachedValue || !theCachedValue.equals(newValue)) {
            theCachedValue = newValue;
            dataVec = new Vector();
            dataVec.addElement(new DataChange(kObjectId, theCachedValue));
        }
        return dataVec;
    }

}
