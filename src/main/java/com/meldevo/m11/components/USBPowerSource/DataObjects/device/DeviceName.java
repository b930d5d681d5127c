/*
 * Keeps the device name as a cached String that updateData refreshes through getNonCachedData,
 * which queries the translator under the combined id and accepts only String replies. getData
 * serves only the cache: attribute 0 returns the name, 1 reports availability, 3 returns a
 * SimpleFormatter, and any other attribute marks the result as an error. setData pads the new
 * name, writes its two halves under the two separate ids, then re-reads through updateData before
 * building the returned change. Until the first successful updateData the cache is null, so
 * reading attribute 0 needs an update first.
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
import com.meldevo.m11.components.USBPowerSource.Formatters.SimpleFormatter;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IUpdatableDataObject;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IWritableDataObject;
import com.meldevo.m11.components.USBPowerSource.NotInitializedException;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.ds.powersource.device.DeviceID1;
import com.meldevo.m11.ds.powersource.device.DeviceID2;
import com.meldevo.m11.ds.powersource.identification.DeviceID;

import java.util.Vector;

/**
 * Reads the device name through one id but writes it as two 4-character halves through two other
 * ids.
 */
public class DeviceName extends BaseDataObject implements IReadableDataObject, IUpdatableDataObject,IWritableDataObject
{
  private IDeviceTranslator theDeviceTranslator;
  /**
   * Stays null until updateData first succeeds; attribute 0 throws NotInitializedException and
   * attribute 1 reports not available while it is null.
   */
  private String theCachedValue;

  private static final String kDataObjectName = "DeviceName";
  private static final ObjectId kObjectId = DeviceID.kOid;
  private static final ObjectId kDeviceId1 = DeviceID1.kOid;
  private static final ObjectId kDeviceId2 = DeviceID2.kOid;

  public DeviceName(IDeviceTranslator deviceTranslator)
  {
    this.theDeviceTranslator = deviceTranslator;
    setDataObjectName(kDataObjectName);
    setDynamic(true);
    // Only the combined id is registered; the two half ids are used for writing alone.
    addSupportedOid(kObjectId);
  }

  public GetResult getData(ObjectId oid, int attribute)
      throws InvalidObjectIdException,
             NotInitializedException
  {
    if (!supportsOid(oid))
    {
      DEBUG.Trace("DeviceName invalid oid exception");
      throw new InvalidObjectIdException();
    }
    GetResult result = new GetResult();

    // There is no case for attribute 2, so a request for it falls to the default branch and only
    // sets an error.
    switch (attribute)
    {
      case 0:
        if (theCachedValue == null) 
            throw new NotInitializedException();
        result.setValue( theCachedValue );
        break;

      case 1:
        result.setValue( (theCachedValue == null) ? kNotAvailable : kAvailable );
        break;

      case 3:
        result.setValue(new SimpleFormatter(this));
        break;

      default:
        result.setError();
    }

    return result;
  }

  public GetResult getNonCachedData(ObjectId oid)
      throws InvalidObjectIdException,
             CommunicationException,
             InvalidValueException
  {
    if (!supportsOid(oid))
    {
      DEBUG.Trace("DeviceName invalid oid exception");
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
      // Exceptions of these two types are rethrown as the same instance, so their message and
      // cause survive; any other failure becomes a new CommunicationException without its cause.
      if ( e instanceof InvalidValueException )
        throw (InvalidValueException)e;
      else if ( e instanceof InvalidObjectIdException )
        throw (InvalidObjectIdException)e;
      else
        throw new CommunicationException();
    }

    // A null reply also fails this check and throws InvalidValueException; no trace is written on
    // this path.
    if ( value instanceof String )
    {
        result.setValue( value );
    }
    else
    {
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
      DEBUG.Trace("DeviceName invalid oid exception");
      throw new InvalidObjectIdException();
    }
    // A null dataToSet fails the instanceof test, so a null value or a null result throws
    // InvalidValueException before anything is written.
    if ((result != null) && (dataToSet instanceof String))
    {
        // Pad to 8 characters; the name is written as two 4-character halves.
        String nameString = (String) dataToSet;
        // For example "UPS" becomes "UPS" plus five spaces; names longer than 8 characters have
        // everything after the eighth dropped.
        if ( nameString.length() < 8 )
        {
            StringBuffer tempbuffer = new StringBuffer( ( String ) dataToSet );
            int spacestoadd = 8 - nameString.length();
            for( int i = 0; i < spacestoadd; i++ )
                tempbuffer.append( " " );
            nameString = tempbuffer.toString();
        }
        try
        {
            // The halves are written one after another; if the second write fails the first has
            // already been stored on the device.
            theDeviceTranslator.writeToDevice(kDeviceId1.toString(), nameString.substring(0, 4));
            // After padding the name has at least 8 characters, so substring(4, 8) cannot run past
            // its end.
            theDeviceTranslator.writeToDevice(kDeviceId2.toString(), nameString.substring(4, 8));
            // A failed read-back is swallowed, so the change then carries the previous cached
            // value, which is null if the name was never read.
            try {updateData();} catch (Exception e) {}
            change = new DataChange(kObjectId, theCachedValue);
            result.setSuccessful(true);
        }
        catch (Exception e)
        {
            // A failure of either write is reported through result instead of being thrown, and
            // the method then returns null because change was never built.
            result.setSuccessful(false);
        }
    }
    else
    {
      throw new InvalidValueException();
    }

    return change;
  }

  public Vector updateData()
      throws InvalidValueException,
             CommunicationException
  {
    String tempValue = null;
    Vector dataUpdates = null;

    try
    {
      // No hasError check is made here; getNonCachedData either stores a String or throws.
      tempValue = (String)getNonCachedData(kObjectId).getValue();
    }
    catch (InvalidObjectIdException oide)
    {
      // An unsupported id is reported to callers of updateData as a CommunicationException that
      // keeps the original message.
      throw new CommunicationException( oide.getMessage() );
    }
    catch (ClassCastException cce)
    {
      // A non-String value is reported as InvalidValueException carrying the cast failure's
      // message.
      throw new InvalidValueException( cce.getMessage() );
    }

    // A change is reported only on the first reading or when the name differs from the cache.
    if ((null == theCachedValue) || (!theCachedValue.equals(tempValue)))
    {
      theCachedValue = tempValue;
      dataUpdates = new Vector();
      dataUpdates.addElement(new DataChange(kObjectId, theCachedValue));
    }

    return dataUpdates;
  }
}
