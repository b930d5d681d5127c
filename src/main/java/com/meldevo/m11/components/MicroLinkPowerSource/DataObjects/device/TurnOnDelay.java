/*
 * Exposes the turn-on delay setting as a cached data object that can be read, refreshed and
 * written through the device translator. updateData queries the device through getNonCachedData,
 * which accepts only values from 0 to 1800. When the value differs from the cache, updateData
 * replaces the cached string and reports a DataChange. getData answers only from that cache, so
 * the value stays uninitialized until updateData has succeeded once. setData writes the new value
 * to the device as an Integer, then retries updateData up to three times to refresh the cache
 * before reporting success.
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
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IUpdatableDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IWritableDataObject;
import com.meldevo.m11.debug.M11Debug;

import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * contains the TurnOnDelay data Object for ups.power.control
 */

public class TurnOnDelay extends BaseDataObject implements IReadableDataObject, IUpdatableDataObject, IWritableDataObject {

    private static final Logger theLogger = LogManager.getLogger(TurnOnDelay.class);

    private IDeviceTranslator theDeviceTranslator;
    private static final String kDataObjectName = "TurnOnDelay";
    private static final ObjectId kObjectId = com.meldevo.m11.ds.powersource.configuration.TurnOnDelay.kOid;
    /**
     * Last validated device value as a string; null until the first successful updateData, and
     * getData treats null as not initialized.
     */
    private String theCachedValue;


    /**
     * @param theDeviceTranslator IDeviceTranslator object to read and write the turn-on delay
     */

    public TurnOnDelay(IDeviceTranslator theDeviceTranslator) {

        this.theDeviceTranslator = theDeviceTranslator;
        this.setDataObjectName(kDataObjectName);
        this.setDynamic(true);
        this.addSupportedOid(kObjectId);
    }

    /**
     * @see IReadableDataObject#getData(ObjectId,int)
     */
    @Override
    public GetResult getData(ObjectId oid, int key) throws InvalidObjectIdException, NotInitializedException {

        if (!supportsOid(oid)) {
            if (M11Debug.Development) M11Debug.log("TurnOnDelay invalid oid exception");

            throw new InvalidObjectIdException();
        }

        GetResult result = new GetResult();

        // The key selects the attribute: 0 value, 1 availability, 2 allowed values, 3 formatter;
        // any other key returns a result with the error flag set.
        switch (key) {
            case 0: // value

                if (theCachedValue == null) {
                    throw new NotInitializedException();
                }
                result.setValue(theCachedValue);
                break;

            case 1: // availability
                // Availability follows the cache, so it reads as not available until a device read
                // has filled it.
                result.setValue(theCachedValue == null ? kNotAvailable : kAvailable);
                break;

            // No list of allowed values is kept for this number, so the request is logged and
            // answered with an error.
            case 2: // allowed values
                M11Debug.log("!!!!!!!!!!!!Tried to get allowed values from TurnOnDelay!!!!!!!!");
                result.setError();
                break;
            case 3: // type
                // A new formatter bound to this object is built on each call.
                result.setValue(new NumberFormatter(this));
                break;

            default:
                result.setError();
                break;
        }//switch

        return result;
    }

    /**
     * @see com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IReadableDataObject#getNonCachedData
     */
    @Override
    public GetResult getNonCachedData(ObjectId oid) throws InvalidObjectIdException, CommunicationException, InvalidValueException {

        if (!supportsOid(oid)) {
            if (M11Debug.Development) M11Debug.log("TurnOnDelay invalid oid exception");

            throw new InvalidObjectIdException();
        }

        GetResult result = new GetResult();
        Object value = null;

        IUsageData usage = null;
        try {
            // Query failures are rethrown by type: InvalidValue and InvalidObjectId keep their
            // type, and anything else becomes a CommunicationException; the cause is kept in each
            // case.
            usage = theDeviceTranslator.queryDevice(kObjectId.toString());
        } catch (Exception e) {
            if (e instanceof InvalidValueException) {
                throw new InvalidValueException(e.getMessage(), e);
            } else if (e instanceof InvalidObjectIdException) {
                throw new InvalidObjectIdException(e.getMessage(), e);
            } else {
                throw new CommunicationException(e.getMessage(), e);
            }
        }

        // Data missing from the device is reported as an invalid value, not as a communication
        // error.
        if (usage == null || !usage.isDataPresent()) {
            if (M11Debug.Critical) M11Debug.log("TurnOnDelay not present " + usage);

            throw new InvalidValueException();
        }

        if (usage.toString() != null) {
            // Accepts 0 through 1800 inclusive; for example 1800 passes, while 1801 or -1 throws
            // InvalidValueException. The string form is what gets stored, not the integer.
            if (usage.toInteger() < 1801 && usage.toInteger() > -1)/*pass range for turnon*/ {
                value = usage.toString();
            } else {

                if (M11Debug.Critical) M11Debug.log("TurnOnDelay validate failed " + usage);

                throw new InvalidValueException();
            }
        } else {
            if (M11Debug.Development) M11Debug.log("TurnOnDelay null " + usage);

            throw new InvalidValueException();
        }
        result.setValue(value);

        return result;
    }

    /* (non-Javadoc)
     * @see com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IWritableDataObject#setData(com.meldevo.m11.arch.ObjectId, java.lang.Object, com.meldevo.m11.arch.datasource.SetResult)
     */
    @Override
    public DataChange setData(ObjectId oid, Object value, SetResult result) throws InvalidObjectIdException, CommunicationException, InvalidValueException {

        DataChange dataChange = null;
        if (!supportsOid(oid)) {
            if (M11Debug.Development) M11Debug.log("TurnOnDelay invalid oid exception");

            throw new InvalidObjectIdException();
        }

        // Only String values are accepted, because the write below parses the value with
        // Integer.valueOf.
        if ((result == null) || (value == null) || !(value instanceof String)) {
            if (M11Debug.Development) M11Debug.log("TurnOnDelay invalid value exception");

            throw new InvalidValueException();
        }

        /*-----------------------
          Write the value to the device
          -----------------------*/
        try {
            // A non-numeric string throws NumberFormatException here; that falls to the last
            // branch below and is reported as a CommunicationException with no cause.
            Integer kMins = Integer.valueOf(value.toString());
            theDeviceTranslator.writeToDevice(kObjectId.toString(), kMins);
        } catch (Exception e) {
            if (e instanceof InvalidObjectIdException) {
                throw new InvalidObjectIdException(e);
            } else if (e instanceof InvalidValueException) {
                throw new InvalidValueException(e);
            } else {
                throw new CommunicationException();
            }
        }

        /*-----------------------
          Update the data from the device
          -----------------------*/

        Vector updateChanges;
        int retryCount = 0;
        // Re-reads the device up to three times, 50 ms apart, so the cache reflects what was
        // written; failures are swallowed and the first success ends the loop.
        while (retryCount < 3) {
            try {
                updateChanges = updateData();
                break;
            } catch (Exception e) {
            }//try-catch

            try {
                Thread.sleep(50);
            } catch (Exception e) {
                //ignore!
            }

            retryCount++;
        }//while

        // Built from the cache after the refresh attempts, so it carries the new device value when
        // a refresh succeeded and the earlier cached value otherwise; success is reported either
        // way.
        dataChange = new DataChange(kObjectId, (Object) theCachedValue);
        result.setSuccessful(true);

        return dataChange;
    }

    /* (non-Javadoc)
     * @see com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IUpdatableDataObject#updateData()
     */
    @Override
    public Vector updateData() throws InvalidValueException, CommunicationException {

        GetResult getResult = null;
        Object newValue = null;
        Vector changes = null;
        try {
            // An out-of-range or missing device value surfaces here as InvalidValueException and
            // propagates to the caller.
            getResult = getNonCachedData(kObjectId);
            if (getResult.hasError()) {
                throw new InvalidValueException();
            }
        } catch (InvalidObjectIdException ex) {
        }
        assert getResult != null;
        newValue =  getResult.getValue();
        // A change is reported only when the cache is empty or the value differs; for example,
        // with "30" cached, a device reading of "30" returns null and "45" returns a Vector with
        // one DataChange for "45".
        if (null == theCachedValue || !theCachedValue.equals(newValue)) {
            theCachedValue = (String) newValue;
            theLogger.warn(theCachedValue.toString());
            changes = new Vector();
            changes.addElement(new DataChange(kObjectId, (Object) theCachedValue));
        }

        return changes;
    }

}
