package com.meldevo.m11.components.USBPowerSource.DataObjects.device.usb;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.components.USBPowerSource.BaseDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.DataChange;
import com.meldevo.m11.components.USBPowerSource.Formatters.SimpleFormatter;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IUpdatableDataObject;
import com.meldevo.m11.components.USBPowerSource.NotInitializedException;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.ds.powersource.identification.DecimalFirmwareRevision;
import com.meldevo.m11.ds.powersource.identification.USBFirmwareRevision;

import java.util.Vector;

/**
 *  Data object for the decimal and USB firmware revisions of the power source
 */
public class FirmwareRevision extends BaseDataObject implements IReadableDataObject, IUpdatableDataObject {

    private IDeviceTranslator theDeviceTranslator;  // ref to device translator
    private String theCachedDecimalValue;          // cached decimal firmware value
    private String theCachedUSBValue;                 // cached usb firmware value
    private final static String kDataObjectName = "FirmwareRevision";     // my name
    private final static ObjectId kDecimalFWRevOid = DecimalFirmwareRevision.kOid;   // my object id
    private final static ObjectId kUSBFWRevOid = USBFirmwareRevision.kOid;  // id for usb fw rev.
    /**
     * The generic firmware revision OID is an alias of the decimal revision: it reads the same
     * cache and gets a change entry whenever the decimal value changes.
     */
    private final static ObjectId kFirmwareRevOid = com.meldevo.m11.ds.powersource.identification.FirmwareRevision.kOid;  // id for "default"  fw


    /**
     *  Constructor for the FirmwareRevision object
     *
     *@param  theDeviceTranslator  reference to the device translator
     */
    public FirmwareRevision(IDeviceTranslator theDeviceTranslator) {

        this.theDeviceTranslator = theDeviceTranslator;

        // register my parameters
        this.setDataObjectName(kDataObjectName);

        this.setDynamic(false);
        // register what Oids I support
        this.addSupportedOid(kDecimalFWRevOid);
        this.addSupportedOid(kUSBFWRevOid);
        this.addSupportedOid(kFirmwareRevOid);
    }

    /**
     *  Returns the data and meta data associated with this object and DAP
     *
     *@param  objectID               the OID to be used in the query
     *@param  dataType               the type of data call
     *@exception  NotInitializedException  thrown when value of object has never been set
     *@return        the results of the get
     */
    public GetResult getData(ObjectId objectID, int dataType) throws InvalidObjectIdException, NotInitializedException {

        GetResult rc;

        if (!supportsOid(objectID)) {
            DEBUG.Trace("FirmwareRevision invalid oid exception");
            throw new InvalidObjectIdException();
        }

        rc = new GetResult();

        switch (dataType) {
            ////////////////////////////////
            case 0:     // value

                // Only three OIDs pass supportsOid, so the else branch serves only the USB
                // revision.
                if (objectID.equals(kDecimalFWRevOid) || objectID.equals(kFirmwareRevOid)) {
                    if (null == theCachedDecimalValue) {
                        throw new NotInitializedException();
                    }
                    rc.setValue(theCachedDecimalValue);
                } else {
                    if (null == theCachedUSBValue) {
                        throw new NotInitializedException();
                    }

                    rc.setValue(theCachedUSBValue);
                }

                break;
                /////////////////////////////////////
            case 1:     // availability
                if (objectID.equals(kDecimalFWRevOid) || objectID.equals(kFirmwareRevOid)) {
                    rc.setValue((null != theCachedDecimalValue) ? kAvailable : kNotAvailable);

                } else {
                    rc.setValue((null != theCachedUSBValue) ? kAvailable : kNotAvailable);
                }

                break;

                /////////////////////////////
            case 3:     // formatter
                rc.setValue(new SimpleFormatter(this));
                break;

                ////////////////////////////
            default:
                rc.setError();
                break;
        }

        return (rc);
    }

    /**
     *  Returns then the result of a given oid
     *
     *@param  objectID               the oid to be queried
     *@return        GetResult return gets the result of the queried oid
     *@exception  CommunicationException  thrown when communication problems occur
     *@exception  InvalidValueException      thrown when the value is not correct
     *@exception  InvalidObjectIdException     thrown when the object id is not supported
     */
    public GetResult getNonCachedData(ObjectId objectID) throws InvalidObjectIdException, CommunicationException, InvalidValueException {
        GetResult rc;
        String deviceResult = null;

        if (!supportsOid(objectID)) {
            DEBUG.Trace("FirmwareRevision invalid oid exception");
            throw new InvalidObjectIdException();
        }

        rc = new GetResult();
        try {
            // Unlike the sibling objects, this queries the OID that was asked for. The cast throws
            // ClassCastException for a non-String reply, which is then reported as a
            // CommunicationException. A null reply is passed through as the value.
            deviceResult = (String) theDeviceTranslator.queryDevice(objectID.toString());
            DEBUG.Trace(objectID.toString() + " FW=" + deviceResult);
        } catch (Exception e) {
            DEBUG.Trace(objectID.toString() + " FW=" + e.toString());
            if (e instanceof InvalidValueException) {
                // Known exceptions are rethrown as the same instance, which keeps their message.
                throw (InvalidValueException) e;
            } else if (e instanceof InvalidObjectIdException) {
                throw (InvalidObjectIdException) e;
            } else if (e instanceof CommunicationException) {
                throw (CommunicationException) e;
            } else {
                throw new CommunicationException(e.toString());
            }
        }
        rc.setValue(deviceResult);

        return (rc);
    }


    /**
     * Updates the reference data
     *
     *@return        Vector with the changed values
     *@exception  CommunicationException  thrown when communication problems occur
     *@exception  InvalidValueException      thrown when the value is not correct
     */
    public Vector updateData()throws InvalidValueException, CommunicationException {

        String tempDecimalValue = null;
        String tempUSBValue = null;
        GetResult tempResult = null;
        // Returns an empty Vector, never null, when nothing changed.
        Vector valuesThatChanged = new Vector();

        // handle decimal value
        try {
            tempResult = getNonCachedData(kDecimalFWRevOid);

            // Uses the same tempResult variable for both queries. A query that throws
            // InvalidObjectIdException fails the update as an InvalidValueException.
            if (tempResult.hasError()) {
                throw new InvalidValueException();
            }
        } catch (InvalidObjectIdException e) {
            throw new InvalidValueException(e);
        }
        tempDecimalValue = (String) tempResult.getValue();

        // handle usb value
        try {
            tempResult = getNonCachedData(kUSBFWRevOid);

            if (tempResult.hasError()) {
                throw new InvalidValueException();
            }
        } catch (InvalidObjectIdException e) {
            throw new InvalidValueException(e);
        }
        tempUSBValue = (String) tempResult.getValue();

        // set up Vector to send back
        if (null == theCachedDecimalValue || (!theCachedDecimalValue.equals(tempDecimalValue))) {
            theCachedDecimalValue = tempDecimalValue;
            valuesThatChanged.addElement(new DataChange(kDecimalFWRevOid, theCachedDecimalValue));
            valuesThatChanged.addElement(new DataChange(kFirmwareRevOid, theCachedDecimalValue));
        }

        if (null == theCachedUSBValue || (!theCachedUSBValue.equals(tempUSBValue))) {
            theCachedUSBValue = tempUSBValue;
            valuesThatChanged.addElement(new DataChange(kUSBFWRevOid, theCachedUSBValue));
        }



        return (valuesThatChanged);
    }

}
