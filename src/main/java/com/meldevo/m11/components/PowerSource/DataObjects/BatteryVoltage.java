/*
 * Polls the device for battery voltage and caches the reading as a Float. updateData calls
 * getNonCachedData, which first asks the data source whether the battery is reported disconnected.
 * If it is, the fixed text "00.00" is used; otherwise command "B" is sent through
 * inquiryGetNonCached. The text is cleaned, checked for shape and parsed, and updateData caches a
 * changed value and pushes it to the state monitor. getData serves the cached reading and throws
 * NotInitializedException until the first successful poll.
 */
package com.meldevo.m11.components.PowerSource.DataObjects;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.components.PowerSource.BaseDataObject;
import com.meldevo.m11.components.PowerSource.Formatters.NumberFormatter;
import com.meldevo.m11.components.PowerSource.Interfaces.IDataObject;
import com.meldevo.m11.components.PowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.PowerSource.Interfaces.IPowerSourceDataSource;
import com.meldevo.m11.components.PowerSource.Interfaces.IStateMonitor;
import com.meldevo.m11.components.PowerSource.Interfaces.IUpdatable;
import com.meldevo.m11.components.PowerSource.NotInitializedException;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.util.OEMDebug.OEMDebug;

public class BatteryVoltage
    extends BaseDataObject
    implements IDataObject, IUpdatable {
  private IDeviceTranslator theDeviceTranslator = null;
  private IStateMonitor theStateMonitor;
  private IPowerSourceDataSource thePowerSourceDataSource;
  private final static ObjectId kObjectId =
      com.meldevo.m11.ds.powersource.battery.BatteryVoltage.kOid;
  private final static String kUPSLinkCommand = "B";
  private final static String kDataObjectName = "BatteryVoltage";
  private final static ObjectId kBatteryDisconnectOid =
      com.meldevo.m11.ds.powersource.battery.BatteryDisconnected.kOid;
  /**
   * Used in place of a device reply while disconnected; it goes through the same cleaning,
   * validation and parsing as a real reply.
   */
  private final static String kDisconnectedBatteryDefault = "00.00";
  private Float theCachedValue = null;

  public BatteryVoltage(IStateMonitor monitor,
                        IDeviceTranslator deviceTranslator,
                        IPowerSourceDataSource dataSource) {
    theDeviceTranslator = deviceTranslator;
    theStateMonitor = monitor;
    thePowerSourceDataSource = dataSource;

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
          result.setValue(new Float(theCachedValue.floatValue()));
        }
        else {
          throw new NotInitializedException();
        }
        break;
      case 1: // availability
        result.setValue(new Availability(theCachedValue != null));
        break;
      case 3: // formatter
        result.setValue(new NumberFormatter(kDataObjectName, 3, 2));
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
    // Defaults to connected: an error result or any exception while reading the disconnect state
    // leaves FALSE, and the device is queried.
    Boolean batteryDisconnected = Boolean.FALSE;
    GetResult battDiscResult;
    try {
      battDiscResult = this.thePowerSourceDataSource.get(kBatteryDisconnectOid);
      if (!battDiscResult.hasError()) {
        batteryDisconnected = (Boolean) battDiscResult.getValue();
      }
    }
    catch (Exception d) {
    }
    GetResult result = new GetResult();
    String response = null;

    // While disconnected, no command is sent to the device.
    if (!batteryDisconnected) {
      try {
        response = InquiryDataObject.inquiryGetNonCached(theDeviceTranslator,
            kUPSLinkCommand);
      }
      catch (Exception e) {
        // Any failure from the inquiry is wrapped, so callers only see CommunicationException,
        // which updateData turns into a device-detect notification.
        throw new CommunicationException(e);
      }
    }
    else {
      response = kDisconnectedBatteryDefault;
    }

    String cleanedResponse = cleanResponse(response);
    if (validateResponse(cleanedResponse) == false) {
      if (OEMDebug.OEM) {
        OEMDebug.log("BatteryVoltage unknown response " + cleanedResponse);
      }
      result.setError();
    }
    else {
      try {
        // Parsing is guarded on its own, so any exception from it becomes an error result instead
        // of escaping.
        result.setValue(new Float(cleanedResponse));
      }
      catch (Exception x) {
        if (OEMDebug.OEM) {
          OEMDebug.log("BatteryVoltage unknown response " + cleanedResponse);
        }
        result.setError();
      }
    }
    return result;
  }

  public void updateData() throws InvalidValueException {
    try {
      GetResult response = getNonCachedData(kObjectId);
      if (response.hasError()) {
        // Thrown inside the try but not caught below, so an error result reaches updateData's
        // caller and the cache is left unchanged.
        throw new InvalidValueException();
      }
      Float value = (Float) response.getValue();
      // Compared with equals, so a repeated reading sends no notification, while the first
      // successful reading always does.
      if (theCachedValue == null || theCachedValue.equals(value) == false) {
        theCachedValue = value;
        theStateMonitor.dataChangeNotify(kObjectId, theCachedValue);
      }
    }
    catch (CommunicationException x) {
      DEBUG.Trace("BatteryVoltage comm err");
      // On a communication failure the cached voltage is kept and the monitor is given
      // kDetectDeviceId with the value 2.
      theStateMonitor.dataChangeNotify(kDetectDeviceId,
                                       new Integer(2));
    }
    // catch failures to read the battery voltage
    catch (InvalidObjectIdException x) {
      DEBUG.Trace("BatteryVoltage invalid object id");
    }

    return;
  }

  public boolean isDynamic() {
    return true;
  }

  /**
   * Accepts three shapes: 5 characters passing isDecimalString with 2, 5 characters passing it
   * with 3, or 6 characters passing it with 3. Null or any other length is rejected, and the first
   * test that passes sets the result to true.
   */
  private boolean validateResponse(String object) {
    boolean result = false;
    if (object == null || object.length() != 5 ||
        isDecimalString(object, 2) == false) {
      // also check for 3 digit responses
      if (object == null || object.length() != 5 ||
          isDecimalString(object, 3) == false) {

        // also accept 6 character responses
        if (object == null || object.length() != 6 ||
                isDecimalString(object, 3) == false) {
        	        	
        }
        else
        {        	
        	result = true;
        }
      }
      else {
        result = true;
      }
    }
    else {
      result = true;
    }
    return result;
  }

}
