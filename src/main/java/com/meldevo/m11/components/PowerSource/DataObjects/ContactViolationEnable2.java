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
 * Data object for one boolean setting kept in permanent storage under this component's id; the
 * cache fills lazily on the first value read and is refreshed on every successful set.
 */
public class ContactViolationEnable2 extends BaseDataObject implements IDataObject {

  private String theCurrentValue = null;

  // cached value
  private Boolean theCachedValue;

  // keep a reference to the state monitor to inform it of changes.
  private IStateMonitor theStateMonitor;

  // storage
  private IPermanentStorage thePermanentStorage;

  private ComponentID theComponentId;

  // static id of our object
  private static final ObjectId kObjectId = com.meldevo.m11.ds.environment.contacts.ContactViolationEnable2.kOid;

  // name used to identify key in storage
  private static final String kConfigurationKey = "ContactViolationEnable2";

  // Data Object Name
  private static final String kDataObjectName = "ContactViolationEnable2";

  // set up the default value
  private static final boolean kDefaultValue = false;

  // constructor
  public ContactViolationEnable2(IConfiguration aConfiguration, IStateMonitor aStateMonitor) {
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
        // Only the first value read touches storage; after that the cached Boolean is returned
        // until setData changes it.
        if(theCachedValue == null) {
          // attempt to read from storage
          try {
            result = getNonCachedData(kObjectId);
            theCachedValue = (Boolean) result.getValue();
          } catch(Exception ex) {
			// theCachedValue stays null, so the read is reported as an error result instead.
			DEBUG.Trace("ContactViolationEnable2 Exception");
			result.setError();
			break;
          }
        }
		// If PermanentStorage is not initialized, should we throw an
		// exception here? Maybe NotInitializedException. Then, GUI's would have to handle this.
				
        result.setValue(new Boolean(theCachedValue.booleanValue()));
        break;

      case 1 : // availability
        // Availability is false until a value has been read or set, so querying attribute 1 first
        // reports unavailable even when storage holds a value.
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

      // A missing storage entry leaves this default in place, so an unset key reads as false.
      Boolean value = new Boolean(kDefaultValue);
      try {
        // The cast assumes storage holds a Boolean under this key; anything else raises
        // ClassCastException here, which StorageEntryException does not catch.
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
      // Only non-null Booleans are accepted; any other type is rejected before storage is touched.
      if(aValue != null && aValue instanceof Boolean) {
        // Try set the value
        try {
          // Storage is written before the cache, so a failed write leaves the cache and listeners
          // unchanged.
          thePermanentStorage.writeData(theComponentId, kConfigurationKey, 
              aValue);
        } catch(StorageEntryException ex) {
          // may throw Permanent Storage Exception if invalid configurationKey
          // used
		  DEBUG.Trace("ContactViolationEnable2 Storage Entry Exception");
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
