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

/**
 *  Data object for the discharging state of the power source
 */
public class Discharging extends BaseDataObject implements IReadableDataObject, IUpdatableDataObject {

    private IDeviceTranslator theDeviceTranslator;      // ref to device translator
    /**
     * Starts as FALSE, so getData reports a value and "available" before the first update; only an
     * update that stores null makes it unavailable.
     */
    private Boolean theCachedValue = Boolean.FALSE;    // cached value
    private final static String kDataObjectName = "Discharging";      // My DO name
    private final static ObjectId kObjectId = com.meldevo.m11.ds.powersource.state.Discharging.kOid; // my oid


    /**
     *  Constructor for the Discharging object
     *
     *@param  theDeviceTranslator  reference to the device translator
     */
    public Discharging(IDeviceTranslator theDeviceTranslator) {
        this.theDeviceTranslator = theDeviceTranslator;
        setDataObjectName(kDataObjectName);
        // Dynamic: the value can change while running, so it is refreshed on every update and not
        // just once.
        setDynamic(true);
        addSupportedOid(kObjectId);
    }


    /**
     *  Returns the data and meta data associated with this object
     *
     *@param  objectID               the OID to be used in the query
     *@param  dataType               the type of data call
     *@return                        the results of the get
     *@exception  NotInitializedException  thrown when value of object has never been set
     */
    public GetResult getData(ObjectId objectID, int dataType) throws InvalidObjectIdException, NotInitializedException {

        GetResult rc;

        if (!supportsOid(objectID)) {
            DEBUGTrace("Discharging invalid oid exception");
            throw new InvalidObjectIdException();
        }

        rc = new GetResult();

        // Data types: 0 is the cached value, 1 is availability and 3 is a formatter; any other
        // type, including 2, sets an error on the result and does not throw.
        switch (dataType) {
            ////////////////////////////////
            case 0:     // value
                if (null == theCachedValue) {
                    throw new NotInitializedException();
                }
                rc.setValue(theCachedValue);
                break;

                /////////////////////////////////////
            case 1:     // availability

                rc.setValue(null == theCachedValue ? kNotAvailable : kAvailable);
                break;

                /////////////////////////////
            case 3:     // formatter
                rc.setValue(new TranslatingFormatter(this));
                break;

                ////////////////////////////
            default:
                rc.setError();
                break;
        }

        return (rc);
    }


    /**
     *  Queries the device for the current value
     *
     *@param  objectID               the OID to be queried
     *@return                        the result of the queried oid
     *@exception  CommunicationException  thrown when communication problems occur
     *@exception  InvalidValueException      thrown when the value is not correct
     *@exception  InvalidObjectIdException     thrown when the object id is not supported
     */
    public GetResult getNonCachedData(ObjectId objectID) throws InvalidObjectIdException, CommunicationException, InvalidValueException {

        GetResult rc;
        Object deviceResult = null;

        if (!supportsOid(objectID)) {
            DEBUGTrace("Discharging invalid oid exception");
            throw new InvalidObjectIdException();
        }

        rc = new GetResult();

        try {
            // Always queries the device with this object's own OID, whatever OID the caller
            // passed, since only one OID is supported.
            deviceResult = theDeviceTranslator.queryDevice(kObjectId.toString());
        } catch (Exception e) {
            // The device's exception is replaced by a new one of the same kind, so its message and
            // cause are dropped; any other failure becomes a CommunicationException.
            if (e instanceof InvalidValueException) {
                throw new InvalidValueException();
            } else if (e instanceof InvalidObjectIdException) {
                throw new InvalidObjectIdException();
            } else {
                throw new CommunicationException();
            }
        }
        // return result
        if (deviceResult == null) {
            DEBUGTrace("Discharging null return value ");
            throw new InvalidValueException();
        } else if (deviceResult instanceof Boolean) {
            rc.setValue(deviceResult);
        } else {
            DEBUGTrace("Discharging invalid type " + deviceResult);
            throw new InvalidValueException();
        }

        return (rc);
    }


    /**
     *  Updates the cached value
     *
     *@return                        Vector with the changed values, or null if nothing changed
     *@exception  CommunicationException  thrown when communication problems occur
     *@exception  InvalidValueException      thrown when the value is not correct
     */
    public Vector updateData() throws InvalidValueException, CommunicationException {

        GetResult tempResult = null;

        Vector valuesThatChanged = null;


        try {
            tempResult = getNonCachedData(kObjectId);

            if (tempResult.hasError()) {
                throw new InvalidValueException();
            }
        } catch (InvalidObjectIdException e) {
      // if not supported -- then simply ignore
        }

        // If getNonCachedData threw InvalidObjectIdException above, tempResult is still null at
        // this point.
        Boolean tempValue = (Boolean) tempResult.getValue();


        // Returns null, not an empty Vector, when the value is unchanged, so callers get change
        // events only on a real transition.
        if (null == theCachedValue || (!theCachedValue.equals(tempValue))) {

            theCachedValue = tempValue;

            // set up Vector to send back
            valuesThatChanged = new Vector();
            valuesThatChanged.addElement(new DataChange(kObjectId, theCachedValue));
        }

        return (valuesThatChanged);
    }

}
