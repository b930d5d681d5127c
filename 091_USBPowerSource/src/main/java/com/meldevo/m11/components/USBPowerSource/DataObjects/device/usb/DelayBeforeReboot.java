package com.meldevo.m11.components.USBPowerSource.DataObjects.device.usb;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.USBPowerSource.BaseDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.DataChange;
import com.meldevo.m11.components.USBPowerSource.Formatters.NumberFormatter;
import com.meldevo.m11.components.USBPowerSource.IndependentPowerSource;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IPowerSourceDataSource;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IUpdatableDataObject;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IWritableDataObject;
import com.meldevo.m11.components.USBPowerSource.NotInitializedException;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.events.internalEvents.shutdown.DeviceVerifiedShutdown;
import com.meldevo.m11.ds.powersource.configuration.SleepTime;
import com.meldevo.m11.ds.powersource.control.Sleep;
import com.meldevo.m11.ds.powersource.identification.USBFirmwareRevision;
import com.meldevo.util.OEMDebug.OEMDebug;

import java.util.Vector;

/**
 * Data object for the delay before reboot; setting it puts the UPS to sleep.
 */
public class DelayBeforeReboot extends BaseDataObject implements IReadableDataObject,
    IUpdatableDataObject, IWritableDataObject
{
  private IDeviceTranslator theDeviceTranslator;
  private IPowerSourceDataSource thePowerSource;
  /**
   * Null until the first updateData(). setData() logs it as the value before the write, and
   * logs null if no update has run yet.
   */
  private Integer theCachedValue;

  private static final String kDataObjectName = "DelayBeforeReboot";
  private static final ObjectId kObjectId = com.meldevo.m11.ds.powersource.configuration.DelayBeforeReboot.kOid;
  private static final ObjectId kPutToSleep = Sleep.kOid;
  private static final ObjectId kSleepTime = SleepTime.kOid;
  /**
   * Added to the delay written to devices whose USB firmware revision is below kUsbFwCutoff.
   */
  private static final int kHardwareAdjustment = 360;
  private static final float kUsbFwCutoff = 1.4f;

  /**
   Constructor.
   @param d The translator that this object is associated with.
   @param p The UPS hosting this object.
   */
  public DelayBeforeReboot(IDeviceTranslator d, IPowerSourceDataSource p)
  {
    theDeviceTranslator = d;
    thePowerSource = p;
    setDataObjectName(kDataObjectName);
    setDynamic(true);

    // Only kObjectId is registered, but setData() also accepts kPutToSleep.
    addSupportedOid(kObjectId);
  }

  /**
   * Get a value from this object that is associated with the request oid.
   *
   * @param theOid Oid that we need info on.
   * @param theOperation Operator to use for the get (value, isInitialized,
   *   format).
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
      throw new InvalidObjectIdException();
    }

    GetResult r = new GetResult();
    switch ( theOperation )
    {
      case 0: // value
        if ( null == theCachedValue )
          throw new NotInitializedException();

        r.setValue( theCachedValue );
        break;
      case 1: // is initialized
        if ( null == theCachedValue )
        {
          r.setValue( kNotAvailable );
        }
        else
        {
          r.setValue( kAvailable );
        }
        break;
      case 3: // formatter
        r.setValue( new NumberFormatter(this) );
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
      throw new InvalidObjectIdException();
    }

    GetResult result = new GetResult();
    Object alarmDelay = null;

    try
    {
      alarmDelay = theDeviceTranslator.queryDevice(kObjectId.toString());
    }
    catch(Exception e)
    {
      if (M11Debug.Critical)
      {
        M11Debug.log(e);
      }
      if (e instanceof InvalidValueException)
        throw new InvalidValueException();
      else if (e instanceof InvalidObjectIdException)
        throw new InvalidObjectIdException();
      else
        throw new CommunicationException();
    }

    if ( alarmDelay instanceof Integer )
    {
      result.setValue(alarmDelay);
    }
    else
    {
      DEBUG.Trace("DelayBeforeReboot invalid type " + alarmDelay );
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
    Object lowBattery = null;
    // The value before the write, kept only for the log lines below.
    Integer memoryBefore = theCachedValue;
    if ( !kObjectId.equals(theOid) && !kPutToSleep.equals(theOid) )
    {
      throw new InvalidObjectIdException();
    }

    DataChange result = null;
    Object rawValue = null;
    if (null != theResult && null != theValue)
    {
      if (!(theValue instanceof Integer))
      {
        throw new InvalidValueException();
      }
      rawValue = theValue;
      try
      {
        /*
        For USB firmware revisions below kUsbFwCutoff, kHardwareAdjustment
        is added to the delay that is written to the device.
        */
        try
        {
          String currentFirmware = (String)thePowerSource.get( USBFirmwareRevision.kOid).getValue();
          // The revision must parse as a float. If it is missing or cannot be parsed, the inner
          // catch logs it and the delay is written unchanged.
          if (new Float(currentFirmware).floatValue() < kUsbFwCutoff)
          {
            Integer tmp = new Integer(((Integer)rawValue).toString());
            // For example, a requested 30 is written as 390 on firmware 1.3.
            rawValue = new Integer(tmp.intValue() + kHardwareAdjustment);
          }
        }
        catch (Exception e)
        {
          if (OEMDebug.OEM)
            OEMDebug.log(e);
        }

        theDeviceTranslator.writeToDevice(kObjectId.toString(), rawValue.toString() );
      }
      catch (Exception e)
      {
        if (OEMDebug.OEM)
          OEMDebug.log(e);
        if ( M11Debug.Critical )
          M11Debug.log(e);

        if ( e instanceof InvalidObjectIdException )
          throw new InvalidObjectIdException();
        else if ( e instanceof InvalidValueException )
          throw new InvalidValueException();
        else
          throw new CommunicationException();
      }

      // The read-back is retried up to 3 times, 50 ms apart. If all tries fail, the set is
      // marked unsuccessful and reported as a communication error.
      for ( int k = 0; k < 3; k++ )
      {
        try
        {
          updateData();
          break;
        }
        catch ( Exception e )
        {
          try
          {
            Thread.sleep(50);
          }
          catch (Exception ee) {}
          if ( k == 2 && OEMDebug.OEM )
            OEMDebug.log("Failed to updateData()");
          if ( k == 2 )
          {
            theResult.setSuccessful(false);
            throw new CommunicationException();
          }
        }
      }
      result = new DataChange(kObjectId, theCachedValue);
      // Verify the write by comparing the value read back from the device
      // with the value that was written, allowing a margin of one.
      if ( ((Integer)rawValue).intValue() ==  theCachedValue.intValue() ||
           (((Integer)rawValue).intValue()-1) ==  theCachedValue.intValue() )
      {
        // Raised only after the read-back matches, so a shutdown event is sent only when the
        // device confirmed the write.
        Event e = new Event(DeviceVerifiedShutdown.kOid, true);
        ((IndependentPowerSource)thePowerSource).sendEvent(e);
        if (OEMDebug.OEM)
          OEMDebug.log("Successfully put the UPS to sleep via USB. (DelayBeforeReboot)");
        if (OEMDebug.OEM)
          OEMDebug.log("Values: Raw value: " + ((Integer)theValue) + " Rounded value: " +  ((Integer)rawValue) + " Memory before set: " + memoryBefore + " Memory after set: " + theCachedValue + " (DelayBeforeReboot)");
        theResult.setSuccessful(true);

      }
      else
      {
        theResult.setSuccessful(false);
        if ( M11Debug.Critical )
          M11Debug.log("Failed to put the UPS to sleep.");
        if (OEMDebug.OEM)
          OEMDebug.log("Raw value: " + ((Integer)theValue) + " Rounded value: " +  ((Integer)rawValue) + " Memory before set: " + memoryBefore + " Memory after set: " + theCachedValue + " (DelayBeforeReboot)");
      }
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
   * @return A Vector of DataChange objects or null if the value did not
   *   change.
   * @throws InvalidValueException If we can't update the data.
   * @throws CommunicationException If there is a communications failure.
   */
  public Vector updateData() throws InvalidValueException,
      CommunicationException
  {
    GetResult getResult = null;
    Vector result = null;
    try
    {
      getResult = getNonCachedData(kObjectId);
      if (getResult.hasError())
        throw new InvalidValueException();
    }
    catch (InvalidObjectIdException e)
    {
      if ( M11Debug.Critical )
        M11Debug.log(e);
    }

    // If the oid exception was caught above, getResult is still null and this line throws
    // NullPointerException.
    Integer alarmDelay = (Integer)getResult.getValue();

    /*
     * Check to see if anything has changed.
     */

    if (null == theCachedValue || !theCachedValue.equals(alarmDelay))
    {
      theCachedValue = (Integer)alarmDelay;
      result = new Vector();
      result.addElement(new DataChange(kObjectId, theCachedValue ));
      // A change is reported under both the delay oid and the sleep time oid, since the same
      // cached value serves both.
      result.addElement(new DataChange(kSleepTime, theCachedValue ));
    }

    return result;
  }
}
