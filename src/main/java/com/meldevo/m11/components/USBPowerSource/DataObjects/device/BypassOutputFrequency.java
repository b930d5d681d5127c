/*
 * Exposes the device's bypass output frequency as a single string value under one object id.
 * updateData polls the device through the translator by way of getNonCachedData and stores the
 * reply in theCachedValue. getData then answers from that cache without touching the device.
 * setData writes a string through the translator and re-polls straight away, so its DataChange
 * carries the value the device now reports. Reading the value (attribute 0) before the first
 * successful poll throws NotInitializedException.
 */
package com.meldevo.m11.components.USBPowerSource.DataObjects.device;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.USBPowerSource.BaseDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.DataChange;
import com.meldevo.m11.components.USBPowerSource.Formatters.NumberFormatter;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IUpdatableDataObject;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IWritableDataObject;
import com.meldevo.m11.components.USBPowerSource.NotInitializedException;
import com.meldevo.m11.debug.DEBUG;

import java.util.Vector;

public class BypassOutputFrequency extends BaseDataObject 
  implements IReadableDataObject, IUpdatableDataObject, IWritableDataObject
{
  private IDeviceTranslator theDeviceTranslator;
  /**
   * Last string read from the device. It stays null until updateData succeeds, and attribute 1
   * reports that null as kNotAvailable.
   */
  private String theCachedValue;

  private static final String kDataObjectName = "BypassOutputFrequency";
  private static final ObjectId kObjectId = com.meldevo.m11.ds.powersource.bypass.BypassOutputFrequency.kOid;
  
  public BypassOutputFrequency(IDeviceTranslator deviceTranslator)
  {
    this.theDeviceTranslator = deviceTranslator;
    setDataObjectName(kDataObjectName);
    setDynamic(true);
    addSupportedOid(kObjectId);
  }

  /**
   * Answers by attribute from cached state: 0 gives the value, 1 gives availability, 2 gives the
   * translator's allowed values for this id, and 3 gives a NumberFormatter bound to this object.
   * Any other attribute yields an error result rather than an exception.
   */
  public GetResult getData(ObjectId oid, int attribute)
      throws InvalidObjectIdException,
             NotInitializedException
  {
    if (!supportsOid(oid))
    {
      DEBUG.Trace("BypassOutputFrequency invalid oid exception");
      throw new InvalidObjectIdException();
    }
    GetResult result = new GetResult();

    switch (attribute)
    {
      case 0:
      	// Reading the value before the first poll is an exception here, whereas attribute 1
      	// reports the same state quietly as kNotAvailable.
      	if (null == theCachedValue) 
      		throw new NotInitializedException();
        result.setValue( theCachedValue );
        break;

      case 1:
        result.setValue( (null == theCachedValue) ? kNotAvailable : kAvailable );
        break;

      case 2:
        result.setValue(theDeviceTranslator.getAllowedValues( kObjectId.toString() ) );
        break;

      case 3:
    	  result.setValue(new NumberFormatter(this));
        break;

      default:
        result.setError();
    }

    return result;
  }

  /**
   * Always queries the device and neither reads nor updates the cache. Translator failures are
   * replaced by fresh exceptions of the declared types, so the original cause and message are
   * lost.
   */
  public GetResult getNonCachedData(ObjectId oid)
      throws InvalidObjectIdException,
             CommunicationException,
             InvalidValueException
  {
    if (!supportsOid(oid))
    {
      DEBUG.Trace("BypassOutputFrequency invalid oid exception");
      throw new InvalidObjectIdException();
    }
    GetResult result = new GetResult();
    Object value = null;

    try
    {
      value = theDeviceTranslator.queryDevice( kObjectId.toString() );
    }
    catch (Exception e)
    {
      if ( e instanceof InvalidValueException )
        throw new InvalidValueException();
      else if ( e instanceof InvalidObjectIdException )
        throw new InvalidObjectIdException();
      else
        throw new CommunicationException();
    }

    // A null or non-String reply is rejected here, because updateData casts the value to String.
    if ( value instanceof String )
    {
      result.setValue(value);
    }
    else
    {
      DEBUG.Trace("BypassOutputFrequency invalid type "+value);
      throw new InvalidValueException();
    }

    return result;
  }

  public DataChange setData(ObjectId oid, Object dataToSet, SetResult result)
      throws InvalidObjectIdException,
             CommunicationException,
             InvalidValueException
  {
    DataChange change = null;

    if (!supportsOid(oid))
    {
      DEBUG.Trace("BypassOutputFrequency invalid oid exception");
      throw new InvalidObjectIdException();
    }
    // A null result, null data or non-String data all end in the InvalidValueException branch
    // below. The instanceof test on its own already excludes null data.
    if ((result != null) && (dataToSet != null) && (dataToSet instanceof String))
    {
      try
      {
        theDeviceTranslator.writeToDevice( kObjectId.toString(), dataToSet );
      }
      catch (Exception e)
      {
        if ( e instanceof InvalidObjectIdException )
          throw new InvalidObjectIdException();
        else if ( e instanceof InvalidValueException )
          throw new InvalidValueException();
        else
          throw new CommunicationException();
      }
      // Re-reads the device so the change reflects what the device now reports. Failures here are
      // ignored, so the write still counts as successful, and the change then holds the previous
      // cached value, which is null if nothing was ever read.
      try {updateData();} catch (Exception e) {}
      change = new DataChange(kObjectId, theCachedValue);
      result.setSuccessful(true);
    }
    else
    {
      DEBUG.Trace("BypassOutputFrequency invalid value exception");
      throw new InvalidValueException();
    }

    return change;
  }

  /**
   * Returns null when the reading equals the cache. Otherwise it returns a one-element Vector with
   * the new DataChange; for example, a cache of "50" and a reply of "60" sets the cache to "60"
   * and reports "60".
   */
  public Vector updateData()
      throws InvalidValueException,
             CommunicationException
  {
    GetResult currentData = null;
    Vector dataUpdates = null;

    try
    {
      currentData = getNonCachedData(kObjectId);
      if ( currentData.hasError() )
        throw new InvalidValueException();
    }
    catch (InvalidObjectIdException iove)
    {
        // An id rejection is rewrapped as InvalidValueException with it as the cause, which keeps
        // updateData within its declared exceptions.
        throw new InvalidValueException(iove);
    }

    String tempValue = (String)currentData.getValue();
    if ((null == theCachedValue) || (!theCachedValue.equals(tempValue)))
    {
      theCachedValue = tempValue;
      dataUpdates = new Vector();
      dataUpdates.addElement(new DataChange(kObjectId, theCachedValue));
    }

    return dataUpdates;
  }
}
