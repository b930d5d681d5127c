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

/**
 * This is the Decimal Firmware Revision data object
 */
public class DecimalFirmwareRevision extends BaseDataObject implements IDataObject, IUpdatable {

  /**
   * Reads the firmware revision string from the device; only replies passing validateResponse are
   * cached.
   */
  private IDeviceTranslator theDeviceTranslator = null;

  private IStateMonitor theStateMonitor;

  private static final ObjectId kObjectId = com.meldevo.m11.ds.powersource.identification.DecimalFirmwareRevision.kOid;

  private static final String kUPSLinkCommand = "b";

  private static final String kDataObjectName = "DecimalFirmwareRevision";

  private String theCachedValue = null;

  public DecimalFirmwareRevision(IStateMonitor aStateMonitor, 
      IDeviceTranslator aTranslator) {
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
        // A copy of the cached string is returned; the cache is filled only by updateData.
        if(theCachedValue != null) {
          result.setValue(new String(theCachedValue));
        } else {
          throw new NotInitializedException();
        }
        break;

      case 1 : // availability
        result.setValue(new Availability((theCachedValue != null)));
        break;

      case 3 : // no formatter: the value is its own text
        result.setValue(null);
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

      if(!validateResponse(response)) {
        if(OEMDebug.OEM) {
          OEMDebug.log("DecimalFirmwareRevision unknown response " + response);
        }
        result.setError();
      } else {
        result.setValue(response);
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
        String newValue = (String) result.getValue();
        if(theCachedValue == null || !theCachedValue.equals(newValue)) {
          // Only commit to cache if we do not have a valid existing cache
          // value or if the new value does not equal the cached value.
          theCachedValue = newValue;
          // Notify the state monitor of this change.
          theStateMonitor.dataChangeNotify(kObjectId, theCachedValue);
        }
      }
    } catch(CommunicationException ex) {
      DEBUG.Trace("DecimalFirmwareRevision comm err");
	  // report an unknown version to the device detection
	  theStateMonitor.dataChangeNotify(kDetectDeviceId, new Integer(2));
    } catch(InvalidObjectIdException ex) {
      DEBUG.Trace("DecimalFirmwareRevision invalid object id");
    }
  }

  /**
   * Is Dynamic - indicates whether or not the data source should register for
   * changes for the cache value of this object.
   * 
   * This should be false for any static object Any dynamic attributes receiving
   * registrations from the GUI will force their objects to be registered.
   */
  public boolean isDynamic() {
    // The firmware revision is treated as static, so the data source does not register for changes
    // to it.
    return false;
  }

  /** 
   * Checks that the response consists of three alphanumeric parts
   * separated by dots.
   * 
   * @param responseString
   * @return true if the value is valid
   */
  private boolean validateResponse(String responseString) {
	
		boolean returnValue = true;
    int rstart, rfinish;
		rfinish = 0;
		rstart = 0;
    
		if (responseString == null)  {
      returnValue = false;
		} else  {
			//look for first "."
			rstart = responseString.indexOf('.');
			if ( rstart == -1 ) {
        returnValue = false;
			} else {
				//look for second "."
				rfinish = responseString.indexOf('.',(rstart+1));
				if ( rfinish == -1 ) {
          returnValue = false;
				} else {
					//check each number
					if ( !isAlphaNumericString(responseString.substring(0, rstart)) ) returnValue = false;
					// Each start index steps past its dot so that dot is not part of the next
					// substring; for "a.b.c", rstart 1 becomes 2 and rfinish 3 becomes 4.
					rstart++;
					if ( !isAlphaNumericString(responseString.substring(rstart, rfinish)) ) returnValue = false;
            rfinish++;
					if ( !isAlphaNumericString(responseString.substring(rfinish, responseString.length())) )  returnValue = false;
				}
			}
		}
		return returnValue;
  
  }
}
