package com.meldevo.m11.components.USBPowerSource.DataObjects.device.usb;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.components.USBPowerSource.BaseDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.DataChange;
import com.meldevo.m11.components.USBPowerSource.Formatters.TranslatingFormatter;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IUpdatableDataObject;
import com.meldevo.m11.components.USBPowerSource.NotInitializedException;

import java.util.Vector;

/**
 *  Data object for the overload state of the power source
 */
public class Overload extends BaseDataObject implements IReadableDataObject, IUpdatableDataObject {

    private IDeviceTranslator theDeviceTranslator;      // ref to device translator
    /**
     * Starts as FALSE, so availability is reported as available before the first device read.
     */
    private Boolean theCachedValue = Boolean.FALSE;     // cached overload val.
    private final static String kDataObjectName = "Overload";     // my name
    private final static ObjectId kObjectId = com.meldevo.m11.ds.powersource.state.usb.Overload.kOid;   // my oid


  /**
   *  Constructor for the Overload object
   *
   *@param  theDeviceTranslator  reference to the device translator
   */
  public Overload(IDeviceTranslator theDeviceTranslator) {
      this.theDeviceTranslator = theDeviceTranslator;
      // register my parameters
      setDataObjectName(kDataObjectName);
      // Dynamic: refreshed on every update.
      setDynamic(true);
      addSupportedOid(kObjectId);
}


  /**
   *  Returns the data and meta data associated with this object
   *
   *@param  objectID                     the OID to be used in the query
   *@param  dataType                     the type of data call
   *@return                              the results of the get
   *@exception  NotInitializedException  thrown when value of object has never been set
   */
  public GetResult getData(ObjectId objectID, int dataType) throws InvalidObjectIdException, NotInitializedException {

    GetResult rc;

    if (!supportsOid(objectID)) {
        DEBUGTrace("Overload invalid oid exception");
        throw new InvalidObjectIdException();
    }

    rc = new GetResult();

    // Type 3 gives a translating formatter for the Boolean state; type 2 and any unknown type set
    // an error rather than throw.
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
   */
  public GetResult getNonCachedData(ObjectId objectID) throws InvalidObjectIdException, CommunicationException, InvalidValueException {

    GetResult rc;
    Object deviceResult = null;

    if (!supportsOid(objectID)) {
        DEBUGTrace("Overload invalid oid exception");
        throw new InvalidObjectIdException();
    }

    rc = new GetResult();

    try {
        // Queries its own OID whatever is passed in; device exceptions come back as new instances,
        // so their detail is lost.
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
    if (deviceResult == null) {
          DEBUGTrace("Overload null return value ");
        throw new InvalidValueException();
    } else if (deviceResult instanceof Boolean) {
        rc.setValue(deviceResult);
    } else {
          DEBUGTrace("Overload invalid type " + deviceResult);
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
    Boolean tempValue = (Boolean) tempResult.getValue();

    // A change entry is sent only when the Boolean flips; otherwise the method returns null.
    if (null == theCachedValue || (!theCachedValue.equals(tempValue))) {

      theCachedValue = tempValue;
      // set up Vector to send back
      valuesThatChanged = new Vector();
      valuesThatChanged.addElement(new DataChange(kObjectId, theCachedValue));
      }

      return (valuesThatChanged);
  }
}
