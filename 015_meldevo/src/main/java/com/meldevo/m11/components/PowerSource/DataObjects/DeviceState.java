/*
 * Turns a power source's status register bit field into cached state values and events that fire
 * only when a state changes. A status register update reaches dataChangeNotify, which calls
 * processStatusRegister. That method works out the online state once and then passes the new
 * register to each per-condition processor. Each processor compares the register with the previous
 * cached register or state and appends events to the Vector that is returned. The cached register,
 * online state and low battery state are shared with getData, which answers queries from them and
 * throws NotInitializedException until a register has been processed. A separate
 * cancel-calibration notification sets a flag that decides how the next end of calibration is
 * reported.
 */
package com.meldevo.m11.components.PowerSource.DataObjects;

import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.PowerSource.BaseDataObject;
import com.meldevo.m11.components.PowerSource.Formatters.TranslatingFormatter;
import com.meldevo.m11.components.PowerSource.Interfaces.IDataObject;
import com.meldevo.m11.components.PowerSource.Interfaces.IPowerSourceDataSource;
import com.meldevo.m11.components.PowerSource.Interfaces.IStateDataObject;
import com.meldevo.m11.components.PowerSource.NotInitializedException;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.BatteryChargeInRange;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.BatteryDischarged;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.BatteryNeedsReplacing;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.BatteryReplaced;
import com.meldevo.m11.ds.events.flexEvents.powerSource.diagnostics.calibration.CalibrationCanceled;
import com.meldevo.m11.ds.events.flexEvents.powerSource.diagnostics.calibration.CalibrationComplete;
import com.meldevo.m11.ds.events.flexEvents.powerSource.diagnostics.calibration.CalibrationStarted;
import com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.OverloadSolved;
import com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.PowerFailed;
import com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.PowerRestored;
import com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.SmartBoostEnabled;
import com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.SmartBoostNotEnabled;
import com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.SmartTrimEnabled;
import com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.SmartTrimNotEnabled;
import com.meldevo.m11.ds.powersource.diagnostics.runtimeCalibration.CancelCalibration;
import com.meldevo.m11.ds.powersource.diagnostics.runtimeCalibration.LastCalibrationDate;
import com.meldevo.m11.ds.powersource.diagnostics.runtimeCalibration.LastCalibrationResult;
import com.meldevo.m11.ds.powersource.state.LowBattery;
import com.meldevo.m11.ds.powersource.state.OnBattery;
import com.meldevo.m11.ds.powersource.state.OnLine;
import com.meldevo.m11.ds.powersource.state.Overload;
import com.meldevo.m11.ds.powersource.state.ReplaceBatteryStatus;
import com.meldevo.m11.ds.powersource.state.RuntimeCalibrating;
import com.meldevo.m11.ds.powersource.state.SmartBoostActivated;
import com.meldevo.m11.ds.powersource.state.SmartTrimActivated;

import java.util.Date;
import java.util.Vector;

public class DeviceState extends BaseDataObject implements IDataObject,
                                                           IStateDataObject
{
  /**
   * Used by getOnlineState when the online state is computed, and cast to IDataSource to record
   * the last calibration date and result when a calibration ends.
   */
  private IPowerSourceDataSource theDataSource;
  private static final ObjectId   kOnBatteryId = OnBattery.kOid;
  private static final ObjectId   kSmartTrimId = SmartTrimActivated.kOid;
  private static final ObjectId   kSmartBoostId = SmartBoostActivated.kOid;
  private static final ObjectId   kLowBatteryId = LowBattery.kOid;
  private static final ObjectId   kOverloadId = Overload.kOid;
  private static final ObjectId   kOnLineId = OnLine.kOid;
  private static final ObjectId   kReplaceBatteryId =
    ReplaceBatteryStatus.kOid;
  private static final ObjectId   kCalibrationId = RuntimeCalibrating.kOid;
  private static final ObjectId   kStatusRegisterId =
    com.meldevo.m11.ds.powersource.state.StatusRegister.kOid;
  private static final ObjectId   kCancelCalibrationId =
    CancelCalibration.kOid;
  private static final ObjectId   kLastCalibrationDateId =
    LastCalibrationDate.kOid;
  private static final ObjectId   kLastCalibrationResultId =
    LastCalibrationResult.kOid;
  /**
   * Result values written to the last calibration result when a calibration ends;
   * processCalibrationState picks one from the cancel flag and the online bit.
   */
  private static final int        kLastCalibrationCancelled = 3;
  private static final int        kLastCalibrationCompleted = 2;
  /**
   * Low battery states returned by getLowBatteryState and cached in theCachedLowBatteryState;
   * getData format 0 returns the cached number itself for the low battery oid.
   */
  private static final int        kLowBatteryState = 1;
  private static final int        kBatteryDischarged = 2;
  private static final int        kBatteryChargeInRange = 3;
  // Status register mask values
  private static final int        kInCalibrationMask = 0x00000001;
  private static final int        kOnTrimMask = 0x00000002;
  private static final int        kOnBoostMask = 0x00000004;
  private static final int        kOnLineMask = 0x00000008;
  private static final int        kOnBatteryMask = 0x00000010;
  private static final int        kOnOverloadMask = 0x00000020;
  private static final int        kLowBatteryMask = 0x00000040;
  private static final int        kReplaceBatteryMask = 0x00000080;
  private static final int        kSelftestMask = 0x00000100;
  private static final int        kSleepingMask = 0x00000000;

  // Powersource events
  private static final ObjectId   kPowerRestoredEventId =
    PowerRestored.kOid;
  private static final ObjectId   kPowerFailedEventId =
    PowerFailed.kOid;
  private static final ObjectId   kSmartTrimEventId =
    SmartTrimEnabled.kOid;
  private static final ObjectId   kSmartBoostEventId =
    SmartBoostEnabled.kOid;
  private static final ObjectId   kOverloadEventId =
    com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.Overload.kOid;
  private static final ObjectId   kOverloadSolvedEventId =
    OverloadSolved.kOid;
  private static final ObjectId   kReplaceBatteryEventId =
    BatteryNeedsReplacing.kOid;
  private static final ObjectId   kBatteryReplacedEventId =
    BatteryReplaced.kOid;
  private static final ObjectId   kBatteryDischargedEventId =
    BatteryDischarged.kOid;
  private static final ObjectId   kLowBatteryEventId =
    com.meldevo.m11.ds.events.flexEvents.powerSource.battery.LowBattery.kOid;
  private static final ObjectId   kBatteryRechargedEventId =
    BatteryChargeInRange.kOid;
  private static final ObjectId   kCalibrationStartedEventId =
    CalibrationStarted.kOid;
  private static final ObjectId   kCalibrationCompleteEventId =
    CalibrationComplete.kOid;
  private static final ObjectId   kCalibrationCancelledEventId =
    CalibrationCanceled.kOid;
  private static final ObjectId   kSmartTrimOffEventId =
    SmartTrimNotEnabled.kOid;
  private static final ObjectId   kSmartBoostOffEventId =
    SmartBoostNotEnabled.kOid;
  /**
   * Most recent event appended for each group. It is passed to undoLastEvent before the next event
   * of the same group is added.
   */
  private Event                   theLastLowBatteryEvent;
  private Event                   theLastCalibrationEvent;
  private Event                   theLastOnlineEvent;
  private Event                   theLastTrimEvent;
  private Event                   theLastBoostEvent;
  private static final String     kDataObjectName = "DeviceState";
  /**
   * Register, online state and low battery state from the previous update. The process methods
   * compare against these so they fire only on changes, and null means no update has been seen
   * yet.
   */
  private Integer                 theCachedStatusRegister;
  private Integer                 theCachedOnlineState;
  private Integer                 theCachedLowBatteryState;
  /**
   * Set by a cancel-calibration notification. It is cleared when a calibration starts, or when an
   * end of calibration is reported as cancelled.
   */
  private boolean                 theCalibrationCancelledFlag = false;

  public DeviceState(IPowerSourceDataSource aDataSource)
  {
    // Registers the eight state oids that getData answers. The status register and
    // cancel-calibration oids are not registered here, but dataChangeNotify still handles them.
    theDataSource = aDataSource;
    this.setDataObjectName(kDataObjectName);
    addSupportedOid(kOnBatteryId);
    addSupportedOid(kSmartTrimId);
    addSupportedOid(kSmartBoostId);
    addSupportedOid(kLowBatteryId);
    addSupportedOid(kOverloadId);
    addSupportedOid(kOnLineId);
    addSupportedOid(kReplaceBatteryId);
    addSupportedOid(kCalibrationId);
  }

  /**
   * Returns a new Vector of events for this notification. The Vector is empty for a null oid, for
   * any oid other than the status register, and for the cancel-calibration oid, which only sets
   * the flag. For the status register oid the object must be an Integer, or the cast throws
   * ClassCastException.
   */
  public Vector dataChangeNotify(ObjectId anOid,
                                 Object   anObject)
  {
    Vector   theEventVector =  new Vector();

    if (anOid != null)
    {
      if (anOid.equals(kStatusRegisterId))
      {
        processStatusRegister((Integer)anObject, theEventVector);
      }
      else if (anOid.equals(kCancelCalibrationId))
      {
        theCalibrationCancelledFlag = true;
      }
    }

    return theEventVector;
  }

  private void processStatusRegister(Integer statusRegister, Vector aVector)
  {
    Integer onlineState = null;

    if (statusRegister != null)
    {
      // Computed once so that processOnlineState and processLowBatteryState see the same value.
      // For example, register 0x11 has the calibration bit and the on-battery bit and still gives
      // 1, because the online-like bits are tested first.
      onlineState = getOnlineState(statusRegister, theDataSource);

      processOnlineState(statusRegister, aVector, onlineState);

      processSmartTrimState(statusRegister, aVector);

      processSmartBoostState(statusRegister, aVector);

      processOverloadState(statusRegister, aVector);

      processReplaceBatteryState(statusRegister, aVector);

      processLowBatteryState(statusRegister, aVector, onlineState);

      processCalibrationState(statusRegister, aVector);
    }

    // Stored only after every processor has run, since each one compares the new register with the
    // previous one. A null register skips every processor but still clears this cache, so getData
    // then throws NotInitializedException for the register-based oids.
    theCachedStatusRegister = statusRegister;
  }

  private void processOnlineState(Integer statusRegister, Vector aVector,
                                  Integer onlineState)
  {
    Event       oneEvent = null;
    ObjectId    anEventId = null;

    // 1 = online, 2 = on battery
    if (onlineState.intValue() == 1 &&
        theCachedOnlineState != null &&
        !theCachedOnlineState.equals(onlineState))
    {
      anEventId = kPowerRestoredEventId;
    }
    else if (onlineState.intValue() == 2 &&
             (theCachedOnlineState == null ||
             !theCachedOnlineState.equals(onlineState)))
    {
      anEventId = kPowerFailedEventId;
    }

    if (anEventId != null)
    {
      // The previous online event is handed to undoLastEvent before the new event is appended.
      BaseDataObject.undoLastEvent(aVector, theLastOnlineEvent);

      oneEvent = BaseDataObject.makeEvent(anEventId);
      aVector.addElement(oneEvent);
    }

    // Overwritten even when no event fired. After an update with no change this becomes null, so
    // the next online event has no earlier event to pass to undoLastEvent.
    theLastOnlineEvent = oneEvent;
    theCachedOnlineState = onlineState;
  }

  private void processSmartTrimState(Integer statusRegister, Vector aVector)
  {
    Event       oneEvent;

    // A rising edge of the trim bit, including on the first update, emits SmartTrimEnabled. A
    // falling edge needs a previous register and emits SmartTrimNotEnabled. theLastTrimEvent keeps
    // its value while the bit is unchanged.
    if (onTrim(statusRegister) &&
        (theCachedStatusRegister == null || !onTrim(theCachedStatusRegister)))
    {
      BaseDataObject.undoLastEvent(aVector, theLastTrimEvent);

      oneEvent = BaseDataObject.makeEvent(kSmartTrimEventId);
      aVector.addElement(oneEvent);
      theLastTrimEvent = oneEvent;
    }
    else if (!onTrim(statusRegister) && theCachedStatusRegister != null &&
             onTrim(theCachedStatusRegister))
    {
      BaseDataObject.undoLastEvent(aVector, theLastTrimEvent);

      oneEvent = BaseDataObject.makeEvent(kSmartTrimOffEventId);
      aVector.addElement(oneEvent);
      theLastTrimEvent = oneEvent;
    }
  }

  private void processSmartBoostState(Integer statusRegister, Vector aVector)
  {
    Event       oneEvent;

    // Same edge rules as trim, applied to the boost bit with SmartBoostEnabled and
    // SmartBoostNotEnabled.
    if (onBoost(statusRegister) &&
        (theCachedStatusRegister == null || !onBoost(theCachedStatusRegister)))
    {
      BaseDataObject.undoLastEvent(aVector, theLastBoostEvent);

      oneEvent = BaseDataObject.makeEvent(kSmartBoostEventId);
      aVector.addElement(oneEvent);
      theLastBoostEvent = oneEvent;
    }
    else if (!onBoost(statusRegister) && theCachedStatusRegister != null &&
             onBoost(theCachedStatusRegister))
    {
      BaseDataObject.undoLastEvent(aVector, theLastBoostEvent);

      oneEvent = BaseDataObject.makeEvent(kSmartBoostOffEventId);
      aVector.addElement(oneEvent);
      theLastBoostEvent = oneEvent;
    }
  }

  private void processOverloadState(Integer statusRegister, Vector aVector)
  {
    // Unlike trim and boost, no previous event is kept here. The opposite event is built fresh and
    // passed to undoLastEvent, and then the new event is appended. The first update fires Overload
    // if the bit is set.
    if (onOverload(statusRegister) &&
        (theCachedStatusRegister == null ||
         !onOverload(theCachedStatusRegister)))
    {
      undoLastEvent(aVector, BaseDataObject.makeEvent(kOverloadSolvedEventId));

      aVector.addElement(BaseDataObject.makeEvent(kOverloadEventId));
    }
    else if (!onOverload(statusRegister) && theCachedStatusRegister != null &&
             onOverload(theCachedStatusRegister))
    {
      undoLastEvent(aVector, BaseDataObject.makeEvent(kOverloadEventId));

      aVector.addElement(BaseDataObject.makeEvent(kOverloadSolvedEventId));
    }
  }

  private void processReplaceBatteryState(Integer statusRegister,
                                          Vector  aVector)
  {
    // Same pattern as overload. The bit becoming set emits BatteryNeedsReplacing, and the bit
    // clearing after being set emits BatteryReplaced.
    if (replaceBattery(statusRegister) &&
        (theCachedStatusRegister == null ||
         !replaceBattery(theCachedStatusRegister)))
    {
      undoLastEvent(aVector, BaseDataObject.makeEvent(kBatteryReplacedEventId));

      aVector.addElement(BaseDataObject.makeEvent(kReplaceBatteryEventId));
    }
    else if (!replaceBattery(statusRegister) &&
             theCachedStatusRegister != null &&
             replaceBattery(theCachedStatusRegister))
    {
      undoLastEvent(aVector, BaseDataObject.makeEvent(kReplaceBatteryEventId));

      aVector.addElement(BaseDataObject.makeEvent(kBatteryReplacedEventId));
    }
  }

  private void processLowBatteryState(Integer statusRegister, Vector aVector,
                                      Integer onlineState)
  {
    Event       oneEvent = null;
    ObjectId    anEventId = null;
    // Example: register 0x48 has the online and low battery bits, so the online state is 1 and
    // this returns kBatteryDischarged (2). On the first update that emits BatteryDischarged.
    int         low_battery_state = getLowBatteryState(statusRegister, onlineState);

    if (low_battery_state == kBatteryDischarged &&
        (theCachedLowBatteryState == null ||
        theCachedLowBatteryState.intValue() != kBatteryDischarged))
    {
      anEventId = kBatteryDischargedEventId;
    }
    else if (low_battery_state == kLowBatteryState &&
             (theCachedLowBatteryState == null ||
             theCachedLowBatteryState.intValue() != kLowBatteryState))
    {
      anEventId = kLowBatteryEventId;
    }
    else if (low_battery_state == kBatteryChargeInRange &&
             theCachedLowBatteryState != null &&
             theCachedLowBatteryState.intValue() != kBatteryChargeInRange)
    {
      anEventId = kBatteryRechargedEventId;
    }

    if (anEventId != null)
    {
      BaseDataObject.undoLastEvent(aVector, theLastLowBatteryEvent);

      oneEvent = makeEvent(anEventId);

      aVector.addElement(oneEvent);
      theLastLowBatteryEvent = oneEvent;
    }

    // Cached on every update, unlike theLastLowBatteryEvent, which changes only when an event
    // fires.
    theCachedLowBatteryState = new Integer(low_battery_state);
  }

  private void processCalibrationState(Integer statusRegister, Vector aVector)
  {
    Event          oneEvent = null;
    ObjectId       anEventId = null;

    if (inCalibration(statusRegister) &&
        (theCachedStatusRegister == null ||
        !inCalibration(theCachedStatusRegister)))
    {
      // Clearing the flag here means a cancel notification that arrived before this calibration
      // started does not affect how it ends.
      theCalibrationCancelledFlag = false;
      anEventId = kCalibrationStartedEventId;
    }
    else
    {
      if (!inCalibration(statusRegister) &&
          theCachedStatusRegister != null &&
          inCalibration(theCachedStatusRegister))
      {
        // The date is written on every end of calibration, whatever the result. Exceptions from
        // the data source are swallowed so that event generation continues.
        try
        {
          ((IDataSource)theDataSource).set(kLastCalibrationDateId, new Date());
        }
        catch (Exception e)
        {}

        // Reported as completed only when no cancel was seen and the online bit is set in the new
        // register. Either a cancel, or an end while the online bit is clear, records the
        // cancelled result and emits CalibrationCanceled.
        if (!theCalibrationCancelledFlag && onLine(statusRegister))
        {
          try
          {
            ((IDataSource)theDataSource).set(kLastCalibrationResultId,
              new Integer(kLastCalibrationCompleted));
          }
          catch (Exception e)
          {}

          anEventId = kCalibrationCompleteEventId;
        }
        else
        {
          theCalibrationCancelledFlag = false;

          try
          {
            ((IDataSource)theDataSource).set(kLastCalibrationResultId,
              new Integer(kLastCalibrationCancelled));
          }
          catch (Exception e)
          {}

          anEventId = kCalibrationCancelledEventId;
        }
      }
    }

    if (anEventId != null)
    {
      // The previous calibration event goes to undoLastEvent before the new one is appended, and
      // only a fired event replaces theLastCalibrationEvent.
      BaseDataObject.undoLastEvent(aVector, theLastCalibrationEvent);

      oneEvent = BaseDataObject.makeEvent(anEventId);
      aVector.addElement(oneEvent);
      theLastCalibrationEvent = oneEvent;
    }
  }

  public static Integer getOnlineState(Integer statusRegister,
                                       IPowerSourceDataSource aDataSource)
  {
    // Returns 1 if any of the online, boost, trim, calibration or selftest bits is set. Otherwise
    // it returns 2 if the on-battery bit is set. Otherwise the isSleeping test decides between 0
    // and this initial 23.
    int onlineState = 23;

    if (onLine(statusRegister) || onBoost(statusRegister) ||
        onTrim(statusRegister) || inCalibration(statusRegister) ||
        inSelftest(statusRegister))
    {
      onlineState = 1;
    }
    else if (onBattery(statusRegister))
    {
      onlineState = 2;
    }
    else if (isSleeping(statusRegister))
    {
      onlineState = 0;
    }

    return (new Integer(onlineState));
  }

  public GetResult getData(ObjectId anOid,
                           int format) throws InvalidObjectIdException,
                                              NotInitializedException
  {
    // Format 0 returns the cached state for the oid, and format 1 reports whether a register has
    // been cached. Format 3 supplies a TranslatingFormatter only for the low battery oid, and any
    // other format sets an error on the result. A null oid throws InvalidObjectIdException.
    GetResult result = null;

    if (anOid != null)
    {
      result = new GetResult();

      switch (format)
      {
        case 0:
        {
          // On battery and on line both come from the cached online state. On battery is true for
          // 2 and on line for 1, so a state of 0 reports both as false.
          if (anOid.equals(kOnBatteryId) || anOid.equals(kOnLineId))
          {
            if (theCachedOnlineState != null)
            {
              if(anOid.equals(kOnBatteryId))
              {
                result.setValue(new Boolean(theCachedOnlineState.intValue() ==
                                             2));
              }
              else
              {
                result.setValue(new Boolean(theCachedOnlineState.intValue() ==
                                             1));
              }
            }
            else
            {
              throw new NotInitializedException();
            }
          }
          else
          {
            if (anOid.equals(kLowBatteryId))
            {
              if (theCachedLowBatteryState != null)
              {
                // Returns the raw low battery state number (1, 2 or 3) rather than a Boolean.
                result.setValue(new Integer(theCachedLowBatteryState.intValue()));
              }
              else
              {
                throw new NotInitializedException();
              }
            }
            else
            {
              // Every other oid is answered from the cached register bits. When that cache is
              // null, NotInitializedException is thrown before the oid is checked, so an unknown
              // oid gives InvalidObjectIdException only after an update.
              if (theCachedStatusRegister != null)
              {
                if(anOid.equals(kSmartTrimId))
                {
                  result.setValue(new Boolean(onTrim(theCachedStatusRegister)));
                }
                else
                {
                  if (anOid.equals(kSmartBoostId))
                  {
                    result.setValue(new Boolean(onBoost(theCachedStatusRegister)));
                  }
                  else
                  {
                    if (anOid.equals(kOverloadId))
                    {
                      result.setValue(new Boolean(onOverload(theCachedStatusRegister)));
                    }
                    else
                    {
                      if (anOid.equals(kReplaceBatteryId))
                      {
                        result.setValue(new Boolean(replaceBattery(theCachedStatusRegister)));
                      }
                      else
                      {
                        if (anOid.equals(kCalibrationId))
                        {
                          result.setValue(new Boolean(inCalibration(theCachedStatusRegister)));
                        }
                        else
                        {
                          throw new InvalidObjectIdException();
                        }
                      }
                    }
                  }
                }
              }
              else
              {
                throw new NotInitializedException();
              }
            }
          }
          break;
        }

        case 3:
        {
          if (anOid.equals(kLowBatteryId))
          {
            result.setValue(new TranslatingFormatter("LowBatteryState"));
          }
          else
          {
            result.setError();
          }
          break;
        }

        case 1:
        {
          // Answers for any oid, without checking it against the supported list.
          result.setValue(new Boolean(theCachedStatusRegister != null) );
          break;
        }

        default:
        {
          result.setError();
        }
      }
    }
    else
    {
      throw new InvalidObjectIdException();
    }

    return result;
  }

  // Private

  private Vector getStateVector()
  {
    // Builds a list of numeric state codes from the caches. Before any update it holds one code.
    // When online and not calibrating it holds overload, then boost or trim, then line, replace
    // battery and low battery codes. When on battery or calibrating it holds calibration, battery
    // and low battery codes. For state 0 or any other state it holds one code.
    Vector  aVector = new Vector ();

    if (theCachedOnlineState == null)
    {
      aVector.addElement(new Integer(22));
    }
    else if (theCachedOnlineState.intValue() == 1 &&
             !inCalibration(theCachedStatusRegister))
    {
      if (onOverload(theCachedStatusRegister))
      {
        aVector.addElement(new Integer(3));
      }

      // Boost and trim are tested with else, so when both bits are set only the boost code is
      // added.
      if (onBoost(theCachedStatusRegister))
      {
        aVector.addElement(new Integer(7));
      }
      else if (onTrim(theCachedStatusRegister))
      {
        aVector.addElement(new Integer(8));
      }

      aVector.addElement(new Integer(1));

      if (replaceBattery(theCachedStatusRegister))
      {
        aVector.addElement(new Integer(4));
      }

      if (lowBattery(theCachedStatusRegister))
      {
        aVector.addElement(new Integer(6));
      }
    }
    else if (theCachedOnlineState.intValue() == 2 ||
             inCalibration(theCachedStatusRegister))
    {
      if (inCalibration(theCachedStatusRegister))
      {
        aVector.addElement(new Integer(9));
      }

      aVector.addElement(new Integer(2));

      if (lowBattery(theCachedStatusRegister))
      {
        aVector.addElement(new Integer(5));
      }
    }
    else if (theCachedOnlineState.intValue() == 0)
    {
      aVector.addElement(new Integer(0));
    }
    else
    {
      aVector.addElement(new Integer(23));
    }

    return aVector;
  }

  private static boolean onBattery(Integer statusRegister)
  {
    // Each bit test masks the register and requires the masked bits to equal the mask. A null
    // register throws NullPointerException.
    return ((statusRegister.intValue() & kOnBatteryMask) ==  kOnBatteryMask);
  }

  private static boolean onLine(Integer statusRegister)
  {
    return ((statusRegister.intValue() & kOnLineMask) ==  kOnLineMask);
  }

  private static boolean onTrim(Integer statusRegister)
  {
    return ((statusRegister.intValue() & kOnTrimMask) ==  kOnTrimMask);
  }

  private static boolean onBoost(Integer statusRegister)
  {
    return ((statusRegister.intValue() & kOnBoostMask) ==  kOnBoostMask);
  }

  private static boolean inCalibration(Integer statusRegister)
  {
    return ((statusRegister.intValue() & kInCalibrationMask) ==
      kInCalibrationMask);
  }

  private static boolean inSelftest(Integer statusRegister)
  {
    return ((statusRegister.intValue() & kSelftestMask) ==
             kSelftestMask);
  }

  private static boolean isSleeping(Integer statusRegister)
  {
    return ((statusRegister.intValue() & kSleepingMask) ==
             kSleepingMask);
  }

  private boolean lowBattery(Integer statusRegister)
  {
    return ((statusRegister.intValue() & kLowBatteryMask) ==
             kLowBatteryMask);
  }

  private boolean onOverload(Integer statusRegister)
  {
    return ((statusRegister.intValue() & kOnOverloadMask) ==
             kOnOverloadMask);
  }

  private boolean replaceBattery(Integer statusRegister)
  {
    return ((statusRegister.intValue() & kReplaceBatteryMask) ==
             kReplaceBatteryMask);
  }

  private int getLowBatteryState(Integer statusRegister, Integer onlineState)
  {
    // Picks the low battery state from the low battery bit and the online state. With the bit
    // clear it returns kBatteryChargeInRange (3). With the bit set while online (1) it returns
    // kBatteryDischarged (2), and with the bit set in any other online state it returns
    // kLowBatteryState (1).
    int ret_val = kBatteryChargeInRange;

    if (lowBattery(statusRegister))
    {
      if (onlineState.intValue() == 1)
      {
        ret_val = kBatteryDischarged;
      }
      else
      {
        ret_val = kLowBatteryState ;
      }
    }

    return ret_val;
  }
}
