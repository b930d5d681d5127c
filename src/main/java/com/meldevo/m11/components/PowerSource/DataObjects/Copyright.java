package com.meldevo.m11.components.PowerSource.DataObjects;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.components.PowerSource.BaseDataObject;
import com.meldevo.m11.components.PowerSource.Interfaces.IDataObject;
import com.meldevo.m11.components.PowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.PowerSource.Interfaces.IStateMonitor;
import com.meldevo.m11.components.PowerSource.Interfaces.IUpdatable;
import com.meldevo.m11.components.PowerSource.NotInitializedException;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.util.OEMDebug.OEMDebug;

public class Copyright extends BaseDataObject implements IDataObject, IUpdatable {

  private IDeviceTranslator theDeviceTranslator = null;

  private IStateMonitor theStateMonitor;

  private static final ObjectId kObjectId = com.meldevo.m11.ds.powersource.device.Copyright.kOid;

  private static final String kUPSLinkCommand = "y";

  private static final String kExpectedReturnString = "(C) APCC";

  private static final String kDataObjectName = "Copyright";

  /*
   * Cached value of the Copyright, valid only after getData is called and a
   * value other than null is returned or once updateData has been called.
   */
  private Integer theCachedValue;

  public Copyright(IStateMonitor aStateMonitor, IDeviceTranslator aTranslator) {
    theDeviceTranslator = aTranslator;
    theStateMonitor = aStateMonitor;

    // Each data object needs a name for debugging
    setDataObjectName(kDataObjectName);

    // This object is used in teh upper layers so we need
    // to tell the data source what it supports.
    addSupportedOid(kObjectId);
  }

  /**
   * ValueRetrieval interface
   * 
   * getData - Must return the value of the cached attribute as of the last
   * updateData call. getNonCachedData - Must query the UPS for the attribute.
   */
  /**
   * ValueRetrieval interface
   * 
   * getData: Returns value from the cache if one exists if a value does not
   * exist from the cache it throws exception. Children are expected to override
   * this method and extend. Children are expected to override setData method to
   * cache the latest values when new values are written to an attribute.
   * 
   * Note: boolean attributes return a value of NotInitializedException if there
   * is no value available.
   * 
   * exceptions: NotInitializedException - if cache is not initialized for that
   * attribute for boolean attributes only InvalidObjectIdException - if id for
   * attribute is invalid.
   **/
  public GetResult getData(ObjectId anOID, int anAttributeID) 
    throws InvalidObjectIdException, NotInitializedException {

    if(anOID != null && anOID.equals(kObjectId)) {
      GetResult result = new GetResult();

      switch(anAttributeID) {
      case 0 : // value
        // No device query happens here; a value exists only after updateData has succeeded once.
        if(theCachedValue != null) {
          result.setValue(new Integer(theCachedValue.intValue()));
        } else {
          throw new NotInitializedException();
        }
        break;

      case 1 : // availability
        result.setValue(new Availability((theCachedValue != null)));
        break;

      default:
        // may throw an exception
        result.setError();
        break;
      }
      return result;

    } else {
      throw new InvalidObjectIdException();
    }
  }

  /**
   * getNonCachedData: Returns value from the device if one exists if a value
   * does not exist it throws exception. If there is a communication error while
   * performing this then it throws a communication exception this is used in
   * calls that poll the device
   * 
   * Note: Rather than throw a "NotInitializedException" the resource manager
   * will set the availability based on the response
   * 
   * exception: CommunicationException - if communication with the device failed
   * InvalidObjectIdException - if id for attribute is invalid.
   **/
  public GetResult getNonCachedData(ObjectId anOID) 
    throws InvalidObjectIdException, CommunicationException {

    if(anOID != null && anOID.equals(kObjectId)) {
      GetResult result = new GetResult();
      String response = null;

      try {
        response = InquiryDataObject.inquiryGetNonCached(theDeviceTranslator, 
            kUPSLinkCommand);
      } catch(Exception ex) {
        throw new CommunicationException(ex);
      }

      // clean the response
      response = cleanResponse(response);

      // A null or unrecognised reply is not an error result; it becomes code 2, so updateData
      // still caches and notifies it.
      if(!validateResponse(response)) {
        if(OEMDebug.OEM) {
          OEMDebug.log("Copyright unknown response " + response);
        }
		// unknown version
        result.setValue(new Integer(2));
      } else {
		// good version
        result.setValue(new Integer(1));
      }

      return result;
    } else {
      // Throw Exception if this object does not support the operation
      throw new InvalidObjectIdException();
    }
  }

  /**
   * IUpdatable interface
   * 
   * Must cache the value of the data object and notify listeners if the value
   * has been changed.
   * 
   * updateData: Need to call getNonCachedData from each IUpdatable data object
   * but this is what we will return in the dataChangeNotify.
   * 
   * exceptions: InvalidValueException - if the update fails.
   **/
  public void updateData() throws InvalidValueException {
    try {
      GetResult result = getNonCachedData(kObjectId);
      if(result.hasError()) {
        // trow an exception letting the caller know that the update failed.
        throw new InvalidValueException();
      } else {
        // Always safe the cast since getNonCachedData was called using
        // the object id for this object.
        // successful.
        Integer newValue = (Integer) result.getValue();
        if(theCachedValue == null || !theCachedValue.equals(newValue)) {
          // Only commit to cache if we do not have a valid existing cache
          // value or if the new value does not equal the cached value.
          theCachedValue = newValue;
          // Notify the state monitor of this change.
          theStateMonitor.dataChangeNotify(kObjectId, theCachedValue);
        }
      }
    } catch(CommunicationException ex) {
      DEBUG.Trace("Copyright Communication error");
	  // report an unknown version to the device detection
	  theStateMonitor.dataChangeNotify(kDetectDeviceId, new Integer(2));
    } catch(InvalidObjectIdException ex) {
      DEBUG.Trace("Copyright Invalid object id");
    }
  }

  /**
   * Is Dynamic - indicates whether or not the data source should register for
   * changes for the cache value of this object.
   * 
   * This should be false for any static object Any dynamic attributes receiving
   * registrations from the GUI will force their objects to be registered.
   *  
   */
  public boolean isDynamic() {
    return false;
  }

  /**
   * validateResponse: Checks the Copyright string for the valid Copyright sting
   * contents
   * 
   * param: A String which is the Copyright string on return: Returns a boolean value.
   * "true" if the Copyright checks against the string to check against, "false" otherwise.
   **/
  private boolean validateResponse(String copyRight) {
    boolean valid = false;

    if(null != copyRight) {
      if(copyRight.startsWith(kExpectedReturnString)) {
        valid = true;
      }
    }
    return valid;

  }
}
