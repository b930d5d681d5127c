/*
 * Exposes the power source's manufacture date as a read-only, updatable data object for one OID.
 * updateData reads a Date through getNonCachedData from the device translator, caches it, and
 * returns a change vector only when the date differs from the cached one. getData serves the
 * value, availability and a DateFormatter from that cached state. The value attribute throws
 * NotInitializedException until an update has stored a date.
 */
package com.meldevo.m11.components.USBPowerSource.DataObjects.device;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.components.USBPowerSource.BaseDataObject;
import com.meldevo.m11.components.USBPowerSource.DataChange;
import com.meldevo.m11.components.USBPowerSource.Formatters.DateFormatter;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IUpdatableDataObject;
import com.meldevo.m11.components.USBPowerSource.NotInitializedException;
import com.meldevo.m11.debug.DEBUG;

import java.util.Date;
import java.util.Vector;

/**
 * The ManufactureDate class implements the data model object for the
 * ManufactureDate
 */

public class ManufactureDate extends BaseDataObject
                                 implements IReadableDataObject,
                                            IUpdatableDataObject
{
  private IDeviceTranslator theDeviceTranslator;
  /**
   * Null until the first successful update; Date.equals compares the millisecond time, so a Date
   * for the same instant read again counts as unchanged.
   */
  private Date theCachedValue;
  private static final String kDataObjectName = "ManufactureDate";
  private static final ObjectId kObjectId = com.meldevo.m11.ds.powersource.identification.ManufactureDate.kOid;

  public ManufactureDate(IDeviceTranslator aDeviceTranslator)
  {
    super();
    theDeviceTranslator = aDeviceTranslator;
    setDataObjectName(kDataObjectName);
    // Passed false here, while the writable LowTransferVoltage and MinimumReturnCapacity pass
    // true.
    setDynamic(false);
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
      DEBUG.Trace("ManufactureDate invalid oid exception");
      throw new InvalidObjectIdException();
    }
    GetResult result = new GetResult();
    // There is no case for attribute 2, so a request for allowed values falls to the default and
    // returns an error result instead of throwing.
    switch (anAttribute)
    {
      case 0: // value
      {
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
      case 3: // value formatter
      {
        result.setValue(new DateFormatter(this));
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
   * Queries the device directly and leaves the cache alone.
   */
  public GetResult getNonCachedData(ObjectId anObjectId) throws InvalidObjectIdException, CommunicationException, InvalidValueException
  {
    if (!supportsOid(anObjectId))
    {
      DEBUG.Trace("ManufactureDate invalid oid exception");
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
    // Any reply that is not a Date, null included, is refused as an invalid value.
    if (aValue instanceof Date)
    {
      result.setValue(aValue);
    }
    else
    {
      DEBUG.Trace("ManufactureDate invalid type " + aValue);
      throw new InvalidValueException();
    }
    return result;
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
    // After a successful read the cast holds, because getNonCachedData returns only Date values.
    Date aValue = (Date)(result.getValue());
    DEBUG.Trace("USBPowerSource MANUFACTURE DATE " + aValue.toString());
    // If the new date equals the cached one, the method returns null; a different date replaces
    // the cache and yields a vector holding one DataChange.
    if (null == theCachedValue || !theCachedValue.equals(aValue))
    {
      theCachedValue = aValue;
      aReturnVector = new Vector();
      aReturnVector.addElement(new DataChange(kObjectId, theCachedValue));
    }
    return aReturnVector;
  }
}
