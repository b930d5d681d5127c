/*
 * Reads and writes the upper bypass transfer limit, a device setting chosen from a fixed list of
 * strings. The list is built from allowedChars, the command character 'u' and sizeChar by
 * EepromSelectDataObject.setAvailableValues and can be rebuilt by resetAllowedValues. updateData
 * polls the device through selectGetNonCached, and setData writes through eepromSelectSet. Only
 * values found in the list are accepted. Both paths update the cache and notify the state monitor
 * only when the value changes. getData answers value, availability, list and formatter from
 * memory.
 */
package com.meldevo.m11.components.PowerSource.DataObjects;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.PowerSource.BaseDataObject;
import com.meldevo.m11.components.PowerSource.Formatters.NumberFormatter;
import com.meldevo.m11.components.PowerSource.Interfaces.IDataObject;
import com.meldevo.m11.components.PowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.PowerSource.Interfaces.IEepromSelectDataObject;
import com.meldevo.m11.components.PowerSource.Interfaces.IStateMonitor;
import com.meldevo.m11.components.PowerSource.Interfaces.IUpdatable;
import com.meldevo.m11.components.PowerSource.NotInitializedException;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.ds.powersource.bypass.UpperBypassLimit;
import com.meldevo.util.OEMDebug.OEMDebug;

import java.util.Vector;

public class BypassHiTransferPoint
    extends BaseDataObject
    implements IDataObject, IUpdatable, IEepromSelectDataObject {
  private IDeviceTranslator theDeviceTranslator = null;
  private IStateMonitor theStateMonitor;
  private final static ObjectId kObjectId = UpperBypassLimit.kOid;
  private final static String kUPSLinkCommand = "u";
  private final static String kDataObjectName = "BypassHiTransferPoint";
  private String theCachedValue;
  /**
   * Strings validateValue checks against, in the order setAvailableValues built them.
   */
  private Vector theAvailableValues;

  public BypassHiTransferPoint(IStateMonitor monitor,
                               IDeviceTranslator deviceTranslator,
                               String allowedChars,
                               char sizeChar) {

    theDeviceTranslator = deviceTranslator;
    theStateMonitor = monitor;
    theAvailableValues = EepromSelectDataObject.setAvailableValues(allowedChars,
                                            kUPSLinkCommand.charAt(0),
                                            sizeChar);

    setDataObjectName(kDataObjectName);
    addSupportedOid(kObjectId);

    return;
  }

  public GetResult getData(ObjectId objectId, int attribute) throws
      InvalidObjectIdException, NotInitializedException {
    if (objectId == null || objectId.equals(kObjectId) == false) {
      throw new InvalidObjectIdException();
    }

    GetResult result = new GetResult();
    switch (attribute) {
      case 0: // value
        if (theCachedValue != null) {
          result.setValue(new String(theCachedValue));
        }
        else {
          throw new NotInitializedException();
        }
        break;
      case 1: // availability
        result.setValue(new Availability(theCachedValue != null));
        break;
      case 2: // available values
        // A clone is returned so that changes to the returned vector leave this object's list
        // unchanged.
        result.setValue(theAvailableValues.clone());
        break;
      case 3: // formatter
        result.setValue(new NumberFormatter(kDataObjectName, 3, 0));
        break;
      default:
        result.setError();
    }
    return result;
  }

  public GetResult getNonCachedData(ObjectId objectId) throws
      InvalidObjectIdException, CommunicationException {

    if (objectId == null || objectId.equals(kObjectId) == false) {
      throw new InvalidObjectIdException();
    }
    GetResult result = new GetResult();
    String response = null;

    response = EepromSelectDataObject.selectGetNonCached(theDeviceTranslator,
        kUPSLinkCommand);

    String cleanedResponse = cleanResponse(response);
    // A device reply outside the list becomes an error result, which updateData turns into
    // InvalidValueException.
    if (validateValue(cleanedResponse) == false) {
      if (OEMDebug.OEM) {
        OEMDebug.log("BypassHiTransferPoint unknown response " + cleanedResponse);
      }
      result.setError();
    }
    else {
      result.setValue(cleanedResponse);
    }
    return result;
  }

  public void setData(ObjectId objectId,
                      Object value,
                      SetResult aResult) throws
      InvalidObjectIdException, CommunicationException,
      InvalidValueException {
    if (objectId == null || objectId.equals(kObjectId) == false) {
      throw new InvalidObjectIdException();
    }
    // The type is checked before the String casts below, so other types fail with
    // InvalidValueException rather than a cast error.
    if (value == null || value instanceof String == false) {
      throw new InvalidValueException();
    }

    // only set it if we need to change it
    if (theCachedValue == null || theCachedValue.equals(value) == false) {

      if (validateValue( (String) value) == false) {
        throw new InvalidValueException();
      }

      String returnValue = EepromSelectDataObject.eepromSelectSet(theDeviceTranslator,
                                           value,
                                           kUPSLinkCommand);
      // The device must echo the requested string exactly; a null or different reply counts as a
      // communication failure and leaves the cache untouched.
      if (returnValue == null || returnValue.equals(value) == false) {
        throw new CommunicationException();
      }
      else {
        theCachedValue = returnValue;
        theStateMonitor.dataChangeNotify(kObjectId, theCachedValue);
      }
    }

    // Reached both after a successful write and when no write was needed.
    aResult.setSuccessful(true);
    return;
  }

  public void updateData() throws InvalidValueException {
    try {
      GetResult response = getNonCachedData(kObjectId);
      if (response.hasError()) {
        throw new InvalidValueException();
      }
      String value = (String) response.getValue();
      // Equal readings are ignored, so the monitor only sees changes; the first successful poll
      // always notifies.
      if (theCachedValue == null || value.equals(theCachedValue) == false) {
        theCachedValue = value;
        theStateMonitor.dataChangeNotify(kObjectId, theCachedValue);
      }
    }
    catch (CommunicationException x) {
      DEBUG.Trace("BypassHiTransferPoint comm err");
      // A communication failure keeps the cached value and sends kDetectDeviceId with 2 to the
      // monitor.
      theStateMonitor.dataChangeNotify(kDetectDeviceId,
                                       new Integer(2));
    }
    // catch failures to read the bypass transfer point
    catch (InvalidObjectIdException x) {
      DEBUG.Trace("BypassHiTransferPoint invalid object id");
    }

    return;
  }

  public boolean isDynamic() {
    return true;
  }

  public void resetAllowedValues(String allowedValues,
                                 char sizeChar) {
    // The list is replaced before the refresh, so updateData validates the device's current value
    // against the new list.
    theAvailableValues = EepromSelectDataObject.setAvailableValues(allowedValues,
                                            kUPSLinkCommand.charAt(0),
                                            sizeChar);

    try {
      // Exceptions are swallowed. If the device's value is not in the new list, updateData throws
      // InvalidValueException and the cache keeps its old value.
      updateData();
    }
    catch (Exception d) {}
    ;

    return;
  }

  private boolean validateValue(String value) {
    boolean result = true;

    // indexOf compares with equals, so only an exact, case-sensitive match from the list passes.
    if (value == null || theAvailableValues.indexOf(value) == -1) {
      result = false;
    }

    return result;
  }

}
