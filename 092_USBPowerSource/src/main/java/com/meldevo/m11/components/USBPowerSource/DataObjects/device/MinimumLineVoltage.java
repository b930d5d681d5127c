/*
 * Exposes the minimum line voltage reported by the power source as a read-only Float for one OID.
 * updateData reads the device through getNonCachedData and the translator, stores the reading and
 * hands back a single DataChange in a vector only when it differs from what was cached. getData
 * answers from the cached value and supplies a NumberFormatter, never querying the device itself.
 * Until an update succeeds, asking for the value throws NotInitializedException and availability
 * reads as not available.
 */
package com.meldevo.m11.components.USBPowerSource.DataObjects.device;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.components.USBPowerSource.BaseDataObject;
import com.meldevo.m11.components.USBPowerSource.DataChange;
import com.meldevo.m11.components.USBPowerSource.Formatters.NumberFormatter;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IUpdatableDataObject;
import com.meldevo.m11.components.USBPowerSource.NotInitializedException;
import com.meldevo.m11.debug.DEBUG;

import java.util.Vector;

/**
 * The MinimumLineVoltage class implements the data model object for the
 * MinimumLineVoltage.
 */

public class MinimumLineVoltage extends BaseDataObject
                                 implements IReadableDataObject,
                                            IUpdatableDataObject
{
  private IDeviceTranslator theDeviceTranslator;
  /**
   * Stays null until updateData stores a reading; the null check doubles as the initialized flag.
   */
  private Float theCachedValue;
  private static final String kDataObjectName = "MinimumLineVoltage";
  private static final ObjectId kObjectId = com.meldevo.m11.ds.powersource.input.MinimumLineVoltage.kOid;

  public MinimumLineVoltage(IDeviceTranslator aDeviceTranslator)
  {
    super();
    theDeviceTranslator = aDeviceTranslator;
    setDataObjectName(kDataObjectName);
    setDynamic(false);
    addSupportedOid(kObjectId);
  }

  /**
  * Read a data item from the data model object
  * @param anObjectId - OID to read
  * @param anAttribute - 
  * @exception InvalidObjectIdException
  * @return GetResult - 
  */
  public GetResult getData(ObjectId anObjectId, int anAttribute) throws InvalidObjectIdException, NotInitializedException
  {
    if (!supportsOid(anObjectId))
    {
      DEBUG.Trace("MinimumLineVoltage invalid oid exception");
      throw new InvalidObjectIdException();
    }
    GetResult result = new GetResult();
    // Attribute 2 is not handled here, so allowed values and any other unknown attribute fall to
    // the default and come back flagged as an error.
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
  * Read a data item from the device
  * @param OID of data to get
  * @exception InvalidObjectIdException
  * @exception InvalidValueException
  * @return GetResult
  */
  public GetResult getNonCachedData(ObjectId anObjectId) throws InvalidObjectIdException, CommunicationException, InvalidValueException
  {
    if (!supportsOid(anObjectId))
    {
      DEBUG.Trace("MinimumLineVoltage invalid oid exception");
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
    // A null reply fails instanceof too, so it is refused in the same way as a reply of another
    // type.
    if (aValue instanceof Float)
    {
      result.setValue(aValue);
    }
    else
    {
      DEBUG.Trace("MinimumLineVoltage invalid type " + aValue);
      throw new InvalidValueException();
    }
    return result;
  }
  
  /**
  * Update the cache. If the cached value has changed return a DataChange
  * vector to be broadcast, else return null.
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
      Float aValue = (Float)(result.getValue());
      // Example: a cached 90.0 and a new 90.0 give no change and a null return; a new 88.5
      // replaces the cache and the vector carries 88.5. Float.equals treats 0.0 and -0.0 as
      // different values.
      if (null == theCachedValue || !theCachedValue.equals(aValue))
      {
        theCachedValue = aValue;
        aReturnVector = new Vector();
        aReturnVector.addElement(new DataChange(kObjectId, theCachedValue));
      }
    }
    catch (InvalidObjectIdException ignore)
    {
      // Do nothing
    }
    return aReturnVector;
  }
}
