package com.meldevo.m11.components.USBPowerSource.DataObjects.device.usb;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.USBPowerSource.BaseDataObject;
import com.meldevo.m11.components.USBPowerSource.DataChange;
import com.meldevo.m11.components.USBPowerSource.Formatters.CompositeAudibleAlarmFormatter;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IUpdatableDataObject;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IWritableDataObject;
import com.meldevo.m11.components.USBPowerSource.NotInitializedException;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.ds.powersource.configuration.AlarmDelay;
import com.meldevo.m11.ds.powersource.configuration.LowBatteryRuntime;
import com.meldevo.util.OEMDebug.OEMDebug;

import java.util.Vector;

/**
 * Serves one composite oid built from two device values, the alarm delay and the low battery
 * runtime. The composite reads the alarm delay, unless that equals "L", in which case it reads the
 * low battery runtime.
 */
public class CompositeAudibleAlarm extends BaseDataObject implements IReadableDataObject,
    IWritableDataObject, IUpdatableDataObject
{
  private IDeviceTranslator theDeviceTranslator;
  /**
   * Both caches stay null until the first updateData() succeeds; getData() treats null as not
   * initialized.
   */
  private String theCachedAlarmValue = null;
  private String theCachedBatteryValue = null;

  private static final String kDataObjectName = "CompositeAudibleAlarm";
  private static final ObjectId kObjectId = com.meldevo.m11.ds.powersource.configuration.CompositeAudibleAlarm.kOid;
  private static final ObjectId kAlarmDelayId = AlarmDelay.kOid;
  private static final ObjectId kLowBatteryId = LowBatteryRuntime.kOid;
  /**
   * Alarm delay value that means "sound the alarm at the low battery runtime" instead of after a
   * fixed delay.
   */
  private static final String kUseLowBattery = "L";

  private static final String kLowBatteryTemplate = "LowBatteryTemplate";

  /**
   Constructor.
   @param d The translator that this object is associated with.
   */
  public CompositeAudibleAlarm(IDeviceTranslator d)
  {
    theDeviceTranslator = d;
    setDataObjectName(kDataObjectName);
    setDynamic(true);

    addSupportedOid(kObjectId);
    addSupportedOid(kAlarmDelayId);
    addSupportedOid(kLowBatteryId);
  }

  /**
   * Get a value from this object that is associated with the request oid.
   *
   * @param theOid Oid that we need info on.
   * @param theOperation Operator to use for the get (value, isInitialized,
   *   allowed, format).
   * @return A get result that contains the requested information.
   * @throws InvalidObjectIdException The requested object id is not
   *     supported by this data object.
   * @throws NotInitializedException The requested data object has not had
   *    updateData() called.
   */
  public GetResult getData(ObjectId              theOid,
                                 int             theOperation)
      throws InvalidObjectIdException, NotInitializedException
  {
    if (!supportsOid(theOid))
    {
      DEBUG.Trace("CompositeAudibleAlarm invalid oid exception for ");
      throw new InvalidObjectIdException();
    }

    Object o = null;
    GetResult r = new GetResult();
    switch ( theOperation )
    {
      case 0: // value
        synchronized(this)
        {
          // Only the value read is synchronized, so it cannot interleave with the cache refresh
          // that setData() runs under the same lock.
          o = getCachedValue( theOid );
        }
        if ( o == null )
        {
          throw new NotInitializedException();
        }
        r.setValue( o );
        break;
      case 1: // is initialized
        // Unlike the value case, this read is not synchronized.
        if ( getCachedValue( theOid ) == null )
        {
          r.setValue( kNotAvailable );
        }
        else
        {
          r.setValue( kAvailable );
        }
        break;
      case 2: // allowed values
        r.setValue( getAllowedValues(theOid) );
        break;
      case 3: // formatter
        r.setValue( new CompositeAudibleAlarmFormatter( this,kLowBatteryTemplate ) );
        break;
      default:
        r.setError();
        break;
    }
    return r;
  }

  /**
   * Get a value from this object that is associated with the request oid.
   *
   * This method will send a message to the device specified by this data object
   * to retrieve the value.
   *
   * @param theOid Oid that we need info on.
   * @return A get result that contains the requested information.
   * @throws InvalidObjectIdException The requested object id is not
   *     supported by this data object.
   * @throws CommunicationException Couldn't communicate with the device.
   * @throws InvalidValueException Data from the device is invalid.
   */
  public GetResult getNonCachedData(ObjectId theOid)
      throws InvalidObjectIdException, CommunicationException,
      InvalidValueException
  {
    if (!supportsOid(theOid))
    {
      DEBUG.Trace("CompositeAudibleAlarm invalid oid exception");

      throw new InvalidObjectIdException();
    }

    GetResult result = new GetResult();
    Object alarmDelay = null;

    try
    {
      // The two plain oids are read straight from the device; only the composite oid needs the
      // two-step lookup.
      if ( theOid.equals(kAlarmDelayId) || theOid.equals(kLowBatteryId) )
      {
        alarmDelay = theDeviceTranslator.queryDevice(theOid.toString());
      }
      else
      {
        alarmDelay = theDeviceTranslator.queryDevice( kAlarmDelayId.toString() );
        if ( alarmDelay instanceof String )
        {
          // An alarm delay of "L" sends the read on to the low battery runtime, so the composite
          // oid reports that runtime instead.
          if ( ((String)alarmDelay).equals(kUseLowBattery) )
          {
            alarmDelay = theDeviceTranslator.queryDevice( kLowBatteryId.toString() );
          }
        }
      }
    }
    catch(Exception e)
    {
      if ( e instanceof InvalidValueException )
        throw (InvalidValueException)e;
      else if ( e instanceof InvalidObjectIdException )
        throw (InvalidObjectIdException)e;
      else
        throw new CommunicationException();
    }
    // Any non-String reply, including null, is rejected, so callers always get a String value.
    if (alarmDelay instanceof String)
    {
      result.setValue(alarmDelay);
    }
    else
    {
      throw new InvalidValueException();
    }

    return result;
  }

  /**
   * This method will attempt to set the value that is associated with
   * theOid.
   *
   * @param theOid Oid that we need info on.
   * @param theValue The value that we are setting the data object to.
   * @param theResult The result of the set operation.
   * @return A DataChange that contains information related to the updated
   *   values of all refresh property ids for this data object.
   * @throws InvalidObjectIdException The requested object id is not
   *     supported by this data object.
   * @throws CommunicationException Couldn't communicate with the device.
   * @throws InvalidValueException Data from the device is invalid.
   */
  public DataChange setData(ObjectId theOid, Object theValue,
                                  SetResult theResult)
      throws InvalidObjectIdException, CommunicationException,
      InvalidValueException
  {
    // Never read in this method.
    Object lowBattery = null;

    if (!supportsOid(theOid))
    {
      DEBUG.Trace("CompositeAudibleAlarm invalid oid exception");

      throw new InvalidObjectIdException();
    }

    DataChange result = null;
    // A null result holder or a null value both end up at the InvalidValueException at the bottom
    // of the method.
    if (theResult != null && theValue != null)
    {
      if (!(theValue instanceof String))
      {
        throw new InvalidValueException();
      }
      try
      {
        if ( theOid.equals(kAlarmDelayId) )
        {
          theDeviceTranslator.writeToDevice(kAlarmDelayId.toString(), theValue);
        }
        else if ( theOid.equals(kLowBatteryId) )
        {
          theDeviceTranslator.writeToDevice(kLowBatteryId.toString(), theValue);
        }
        else if ( theOid.equals(kObjectId) )
        {
          // A composite value is first tried as an alarm delay. If the device rejects it as
          // invalid, it is treated as a low battery runtime: that runtime is written, then the
          // alarm delay is set to "L" so the composite reads from it.
          try
          {
            theDeviceTranslator.writeToDevice(kAlarmDelayId.toString(), theValue);
          }
          catch ( InvalidValueException e )
          {
            theDeviceTranslator.writeToDevice(kLowBatteryId.toString(), theValue);
            // This write comes second so the alarm delay only switches to "L" after the runtime it
            // points to has been stored.
            theDeviceTranslator.writeToDevice(kAlarmDelayId.toString(), kUseLowBattery);
          }
        }
        else
        {
          throw new InvalidObjectIdException();
        }
      }
      catch (Exception e)
      {
        if ( e instanceof InvalidValueException )
          throw (InvalidValueException)e;
        else if ( e instanceof InvalidObjectIdException )
          throw (InvalidObjectIdException)e;
        else
          throw new CommunicationException();
      }
      // The cache is refreshed after the write so the returned DataChange holds the value read
      // back from the device. Up to 3 tries are made, 50 ms apart, and the result stays
      // unsuccessful if all of them fail.
      synchronized(this)
      {
        for ( int k = 0; k < 3; k++)
        {
          try
          {
            updateData();
            theResult.setSuccessful(true);
            break;
          }
          catch ( Exception e )
          {
            try
            {
              Thread.sleep(50);
            }
            catch (Exception ee) {}
            theResult.setSuccessful(false);
            if ( k == 2 && OEMDebug.OEM )
              OEMDebug.log("Failed to updateData()");
          }
        }
      }

      // If every refresh failed, this can carry the old cached value, or null.
      result = new DataChange(theOid, getCachedValue(theOid));
    }
    else
    {
      throw new InvalidValueException();
    }

    return result;
  }

  /**
   * Called to update the UPS data objects that are associated with
   * the single set.
   *
   * @return A Vector of DataChange objects or null if none of the values
   *   changed.
   * @throws InvalidValueException If we can't update the data.
   * @throws CommunicationException If there is a communications failure.
   */
  public Vector updateData() throws InvalidValueException,
      CommunicationException
  {
    Vector result = null;

    /*
     * Cache the old values so that we can determine if we should send out
     * a data change or not.
     */
    Object oldAlarmDelay = null;
    Object alarmDelayResult = null;
    Object oldLowBattery = null;
    Object lowbatteryResult = null;
    Object newAlarmDelay = null;
    Object newLowBattery = null;

    /*
     * Get the latest updates.
     */
    try
    {
      // The old composite value is read before the caches change, so a change to the derived value
      // can be detected even when only one of its parts changed.
      oldAlarmDelay = getCachedValue(kObjectId);
      alarmDelayResult = getNonCachedData(kAlarmDelayId).getValue();
      lowbatteryResult = getNonCachedData(kLowBatteryId).getValue();
      newAlarmDelay = alarmDelayResult;
      newLowBattery = lowbatteryResult;
    }
    catch ( InvalidObjectIdException e )
    {
      throw new CommunicationException(e.getMessage());
    }
    catch ( ClassCastException e )
    {
      throw new InvalidValueException(e.getMessage());
    }

    /*
     * Check to see if anything has changed.
     */

    if (theCachedAlarmValue == null  ||
        !theCachedAlarmValue.equals(alarmDelayResult))
    {
      // The cast cannot fail here, because getNonCachedData() only returns Strings.
      theCachedAlarmValue = (String)newAlarmDelay;
      if (result == null)
      {
        result = new Vector();
      }
      result.addElement(new DataChange(kAlarmDelayId, theCachedAlarmValue ));
    }

    if (theCachedBatteryValue == null  ||
        !theCachedBatteryValue.equals(lowbatteryResult))
    {
      theCachedBatteryValue = (String)newLowBattery;
      if (result == null)
      {
        result = new Vector();
      }
      result.addElement(new DataChange(kLowBatteryId, theCachedBatteryValue ));
    }

    Object newAlarm = null;

    try
    {
      // Worked out again after both caches are refreshed, so an "L" alarm delay now resolves to
      // the new low battery value.
      newAlarm = getCachedValue(kObjectId);
    }
    catch ( ClassCastException e )
    {
      throw new InvalidValueException(e.getMessage());
    }

    // A null old value, as on the first update, always counts as a change. A null return from this
    // method means none of the three oids changed.
    if ( oldAlarmDelay == null ||
         !oldAlarmDelay.equals(newAlarm) )
    {
      if (result == null)
      {
        result = new Vector();
      }
      result.addElement(new DataChange(kObjectId, newAlarm ));
    }

    return result;
  }

  /**
   * Get the cached value for theOID.
   *
   * @param theOid The OID that we need the cached value for.
   * @return The cache value of the requested oid.
   */
  private Object getCachedValue(ObjectId theOid)
  {
    Object result = null;
    if ( theOid.equals(kAlarmDelayId) )
    {
      result = theCachedAlarmValue;
    }
    else if ( theOid.equals(kLowBatteryId) )
    {
      result = theCachedBatteryValue;
    }
    else 
    {
      // When the alarm delay is not cached yet, the composite value is null whatever the battery
      // cache holds.
      if ( theCachedAlarmValue != null )
      {
        if ( theCachedAlarmValue.equals(kUseLowBattery) )
        {
          result = theCachedBatteryValue;
        }
        else
          result = theCachedAlarmValue;
      }
    }

    return result;
  }

  /**
   * Get the allowed values for theOid.
   *
   * @param theOid The OID that we want the allowed values for.
   * @return The allowed values for the requested oid.
   * @throws InvalidObjectIdException The requested object id is not
   *     supported by this data object.
   */
  private Vector getAllowedValues(ObjectId theOid)
      throws InvalidObjectIdException
  {
    Vector result = null;
    if ( theOid.equals(kAlarmDelayId) )
    {
      result = theDeviceTranslator.getAllowedValues( kAlarmDelayId.toString() );
    }
    else if ( theOid.equals(kLowBatteryId) )
    {
      result = theDeviceTranslator.getAllowedValues( kLowBatteryId.toString() );
    }
    else if ( theOid.equals(kObjectId) )
    {
      // Allowed composite values are the alarm delay choices, plus the low battery choices when
      // "L" is among them. "L" itself also stays in the list.
      result = theDeviceTranslator.getAllowedValues( kAlarmDelayId.toString() );
      if ( result != null )
      {
        boolean foundLow = false;
        Vector lowBatteryList = null;
        for ( int k = 0; !foundLow && k < result.size(); k++ )
        {
          if ( ((String)result.elementAt(k)).equals(kUseLowBattery) )
          {
            foundLow = true;
          }
        }
        if ( foundLow )
        {
          lowBatteryList = theDeviceTranslator.getAllowedValues( kLowBatteryId.toString() );

          if ( lowBatteryList != null )
          {
            for ( int k = 0; k < lowBatteryList.size(); k++ )
            {
              // This appends to the Vector the translator returned, so the list is extended in
              // place rather than copied.
              result.addElement( lowBatteryList.elementAt(k) );
            }
          }
        }
      }
    }
    else
      throw new InvalidObjectIdException();

    return result;
  }
}
