/*
 * Exposes one configuration setting of the power source, held as a String, as a readable,
 * updatable and writable data object for a single OID. updateData reads the device through
 * getNonCachedData and the translator, caches the reply and returns a one-element change vector
 * only when it differs from the previous value. getData serves that cache, with allowed values
 * looked up in the translator. setData writes through the translator and then re-reads via
 * updateData so the cache follows the device. Until the first successful update, the value
 * attribute throws NotInitializedException.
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
 * The MinimumReturnCapacity class implements the data model object for the
 * MinimumReturnCapacity
 */

public class MinimumReturnCapacity extends BaseDataObject
                                 implements IReadableDataObject,
                                            IUpdatableDataObject,
                                            IWritableDataObject 
{
  /**
   * Used for every query, write and allowed-values lookup, each keyed by the string form of
   * kObjectId.
   */
  private IDeviceTranslator theDeviceTranslator;
  /**
   * Null means no successful update yet; getData uses that to throw for the value and report not
   * available.
   */
  private String theCachedValue;
  private static final String kDataObjectName = "MinimumReturnCapacity";
  /**
   * Every public method that takes an OID rejects any OID other than this one.
   */
  private static final ObjectId kObjectId = com.meldevo.m11.ds.powersource.configuration.MinimumReturnCapacity.kOid;

  public MinimumReturnCapacity(IDeviceTranslator aDeviceTranslator)
  {
    super();
    theDeviceTranslator = aDeviceTranslator;
    setDataObjectName(kDataObjectName);
    setDynamic(true);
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
      DEBUG.Trace("MinimumReturnCapacity invalid oid exception");
      throw new InvalidObjectIdException();
    }
    GetResult result = new GetResult();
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
      case 2: // allowed values
      {
        // Looked up in the translator each time this attribute is asked for; nothing is stored
        // here.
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
   * Bypasses the cache: the reply goes only into the returned result and is not stored.
   */
  public GetResult getNonCachedData(ObjectId anObjectId) throws InvalidObjectIdException, CommunicationException, InvalidValueException
  {
    if (!supportsOid(anObjectId))
    {
      DEBUG.Trace("MinimumReturnCapacity invalid oid exception");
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
    // Null or any non-String reply is refused as an invalid value.
    if (aValue instanceof String)
    {
      result.setValue(aValue);
    }
    else
    {
      DEBUG.Trace("MinimumReturnCapacity invalid type " + aValue);
      throw new InvalidValueException();
    }
    return result;
  }
  
  public DataChange setData(ObjectId anObjectId, Object aValue, SetResult aResult) throws InvalidObjectIdException, CommunicationException, InvalidValueException
  {
    String aFlag = null;
    if (!supportsOid(anObjectId))
    {
      DEBUG.Trace("MinimumReturnCapacity invalid oid exception");
      throw new InvalidObjectIdException();
    }
    // The value must be a non-null String and a result holder must be supplied, or nothing is
    // written.
    if (null == aResult || null == aValue || !(aValue instanceof String))
    {
      DEBUG.Trace("MinimumReturnCapacity invalid value exception");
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
      // Any exception from the read-back, including an invalid OID now surfaced by updateData as
      // an invalid value, is ignored; the write still counts as successful.
      updateData();
    }
    catch (Exception ignore)
    {
      // Do nothing
    }
    // Built from whatever the cache holds after the read-back, which is the previous value if that
    // read failed; it is returned even when nothing changed.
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
    catch (InvalidObjectIdException e)
    {
      // The device translator rejected the query: pass it on as an invalid value
      throw new InvalidValueException(e);
    }
    // Reached only after a successful read, since every failure above leaves through an exception,
    // and the value is then a String.
    Object aValue = result.getValue();
    // A cached "50" with a new "50" returns null; a new "60" replaces the cache and returns a
    // vector holding one DataChange with "60".
    if (null == theCachedValue || !theCachedValue.equals(aValue))
    {
      theCachedValue = (String)aValue;
      aReturnVector = new Vector();
      aReturnVector.addElement(new DataChange(kObjectId, theCachedValue));
    }
    return aReturnVector;
  }
}
