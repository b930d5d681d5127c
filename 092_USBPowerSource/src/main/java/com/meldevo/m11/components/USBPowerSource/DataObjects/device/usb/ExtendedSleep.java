package com.meldevo.m11.components.USBPowerSource.DataObjects.device.usb;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.USBPowerSource.BaseDataObject;
import com.meldevo.m11.components.USBPowerSource.DataChange;
import com.meldevo.m11.components.USBPowerSource.Formatters.NumberFormatter;
import com.meldevo.m11.components.USBPowerSource.IndependentPowerSource;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IUpdatableDataObject;
import com.meldevo.m11.components.USBPowerSource.NotInitializedException;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.ds.events.internalEvents.powerSource.XSleepInitialized;
import com.meldevo.util.OEMDebug.OEMDebug;

import java.util.Vector;

/**
 *  Data object telling whether extended sleep is supported. It is set to
 *  supported when the upper limit of the reboot delay range reaches the
 *  extended sleep duration, otherwise to not supported.
 */
public class ExtendedSleep extends BaseDataObject implements IReadableDataObject, IUpdatableDataObject {

    private IDeviceTranslator theDeviceTranslator;
    private IndependentPowerSource thePowerSource;
    private String theCachedValue;
    private static final String kDataObjectName = "ExtendedSleep";
    /**
     * Used only for the range query in updateData; it is not registered as a supported OID.
     */
    private static final ObjectId kSleepOid = com.meldevo.m11.ds.powersource.configuration.DelayBeforeReboot.kOid;
    private static final ObjectId kObjectId = com.meldevo.m11.ds.powersource.control.ExtendedSleep.kOid;
    private static final int kNotSupported = 0;
    private static final int kIsSupported = 1;
    /**
     * Threshold in seconds is 359.90 * 3600 = 1295640, compared against the upper end of the
     * reboot-delay range.
     */
    private static final float kExtendedSleepHours = 359.90f;
    private static final float kHoursToSeconds = 3600;


    /**
     *  Constructor for the ExtendedSleep object
     *
     *@param  theDeviceTranslator  reference to the device translator
     *@param  thePowerSource  Reference to the IndependentPowerSource class
     */
    public ExtendedSleep(IDeviceTranslator theDeviceTranslator, IndependentPowerSource thePowerSource) {

        this.thePowerSource = thePowerSource;
        this.theDeviceTranslator = theDeviceTranslator;

        // register my parameters
        this.setDataObjectName(kDataObjectName);
        // this DO is static
        this.setDynamic(false);

        addSupportedOid(kObjectId);
    }

    /**
     *  Returns the data and meta data associated with this object and DAP
     *
     *@param  oid                    the OID to be used in the query
     *@param  dataType               the type of data call
     *@exception  NotInitializedException  thrown when value of object has never been set
     *@return          the results of the get
     */
     public GetResult getData(ObjectId oid, int dataType) throws InvalidObjectIdException, NotInitializedException {

        GetResult rc;

        if (!supportsOid(oid)) {
            throw new InvalidObjectIdException();
        }

        rc = new GetResult();

        switch (dataType) {

            case 0:     // value

                if (null == theCachedValue) {
                    throw new NotInitializedException();
                }
                rc.setValue(theCachedValue);
                break;
            case 1:     // availability
                rc.setValue(null == theCachedValue ? kNotAvailable : kAvailable);
                break;
            case 3:     // formatter
                rc.setValue(new NumberFormatter(this));
                break;
            default:
                rc.setError();
                break;
        }
        return (rc);
    }

    /**
     * Returns then the result of a given oid
     * @param oid, the oid to be queried
     * @exception CommunicationException thrown when communication problems occur
     * @exception InvalidValueException thrown when the value is not correct
     * @exception InvalidObjectIdException thrown when the object id is not supported
     * @return GetResult return gets the result of the queried oid
     */
    public GetResult getNonCachedData(ObjectId oid) throws InvalidObjectIdException, CommunicationException, InvalidValueException {

        GetResult rc;
        Object deviceResult = null;

        if (!supportsOid(oid)) {
            throw new InvalidObjectIdException();
        }

        rc = new GetResult();

        try {
            deviceResult = theDeviceTranslator.queryDevice(kObjectId.toString());
        } catch (Exception e) {
            if (e instanceof InvalidValueException) {
                throw new InvalidValueException();
            } else if (e instanceof InvalidObjectIdException) {
                throw new InvalidObjectIdException();
            } else {
                throw new CommunicationException();
            }
        }
        // return result
        if (deviceResult instanceof Integer) {
            rc.setValue(deviceResult);
        } else {
            DEBUG.Trace("ExtendedSleep invalid type " + deviceResult);
            throw new InvalidValueException();
        }
        return (rc);
    }

    /**
     * Updates the reference data
     * @return Vector with the changed values
     * @exception InvalidValueException thrown when the value is not correct
     */
    public Vector updateData() throws InvalidValueException {
        Object deviceResult = null;
        Integer sleepResult = new Integer(kNotSupported);
        Integer tempSleepResult[] = null;

        try {
            // Any failure of the range query is swallowed, so extended sleep is then reported as
            // not supported and updateData does not throw.
            tempSleepResult = (Integer[])theDeviceTranslator.queryRange(kSleepOid.toString());
        } catch (Exception e) {
        }

        if (tempSleepResult != null)   // null when the range could not be queried
        {
            // Index 1 is read as the upper limit of the range. It must be positive and at least
            // 1295640 seconds; for example, an upper limit of 1296000 marks extended sleep as
            // supported.
            if ((tempSleepResult[1].intValue() > 0) && (tempSleepResult[1].floatValue() >= kExtendedSleepHours * kHoursToSeconds))
                sleepResult = new Integer(kIsSupported);
        }
        // converts the result into a string

        theCachedValue = sleepResult.toString();

        // set up Vector to send back
        Vector valuesThatChanged = new Vector();
        valuesThatChanged.addElement(new DataChange(kObjectId, theCachedValue));
        Event event = new Event(XSleepInitialized.kOid, true);
        thePowerSource.sendEvent(event);
        if (OEMDebug.OEM) OEMDebug.log("ExtendedSleep object initialized. (ExtendedSleep)");

        return (valuesThatChanged);
    }

}
