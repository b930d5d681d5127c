/*
 * Reads, caches and writes the lower bypass voltage transfer limit as a String. One
 * LowTransferVoltageVC, built on the same translator, serves as converter and validator and
 * supplies the allowed values; its updateData is called before every conversion and every write
 * check. getNonCachedData queries the device, converts the data and validates it. updateData
 * caches changed readings and reports them. setData checks a String value, writes it as an
 * Integer, then re-reads the device up to three times so that the cache and the returned change
 * reflect the device.
 */
package com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device;

import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IUsageData;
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
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IConverter;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IPowerSourceDataSource;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IUpdatableDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IValidator;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IWritableDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.utils.LowTransferVoltageVC;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.powersource.bypass.LowerBypassLimit;

import java.util.Vector;

/**
 * Data object for the lower bypass voltage transfer limit
 */
public class BypassLowVoltageTransfer extends BaseDataObject implements IReadableDataObject, IUpdatableDataObject, IWritableDataObject {

    private IDeviceTranslator theDeviceTranslator;

    private IPowerSourceDataSource thePowerSource;

    private IConverter theConverter;

    private IValidator theValidator;

    /**
     * The same instance is also held in theValidator and theConverter, so refreshing it through
     * this field affects both.
     */
    private LowTransferVoltageVC theValidatorConverter;

    private static final String kDataObjectName = "Bypass Low Voltage Transfer";
    private static final ObjectId kObjectId = LowerBypassLimit.kOid;

    /**
     * Null until the first successful updateData; getData's value attribute throws until then.
     */
    private String theCachedValue;

    /**
     * Constructor
     *
     * @param pDeviceTranslator - device translator
     * @param pPowerSource      - power source
     */

    public BypassLowVoltageTransfer(IDeviceTranslator pDeviceTranslator, IPowerSourceDataSource pPowerSource) {

        thePowerSource = pPowerSource;
        theDeviceTranslator = pDeviceTranslator;

        // Setup object
        setDataObjectName(kDataObjectName);
        setDynamic(true);


        addSupportedOid(kObjectId);

        // Built with kObjectId, the oid that this object registers.
        theValidatorConverter = new LowTransferVoltageVC(theDeviceTranslator, kObjectId);
        theValidator = theValidatorConverter;
        theConverter = theValidatorConverter;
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

        switch (pAttribute) {
            case 0: // current value
                if (null == theCachedValue)
                    throw new NotInitializedException();
                result.setValue(theCachedValue);
                break;
            case 1: // availability
                result.setValue(null == theCachedValue ? kNotAvailable : kAvailable);
                break;
            // Allowed values are fetched from the validator-converter on each call rather than
            // cached here.
            case 2: // allowed values
                result.setValue(theValidatorConverter.getAllowedValues());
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
            data = theDeviceTranslator.queryDevice(kObjectId.toString());
        } catch (Exception e) {
            if (e instanceof InvalidValueException) {
                throw new InvalidValueException(e);
            } else if (e instanceof InvalidObjectIdException) {
                throw new InvalidObjectIdException(e);
            } else {
                throw new CommunicationException(e);
            }
        }

        if ((null != data) && (data.isDataPresent())) {
            // The validator-converter is refreshed on every device read, ahead of conversion and
            // validation.
            theValidatorConverter.updateData();

            // updateData casts this converted value to String, so the converter must produce a
            // String for the cache to be filled.
            Object convertedValue = theConverter.convertToComponentFormat(data);

            // A reading that fails validation throws InvalidValueException, so an out-of-range
            // reading never reaches the cache.
            if (theValidator.validateValue(convertedValue)) {
                result.setValue(convertedValue);
            } else {
                if (M11Debug.Development) {
                    M11Debug.log(kDataObjectName + " validate failed " + data);
                }
                throw new InvalidValueException();
            }
        } else {
            if (M11Debug.Development) {
                M11Debug.log(kDataObjectName + " not present " + data);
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
        // Only a non-null String is accepted, for example "160"; any other type is rejected before
        // the device is touched.
        if ((null == pSetResult) || (null == pNewValue) || (!(pNewValue instanceof String))) {
            if (M11Debug.Development) {
                M11Debug.log(kDataObjectName + " invalid value exception");
            }
            throw new InvalidValueException();
        }

        // refresh the cached limits, then check the value against the allowed values
        theValidatorConverter.updateData();
        if (!theValidator.validateValue(pNewValue)) {
            if (M11Debug.Development) {
                M11Debug.log(kDataObjectName + " invalid value exception");
            }
            throw new InvalidValueException();
        }

        try {
            // Example: "170" is parsed to 170 before the write. Because parsing happens inside the
            // try, a NumberFormatException would be rewrapped as a CommunicationException.
            theDeviceTranslator.writeToDevice(kObjectId.toString(), Integer.valueOf(pNewValue.toString()));
        } catch (Exception e) {
            if (e instanceof InvalidObjectIdException) {
                throw new InvalidObjectIdException(e);
            } else if (e instanceof InvalidValueException) {
                throw new InvalidValueException(e);
            } else {
                throw new CommunicationException(e);
            }
        }
        // Up to three read-backs are attempted, with a 50 ms sleep after each failure, and the
        // first success ends the loop. If all three fail, the method still reports success and
        // returns the earlier cached value, which may be null.
        for (int retries = 0; retries < 3; retries++) {
            try {
                // The vector that updateData returns is discarded; the DataChange below is built
                // separately.
                updateData();
                break;
            } catch (Exception ex) {
                try {
                    Thread.sleep(50);
                } catch (Exception e) {
                }
            }
        }

        // The change carries the cached value as read back from the device, which is not
        // necessarily pNewValue.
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
            // Errors from the device read propagate and leave theCachedValue as it was.
            result = getNonCachedData(kObjectId);
            if (result.hasError()) {
                throw new InvalidValueException();
            }
        } catch (InvalidObjectIdException e) {
        }
        assert (null != result);
        String newValue = (String) result.getValue();
        // Example: with "160" cached, a reading of "165" replaces the cache and returns a
        // one-element vector; reading "165" again returns null.
        if (null == theCachedValue || !theCachedValue.equals(newValue)) {
            if (M11Debug.Development) {
                M11Debug.log(newValue);
            }
            theCachedValue = newValue;
            dataVec = new Vector();
            dataVec.addElement(new DataChange(kObjectId, theCachedValue));
        }
        return dataVec;
    }

}
