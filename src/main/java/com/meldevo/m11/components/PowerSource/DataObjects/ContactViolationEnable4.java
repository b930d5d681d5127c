package com.meldevo.m11.components.PowerSource.DataObjects;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.arch.storage.StorageEntryException;
import com.meldevo.m11.components.PowerSource.BaseDataObject;
import com.meldevo.m11.components.PowerSource.Interfaces.IConfiguration;
import com.meldevo.m11.components.PowerSource.Interfaces.IDataObject;
import com.meldevo.m11.components.PowerSource.Interfaces.IStateMonitor;
import com.meldevo.m11.components.PowerSource.NotInitializedException;
import com.meldevo.m11.debug.DEBUG;

/**
 * Same behaviour as the other ContactViolationEnable objects, but bound to its own object id and
 * storage key "ContactViolationEnable4".
 */
public class ContactViolationEnable4 extends BaseDataObject implements IDataObject {

  private String theCurrentValue = null;

  // cached value
  private Boolean theCachedValue;

  // keep a reference to the state monitor to inform it of changes.
  private IStateMonitor theStateMonitor;

  // storage
  private IPermanentStorage thePermanentStorage;

  private ComponentID theComponentId;

  // static id of our object
  private static final ObjectId kObjectId = com.meldevo.m11.ds.environment.contacts.ContactViolationEnable4.kOid;

  // name used to identify key in storage
  private static final String kConfigurationKey = "ContactViolationEnable4";

  // Data Object Name
  private static final String kDataObjectName = "ContactViolationEnable4";

  // set up the default value
  private static final boolean kDefaultValue = false;

  // constructor
  public ContactViolationEnable4(IConfiguration aConfiguration, IStateMonitor aStateMonitor) {
    theStateMonitor = aStateMonitor;
    thePermanentStorage = aConfiguration.getPermanentStorage();
    theComponentId = aConfiguration.getComponentId();

    // Each data object needs a name for debugging
    setDataObjectName(kDataObjectName);

    // This object is used in teh upper layers so we need
    // to tell the data source what it supports.
    addSupportedOid(kObjectId);
  }

  /**
   * getData
   * 
   * Implements the IDataObject interface.
   * 
   * @param anOID
   * @param anAttributeID
   */
  public GetResult getData(ObjectId anOID, int anAttributeID) 
    throws InvalidObjectIdException, NotInitializedException {

    // A null id or any id other than this object's own is rejected with InvalidObjectIdException.
    if(anOID != null && anOID.equals(kObjectId)) {
      GetResult result = new GetResult();

      switch(anAttributeID) {
      case 0 : // value
        // Storage is read only while the cache is empty; later reads are served from the cache.
        if(theCachedValue == null) {
          // attempt to read from storage
          try {
            result = getNonCachedData(kObjectId);
            theCachedValue = (Boolean) result.getValue();
          } catch(Exception ex) {
			// The failure is traced and reported as an error result.
			DEBUG.Trace("ContactViolationEnable4 Exception");
			result.setError();
			break;
          }
        }
        result.setValue(new Boolean(theCachedValue.booleanValue()));
        break;

      case 1 : // availability
        // Reports unavailable until the first successful read or set fills the cache.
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
   * getNonCachedData
   * 
   * Implements the IDataObject interface.
   * 
   * @param anOID
   */
  public GetResult getNonCachedData(ObjectId anOID) 
    throws InvalidObjectIdException, CommunicationException {

    if(anOID != null && anOID.equals(kObjectId)) {
      GetResult result = new GetResult();

      // A missing storage entry falls back to false.
      Boolean value = new Boolean(kDefaultValue);
      try {
        value = (Boolean) thePermanentStorage.readData(theComponentId, 
              kConfigurationKey);
      } catch(StorageEntryException ex) {
        // may consider storing if entry not found
      }
      result.setValue(value);

      return result;
    } else {
      throw new InvalidObjectIdException();
    }
  }

  /**
   * setData
   * 
   * Implements the IDataObject interface.
   * 
   * @param anOID
   * @param aValue
   */
  public void setData(ObjectId anOID, Object aValue, SetResult aSetResult) 
    throws InvalidObjectIdException, CommunicationException, 
    InvalidValueException {
    if(anOID != null && anOID.equals(kObjectId)) {
      // Null or non-Boolean values are refused with InvalidValueException.
      if(aValue != null && aValue instanceof Boolean) {
        // Try set the value
        try {
          // Storage is written first, so on failure the cache is left as it was and the result is
          // marked unsuccessful.
          thePermanentStorage.writeData(theComponentId, kConfigurationKey, 
              aValue);
        } catch(StorageEntryException ex) {
          // may throw Permanent Storage Exception if invalid configurationKey
          // used
		  DEBUG.Trace("ContactViolationEnable4 Storage Entry Exception");
          aSetResult.setSuccessful(false);
          throw new CommunicationException(ex);
        }

        Boolean value = (Boolean) aValue;

        // Commit to cache
        if(theCachedValue == null || !theCachedValue.equals(value)) {
          theCachedValue = value;
          // Notify
          theStateMonitor.dataChangeNotify(kObjectId, theCachedValue);
        }
        aSetResult.setSuccessful(true);
      } else {
        // Throw exception if invalid value or performing the operation not
        // allowed
        throw new InvalidValueException();
      }
    } else {
      // Throw Exception if this object will not support the operation
      throw new InvalidObjectIdException();
    }
  }
}
