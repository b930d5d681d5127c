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

import java.util.Vector;

/**
 *  Data object for the manufacturer of the power source
 */
public class Manufacturer extends BaseDataObject implements IReadableDataObject, IUpdatableDataObject {

    private IDeviceTranslator theDeviceTranslator;  // ref to translator
    private String theCachedValue;  // cached mfg. value
    private final static String kDataObjectName = "Manufacturer"; // my name
    private final static ObjectId kObjectId = com.meldevo.m11.ds.powersource.identification.Manufacturer.kOid;   // my oid
    /**
     * Not referenced by any code in this class; the device reply is stored as it is.
     */
    private final static String kExpectedReturnString = "Acme Energy Corp";    // expected manufacturer string

    /**
     *  Constructor for the Manufacturer object
     *
     *@param  theDeviceTranslator  reference to the device translator
     */
    public Manufacturer(IDeviceTranslator theDeviceTranslator) {
        this.theDeviceTranslator = theDeviceTranslator;

        this.setDataObjectName(kDataObjectName);
        // This is a static object (type, name, etc. never change)
        this.setDynamic(false);
        // register what Oids I support
        this.addSupportedOid(kObjectId);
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

    if (false == supportsOid(objectID)) {
        DEBUG.Trace("Manufacturer invalid oid exception");
        throw new InvalidObjectIdException();
    }

    rc = new GetResult();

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
   *  Queries the device for the current value
   *
   *@param  objectID               the OID to be queried
   *@return                        the result of the queried oid
   *@exception  CommunicationException  thrown when communication problems occur
   *@exception  InvalidValueException      thrown when the value is not correct
   */
  public GetResult getNonCachedData(ObjectId objectID) throws InvalidObjectIdException, CommunicationException, InvalidValueException {

    GetResult rc;
    Object deviceResult = null;

    if (false == supportsOid(objectID)) {
        DEBUG.Trace("Manufacturer invalid oid exception");
        throw new InvalidObjectIdException();
    }

    rc = new GetResult();

    try {
        // Always queries this object's own OID, whatever OID is passed in.
        deviceResult = theDeviceTranslator.queryDevice(kObjectId.toString());
    } catch (Exception e) {
        // Only the type of the device's exception is kept; any exception other than these two
        // becomes a CommunicationException.
        if (e instanceof InvalidValueException) {
            throw new InvalidValueException();
        } else if (e instanceof InvalidObjectIdException) {
            throw new InvalidObjectIdException();
        } else {
            throw new CommunicationException();
        }
    }

    // Only a String is accepted; null also fails instanceof and is rejected.
    if (deviceResult instanceof String) {
        rc.setValue((String) deviceResult);
    } else {
        DEBUG.Trace("Manufacturer invalid type " + deviceResult);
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
      throw new InvalidValueException(e);
    }

    String tempValue = (String) tempResult.getValue();

    // Returns null when the value is unchanged, so a change is reported only once per new string.
    if (null == theCachedValue || (!theCachedValue.equals(tempValue))) {
        theCachedValue = tempValue;
        // set up Vector to send back
        valuesThatChanged = new Vector();
        valuesThatChanged.addElement(new DataChange(kObjectId, theCachedValue));
    }
    return (valuesThatChanged);
}

}
