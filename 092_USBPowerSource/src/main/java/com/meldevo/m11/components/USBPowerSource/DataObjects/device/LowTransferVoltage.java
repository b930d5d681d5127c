/*
 * Exposes one configuration setting of the power source, held as a String, as a readable,
 * updatable and writable data object for a single OID. updateData pulls a fresh value through
 * getNonCachedData from the device translator and keeps it in theCachedValue, returning a
 * one-element change vector only when the value differs. getData answers from that cache, except
 * for allowed values, which come from the translator. setData writes through the translator and
 * then calls updateData, so the cache holds the value read back from the device. Until the first
 * successful update, the value attribute throws NotInitializedException and availability reports
 * not available.
 */
package com.meldevo.m11.components.USBPowerSource.DataObjects.device;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.USBPowerSource.BaseDataObject;
import com.meldevo.m11.components.USBPowerSource.DataChange;
import com.meldevo.m11.components.USBPowerSource.Formatters.NumberFormatter;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IUpdatableDataObject;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IWritableDataObject;
import com.meldevo.m11.components.USBPowerSource.NotInitializedException;
import com.meldevo.m11.debug.DEBUG;

import java.util.Vector;

/**
 * The LowTransferVoltage class implements the data model object for the
 * LowTransferVoltage
 */

public class LowTransferVoltage extends BaseDataObject
                                 implements IReadableDataObject,
                                            IUpdatableDataObject,
                                            IWritableDataObject 
{
  /**
   * Every device query, write and allowed-values lookup goes through this translator, keyed by the
   * string form of kObjectId.
   */
  private IDeviceTranslator theDeviceTranslator;
  /**
   * Null until updateData first stores a reply; getData treats null as not initialized and not
   * available.
   */
  private String theCachedValue;
  private static final String kDataObjectName = "LowTransferVoltage";
  /**
   * The only OID this object accepts; each public entry point that takes an OID rejects any other
   * with InvalidObjectIdException.
   */
  private static final ObjectId kObjectId = com.meldevo.m11.ds.powersource.configuration.LowTransferVoltage.kOid;

  public LowTransferVoltage(IDeviceTranslator aDeviceTranslator)
  {
    super();
    theDeviceTranslator = aDeviceTranslator;
    setDataObjectName(kDataObjectName);
    setDynamic(true);
    // Registering the OID with the base class is what lets supportsOid pass in the checks below.
    addSupportedOid(kObjectId);
  }

  /**
  * @param anAttribute - 
  * @exception InvalidObjectIdException
  * @return GetResult
  */
  public GetResult getData(ObjectId anObjectId, int anAttribute) throws InvalidObjectIdException, NotInitializedException
  {
    if (!supportsOid(anObjectId))
    {
      DEBUG.Trace("LowTransferVoltage invalid oid exception");
      throw new InvalidObjectIdException();
    }
    GetResult result = new GetResult();
    switch (anAttribute)
    {
      case 0: // value
      {
        // With no successful update yet, the caller gets an exception rather than a null value.
        if (null == theCachedValue) 
        {
          throw new NotInitializedException();
        }
        else
        {
          result.setValue(theCachedValue);      
        }
        break;
      }
      case 1: // availability
      {
        result.setValue(null == theCachedValue ? kNotAvailable : kAvailable);
        break;
      }
      case 2: // allowed values
      {
        // Fetched from the translator on every call and not stored in this object.
        result.setValue(theDeviceTranslator.getAllowedValues(kObjectId.toString()));
        break;
      }
      case 3: // value formatter
      {
        result.setValue(new NumberFormatter(this));
        break;
      }
      default:
      {
        result.setError();
        break;
      }
    }    
    return result;
  }
  
  /**
   * Reads straight from the device and neither uses nor changes the cache.
   */
  public GetResult getNonCachedData(ObjectId anObjectId) throws InvalidObjectIdException, CommunicationException, InvalidValueException
  {
    if (!supportsOid(anObjectId))
    {
      DEBUG.Trace("LowTransferVoltage invalid oid exception");
      throw new InvalidObjectIdException();
    }
    GetResult result = new GetResult();
    Object aValue = null;
    try 
    {
      aValue = theDeviceTranslator.queryDevice(kObjectId.toString());
    } 
    catch (Exception anException) 
    {
      // The translator's exception is replaced by a new one of the matching type; anything that is
      // neither an invalid value nor an invalid OID is reported as a communication failure.
      if (anException instanceof InvalidValueException) 
      {
        throw new InvalidValueException();
      } 
      else if (anException instanceof InvalidObjectIdException) 
        {
          throw new InvalidObjectIdException();
        }
        else
        {
          throw new CommunicationException();
        }   
    }
    // instanceof is false for null, so a null reply ends up as InvalidValueException like any
    // non-String reply.
    if (aValue instanceof String)
    {
      result.setValue(aValue);
    }
    else
    {
      DEBUG.Trace("LowTransferVoltage invalid type " + aValue);
      throw new InvalidValueException();
    }
    return result;
  }
  
  public DataChange setData(ObjectId anObjectId, Object aValue, SetResult aResult) throws InvalidObjectIdException, CommunicationException, InvalidValueException
  {
    String aFlag = null;
    if (!supportsOid(anObjectId))
    {
      DEBUG.Trace("LowTransferVoltage invalid oid exception");
      throw new InvalidObjectIdException();
    }
    // A null result holder, a null value or a non-String value is rejected before anything is sent
    // to the device.
    if (null == aResult || null == aValue || !(aValue instanceof String))
    {
      DEBUG.Trace("LowTransferVoltage invalid value exception");
      throw new InvalidValueException();
    }
    try 
    {
      theDeviceTranslator.writeToDevice(kObjectId.toString(), aValue);
    }
    catch (Exception anException) 
    {
      if (anException instanceof InvalidObjectIdException) 
      {
        throw new InvalidObjectIdException();
      } 
      else if (anException instanceof InvalidValueException) 
      {
        throw new InvalidValueException();
      }
      else
      {
        throw new CommunicationException();        
      }
    }
    try 
    {
      // Errors from the read-back are swallowed, so a write that reached the device still reports
      // success; if the read-back failed, the returned change carries the previous cached value.
      updateData();
    }
    catch (Exception ignore)
    {
      // Do nothing
    }
    // A change is returned on every successful write, even when the read-back matches the old
    // cache; the vector from updateData is discarded.
    DataChange aDataChange = new DataChange(kObjectId, theCachedValue);
    aResult.setSuccessful(true);
    return aDataChange;
  }

  /**
  * Update the cache. If the cached value has changed return a DataChange
  * vector to be broadcast, else return null.
  * @param none
  * @return Vector
  * @exception InvalidValueException
  * @exception CommunicationException
  */
  public Vector updateData() throws InvalidValueException, CommunicationException
  {
    GetResult result = null;
    Vector aReturnVector = null;
    try
    {
      result = getNonCachedData(kObjectId);
      if (result.hasError())
      {
        throw new InvalidValueException();
      }
    }
    catch (InvalidObjectIdException ignore)
    {
      // Do nothing
    }
    Object aValue = result.getValue();
    // String.equals compares contents: a cached "230" with a new "230" leaves the cache and
    // returns null, while "220" replaces it and returns one DataChange carrying "220".
    if (null == theCachedValue || !theCachedValue.equals(aValue))
    {
      theCachedValue = (String)aValue;
      aReturnVector = new Vector();
      aReturnVector.addElement(new DataChange(kObjectId, theCachedValue));
    }
    return aReturnVector;
  }
}
