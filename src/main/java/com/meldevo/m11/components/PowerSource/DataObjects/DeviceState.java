/*
 * Turns successive values of a power source's status register into state-change events and keeps
 * derived state for later queries. dataChangeNotify passes each register value to
 * processStatusRegister. That method derives the online state once, then runs the online, trim,
 * boost, overload, replace-battery, low-battery and calibration checks in that order. Each check
 * compares the new register with theCachedStatusRegister to see which bits flipped, and a null
 * cache makes a set bit count as a fresh change. The cache is replaced only after all checks have
 * run, and getData answers from these caches at fidelity 0.
 */
package com.meldevo.m11.components.PowerSource.DataObjects;

import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.PowerSource.BaseDataObject;
import com.meldevo.m11.components.PowerSource.Formatters.TranslatingFormatter;
import com.meldevo.m11.components.PowerSource.Interfaces.IDataObject;
import com.meldevo.m11.components.PowerSource.Interfaces.IPowerSourceDataSource;
import com.meldevo.m11.components.PowerSource.Interfaces.IStateDataObject;
import com.meldevo.m11.components.PowerSource.Interfaces.IStateMonitor;
import com.meldevo.m11.components.PowerSource.NotInitializedException;

import java.util.Date;
import java.util.Vector;

public class DeviceState extends BaseDataObject implements IDataObject, IStateDataObject
{
	private IPowerSourceDataSource theDataSource;
	private IStateMonitor theStateMonitor;
	
	/**
	 * Supported OIDs
	 */
	private static final ObjectId kOnBatteryId = com.meldevo.m11.ds.powersource.state.OnBattery.kOid;
	private static final ObjectId kSmartTrimId = com.meldevo.m11.ds.powersource.state.SmartTrimActivated.kOid;
	private static final ObjectId kSmartBoostId = com.meldevo.m11.ds.powersource.state.SmartBoostActivated.kOid;
	private static final ObjectId kLowBatteryId = com.meldevo.m11.ds.powersource.state.LowBattery.kOid;
	private static final ObjectId kOverloadId = com.meldevo.m11.ds.powersource.state.Overload.kOid;
	private static final ObjectId kOnLineId = com.meldevo.m11.ds.powersource.state.OnLine.kOid;
	private static final ObjectId kReplaceBatteryId = com.meldevo.m11.ds.powersource.state.ReplaceBatteryStatus.kOid;
	private static final ObjectId kCalibrationId = com.meldevo.m11.ds.powersource.state.RuntimeCalibrating.kOid;
	private static final ObjectId kHighEfficiencyId = com.meldevo.m11.ds.powersource.state.HighEfficiency.kOid;
	
	/**
	 * Not added as a supported oid; its value reaches this class only through dataChangeNotify,
	 * where it drives every state check.
	 */
	private static final ObjectId kStatusRegisterId = com.meldevo.m11.ds.powersource.state.StatusRegister.kOid;
	
	/**
	 * A notification on this oid only raises theCalibrationCancelledFlag; the next exit from
	 * calibration reads the flag to report cancelled instead of completed.
	 */
	private static final ObjectId kCancelCalibrationId = com.meldevo.m11.ds.powersource.diagnostics.runtimeCalibration.CancelCalibration.kOid;
	private static final ObjectId kLastCalibrationDateId = com.meldevo.m11.ds.powersource.diagnostics.runtimeCalibration.LastCalibrationDate.kOid;
	private static final ObjectId kLastCalibrationResultId = com.meldevo.m11.ds.powersource.diagnostics.runtimeCalibration.LastCalibrationResult.kOid;
	/**
	 * Result codes written to kLastCalibrationResultId when the calibration bit clears.
	 */
	private static final int kLastCalibrationCancelled = 3;
	private static final int kLastCalibrationCompleted = 2;

	/**
	 * Codes produced by getLowBatteryState, cached in theCachedLowBatteryState and returned as
	 * plain integers by getData for kLowBatteryId.
	 */
	private static final int kLowBatteryState = 1;
	private static final int kBatteryDischarged = 2;
	private static final int kBatteryChargeInRange = 3;

	/**
	 * Masks for status register bit fields
	 */
	private static final int kInCalibrationMask = 0x0001;
	private static final int kOnTrimMask = 0x0002;
	private static final int kOnBoostMask = 0x0004;
	private static final int kOnLineMask = 0x0008;
	private static final int kOnBatteryMask = 0x0010;
	private static final int kOnOverloadMask = 0x0020;
	private static final int kLowBatteryMask = 0x0040;
	private static final int kReplaceBatteryMask = 0x0080;
	private static final int kSelftestMask = 0x0100;
	/**
	 * Zero mask: any value ANDed with 0 is 0, which equals the mask, so isNoState is true for
	 * every register.
	 */
	private static final int kNoStateMask = 0x0000;
	
	/**
	 * Supported events
	 */
	private static final ObjectId kPowerRestoredEventId = com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.PowerRestored.kOid;
	private static final ObjectId kPowerFailedEventId = com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.PowerFailed.kOid;
	private static final ObjectId kSmartTrimEventId = com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.SmartTrimEnabled.kOid;
	private static final ObjectId kSmartBoostEventId = com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.SmartBoostEnabled.kOid;
	private static final ObjectId kOverloadEventId = com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.Overload.kOid;
	private static final ObjectId kOverloadSolvedEventId = com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.OverloadSolved.kOid;
	private static final ObjectId kReplaceBatteryEventId = com.meldevo.m11.ds.events.flexEvents.powerSource.battery.BatteryNeedsReplacing.kOid;
	private static final ObjectId kBatteryReplacedEventId = com.meldevo.m11.ds.events.flexEvents.powerSource.battery.BatteryReplaced.kOid;
	private static final ObjectId kBatteryDischargedEventId = com.meldevo.m11.ds.events.flexEvents.powerSource.battery.BatteryDischarged.kOid;
	private static final ObjectId kLowBatteryEventId = com.meldevo.m11.ds.events.flexEvents.powerSource.battery.LowBattery.kOid;
	private static final ObjectId kBatteryRechargedEventId = com.meldevo.m11.ds.events.flexEvents.powerSource.battery.BatteryChargeInRange.kOid;
	private static final ObjectId kCalibrationStartedEventId = com.meldevo.m11.ds.events.flexEvents.powerSource.diagnostics.calibration.CalibrationStarted.kOid;
	private static final ObjectId kCalibrationCompleteEventId = com.meldevo.m11.ds.events.flexEvents.powerSource.diagnostics.calibration.CalibrationComplete.kOid;
	private static final ObjectId kCalibrationCancelledEventId = com.meldevo.m11.ds.events.flexEvents.powerSource.diagnostics.calibration.CalibrationCanceled.kOid;
	private static final ObjectId kSmartTrimOffEventId = com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.SmartTrimNotEnabled.kOid;
	private static final ObjectId kSmartBoostOffEventId = com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.SmartBoostNotEnabled.kOid;
	private static final ObjectId kGracefulShutdownEventId = com.meldevo.m11.ds.events.flexEvents.powerSource.battery.GracefulShutdown.kOid;
	private static final ObjectId kUPSOnlineHighEfficiencyEventId = com.meldevo.m11.ds.events.flexEvents.powerSource.device.UPSOnlineHighEfficiency.kOid;

	/**
	 * Last events
	 */
	private Event theLastLowBatteryEvent;
	private Event theLastCalibrationEvent;
	/**
	 * Reassigned after every processed register, and set to null when that register made no online
	 * event, so the next online event then passes null to undoLastEvent.
	 */
	private Event theLastOnlineEvent;
	private Event theLastTrimEvent;
	private Event theLastBoostEvent;
	
	/**
	 * Signal state control
	 */
	private static final String kDataObjectName = "DeviceState";
	private static final String kSignalFromAccessory = "K";
	
	/**
	 * Cache for last known register value
	 */
	private Integer theCachedStatusRegister;
	/**
	 * Holds the value getOnlineState returned for the last processed register, or null until the
	 * first non-null register is processed outside OS shutdown.
	 */
	private Integer theCachedOnlineState;
	/**
	 * Replaced on every processed register; null until then, which makes getData throw for
	 * kLowBatteryId.
	 */
	private Integer theCachedLowBatteryState;
	/**
	 * Raised by a cancel-calibration notification and cleared when calibration starts or when a
	 * calibration exit consumes it.
	 */
	private boolean theCalibrationCancelledFlag = false;
	
	/**
	 * Constructor
	 */
	public DeviceState(IPowerSourceDataSource dataSource, IStateMonitor stateMonitor) 
	{
		theDataSource = dataSource;
		theStateMonitor = stateMonitor;
		
		setDataObjectName(kDataObjectName);
		
		// We operate on state register change to detect state change
		// There is no value we actually want here
		addSupportedOid(kOnBatteryId);
		addSupportedOid(kSmartTrimId);
		addSupportedOid(kSmartBoostId);
		addSupportedOid(kLowBatteryId);
		addSupportedOid(kOverloadId);
		addSupportedOid(kOnLineId);
		addSupportedOid(kReplaceBatteryId);
		addSupportedOid(kCalibrationId);
		addSupportedOid(kHighEfficiencyId);
	}

	/* (non-Javadoc)
	 * @see com.meldevo.m11.components.PowerSource.Interfaces.IDataObject#dataChangeNotify(com.meldevo.m11.arch.ObjectId, java.lang.Object)
	 */
	@Override
	public Vector dataChangeNotify(ObjectId oid, Object value) 
	{
		Vector events = new Vector();
		
		// A null oid yields an empty vector rather than an exception.
		if (oid == null) 
		{
			return events;
		}
		
		if (oid.equals(kStatusRegisterId))
		{
			// The cast requires an Integer or null; a null value skips the checks but still resets
			// the cached register to null.
			processStatusRegister((Integer) value, events);
		}
		else if (oid.equals(kCancelCalibrationId))
		{
			theCalibrationCancelledFlag = true;
		}
else if (kHighEfficiencyId.equals(oid) && (value instanceof Boolean))
    {
        // Reset the event object.
        events = new Vector();
        processHighEfficiency((Boolean)value, events);
	}
		
		return events;
	}

	/**
	 * Status register has changed
	 * 
	 * @param state 
	 * @param theEvents
	 */
	private void processStatusRegister(Integer state, Vector theEvents) 
	{
  		// The register is still cached below even when the checks are skipped. So changes that
  		// happen during shutdown are absorbed into the cache and never produce events.
  		if ((state != null) && !(theStateMonitor.isOsShutdownStartedState())) // processing comes to a halt if null (init) or os shutdown started
  		{
   			// Derived once from the new register and shared by the online and low-battery checks,
   			// so both see the same online state.
   			Integer onlineStateValue = getOnlineState(state, theDataSource);
			
  			processOnlineState(state, theEvents, onlineStateValue);
  			processSmartTrimState(state, theEvents);
  			processSmartBoostState(state, theEvents);
  			processOverloadState(state, theEvents);
  			processReplaceBatteryState(state, theEvents);
  			processLowBatteryState(state, theEvents, onlineStateValue);
  			processCalibrationState(state, theEvents);
   		}
		
   		// Must stay after the checks: they read this field as the previous register, so assigning
   		// it earlier would make every comparison see no change.
   		theCachedStatusRegister = state;
	}
	
	private void processHighEfficiency(Boolean  b, Vector events) 
	{
	
	}

	/**
	 * Online state has changed
	 * 
	 * @param state
	 * @param theEvents
	 * @param newState online state: 1 on line, 2 on battery
	 */
	private void processOnlineState(Integer state, Vector theEvents, Integer newState) 
	{
		Event event = null;
		ObjectId evId = null;
		int cachedState = 0;
		
		// Restoration is reported only when a previous state exists and was neither 1 nor 0, e.g.
		// cached 2 and new 1. The first register after start reports nothing.
		if ((newState.intValue()) == 1) 
		{
			if ((theCachedOnlineState != null) && (!theCachedOnlineState.equals(newState)) && !theCachedOnlineState.equals(new Integer(0))) 
			{
				evId = kPowerRestoredEventId;
			}
		}
		else if (newState.intValue() == 2) 
		{
			// Failure is reported even on the first register, unless the input line fail cause
			// equals kSignalFromAccessory.
			if ((theCachedOnlineState == null) || !theCachedOnlineState.equals(newState)) 
			{
				if (!isSignalFake()) 
				{
					evId = kPowerFailedEventId;
				}
			}
		}
		
		else 
		{
			theCachedOnlineState = new Integer(cachedState);
		}
		if (evId != null) 
		{
			undoLastEvent(theEvents, theLastOnlineEvent);
			event = makeEvent(evId);
			theEvents.addElement(event);
		}
		// Runs even when no event was made, clearing theLastOnlineEvent.
		theLastOnlineEvent = event;
		// Cached for every value, including 0 and 23; getData then reports these as neither on
		// battery nor on line.
		theCachedOnlineState = newState;
	}
			
	/**
	 * Trim state has changed
	 * 
	 * @param state
	 * @param theEvents
	 */
	private void processSmartTrimState(Integer state, Vector theEvents) 
	{
		// Trim on is reported when the bit is set now and was clear before or no previous register
		// exists. Trim off is reported only when a previous register had the bit set.
		if (onTrim(state) && ((theCachedStatusRegister == null) || !onTrim(theCachedStatusRegister))) 
		{
			undoLastEvent(theEvents, theLastTrimEvent);
			
			Event event = makeEvent(kSmartTrimEventId);
			theEvents.addElement(event);
			theLastTrimEvent = event;
		}
		
		else if (!onTrim(state) && (theCachedStatusRegister != null) && onTrim(theCachedStatusRegister)) 
		{
			undoLastEvent(theEvents, theLastTrimEvent);
			Event event = makeEvent(kSmartTrimOffEventId);
			theEvents.addElement(event);
			theLastTrimEvent = event;
		}
	}

	/**
	 * Boost state has changed
	 * 
	 * @param state
	 * @param theEvents
	 */
	private void processSmartBoostState(Integer state, Vector theEvents) 
	{
		// Same rules as trim, applied to the boost bit with theLastBoostEvent.
		if (onBoost(state) && ((theCachedStatusRegister == null) || !onBoost(theCachedStatusRegister))) 
		{
			undoLastEvent(theEvents, theLastBoostEvent);
			Event event = makeEvent(kSmartBoostEventId);
			theEvents.addElement(event);
			theLastBoostEvent = event;
		}
				
		else if (!onBoost(state) && (theCachedStatusRegister != null) && onBoost(theCachedStatusRegister)) 
		{
			undoLastEvent(theEvents, theLastBoostEvent);
			Event event = makeEvent(kSmartBoostOffEventId);
			theEvents.addElement(event);
			theLastBoostEvent = event;
		}
	}

	/**
	 * Overload state has changed
	 * 
	 * @param state
	 * @param theEvents
	 */
	private void processOverloadState(Integer state, Vector theEvents) 
	{
		if (onOverload(state) && ((theCachedStatusRegister == null) || !onOverload(theCachedStatusRegister))) 
		{
			// No last overload event is stored. Instead, a new event of the opposite kind is built
			// and handed to undoLastEvent before the new event is added.
			undoLastEvent(theEvents, makeEvent(kOverloadSolvedEventId));
			theEvents.addElement(makeEvent(kOverloadEventId));
		}
		
		else if (!onOverload(state) && (theCachedStatusRegister != null) && onOverload(theCachedStatusRegister)) 
		{
			undoLastEvent(theEvents, makeEvent(kOverloadEventId));
			theEvents.addElement(makeEvent(kOverloadSolvedEventId));
		}
	}
		
	private void processReplaceBatteryState(Integer state, Vector theEvents) 
	{
		// Same transition rules as overload on the replace-battery bit; the first register with
		// the bit set reports that the battery needs replacing.
		if (replaceBattery(state) && ((theCachedStatusRegister == null) || !replaceBattery(theCachedStatusRegister))) 
		{
			undoLastEvent(theEvents, makeEvent(kBatteryReplacedEventId));
			theEvents.addElement(makeEvent(kReplaceBatteryEventId));
		}
		
		else if (!replaceBattery(state) && (theCachedStatusRegister != null) && replaceBattery(theCachedStatusRegister))
		{
			undoLastEvent(theEvents, makeEvent(kReplaceBatteryEventId));
			theEvents.addElement(makeEvent(kBatteryReplacedEventId));
		}
	}

	private void processLowBatteryState(Integer state, Vector theEvents, Integer theCachedOnlineStateValue) 
	{
		Event event = null;
		ObjectId evId = null;
		int newState = 0;
		
		// The online value passed in was derived from the current register, not read from
		// theCachedOnlineState.
		newState = getLowBatteryState(state, theCachedOnlineStateValue);
		isSignalFake();
		// Discharged and low are reported on entry, including on the first register; e.g. cached 3
		// and new 2 gives a discharged event.
		if ((newState == kBatteryDischarged) && ((theCachedLowBatteryState == null) || (theCachedLowBatteryState.intValue() != kBatteryDischarged))) 
		{
			evId = kBatteryDischargedEventId;
		}
		
		else if ((newState == kLowBatteryState) && ((theCachedLowBatteryState == null) || (theCachedLowBatteryState.intValue() != (new Integer(kLowBatteryState)).intValue())))
		{
			evId = kLowBatteryEventId;
		}
		
		else if ((newState == kBatteryChargeInRange) && (theCachedLowBatteryState != null) && (theCachedLowBatteryState.intValue() != kBatteryChargeInRange)) 
		{
			// Recovery needs a previous non-null state, so a first register that is in range
			// produces no event.
			evId = kBatteryRechargedEventId;
		}
		
		if (evId != null) 
		{
			undoLastEvent(theEvents, theLastLowBatteryEvent);
			event = makeEvent(evId);
			theEvents.addElement(event);
			theLastLowBatteryEvent = event;
		}
		// Cached on every processed register, whether or not an event was made.
		theCachedLowBatteryState = new Integer(newState);
	}

	private void processCalibrationState( Integer state, Vector theEvents) 
	{
		Event event = null;
		ObjectId evId = null;
	
		// Entering calibration, also on the first register, clears any leftover cancel flag so
		// that only a cancel during this run counts.
		if ((inCalibration(state)) && ((theCachedStatusRegister == null) || !inCalibration(theCachedStatusRegister))) 
		{
			theCalibrationCancelledFlag = false;
			
			// we have ingress
			evId = kCalibrationStartedEventId;

		}
		
		else if (!inCalibration(state) && (theCachedStatusRegister != null) && inCalibration(theCachedStatusRegister)) 
		{		
			// Leaving calibration stores the current time as the last calibration date; a failing
			// set is swallowed so the event is still produced.
			Date lastCalibrationDate = new Date();
			try
			{
				theDataSource.set(kLastCalibrationDateId, lastCalibrationDate);
			}
			catch (Exception e)
			{
				// ignored
			}
			
			// Counted as cancelled when a cancel was notified or the new register lacks the online
			// bit. E.g. 0x0009 to 0x0010 writes result 3 and a cancelled event, while 0x0009 to
			// 0x0008 with no cancel writes result 2 and a completed event.
			if (theCalibrationCancelledFlag || !onLine(state))
			{
				theCalibrationCancelledFlag = false;
			
				try
				{
					theDataSource.set(kLastCalibrationResultId, new Integer(kLastCalibrationCancelled));
				}
				catch (Exception e)
				{
					// ignored
				}

				evId = kCalibrationCancelledEventId;
			}
			else
			{
				try
				{
					theDataSource.set(kLastCalibrationResultId, new Integer(kLastCalibrationCompleted));
				}
				catch (Exception e)
				{
					// ignored
				}
							
				evId = kCalibrationCompleteEventId;
			}
		}

		if (evId != null) 
		{
			undoLastEvent(theEvents, theLastCalibrationEvent);
			event = makeEvent(evId);
			theEvents.addElement(event);
			theLastCalibrationEvent = event;
		}
	}
	
	/**
	 * Derive the online state from the status register
	 * 
	 * @param theStatusRegister
	 * @param theDataSource
	 * @return 1 on line, 2 on battery, 0 no state, 23 unknown
	 */
	public static Integer getOnlineState(Integer theStatusRegister, IPowerSourceDataSource theDataSource) 
	{
		int state = 23;
		
		// Calibration, self-test, trim and boost all count as on line and are tested before the
		// battery bit, so 0x0018, which has both the online and battery bits, gives 1.
		if (onLine(theStatusRegister) || onBoost(theStatusRegister) || onTrim(theStatusRegister) || inCalibration(theStatusRegister) || inSelftest(theStatusRegister)) 
		{
			state = 1;
		}
		else if (onBattery(theStatusRegister)) 
		{
			state = 2;
		}
		
		else if (isNoState(theStatusRegister)) 
		{
			// Reached by any register with none of the tested bits set, since isNoState's mask is
			// zero; e.g. 0x0040 alone gives 0.
			state = 0;
		}
		
		return new Integer(state);
	}
	
	@Override
	public GetResult getData(ObjectId id, int fidelity) throws InvalidObjectIdException, NotInitializedException 
	{
		// A null id fails before fidelity is checked, even for fidelity 1, which otherwise ignores
		// the id.
		if (id == null) 
		{
			throw new InvalidObjectIdException();
		}

		GetResult result = new GetResult();

		switch (fidelity) 
		{
			// return cachedvalue
			case 0:
			{
				// Both answers come from the cached online state, so cached 0 or 23 reports false
				// for both.
				if (id.equals(kOnBatteryId) || id.equals(kOnLineId)) 
				{
					if (null == theCachedOnlineState) 
					{
						throw new NotInitializedException();
					}
					
					if (id.equals(kOnBatteryId))
					{
						result.setValue(new Boolean(theCachedOnlineState.intValue() == 2));
					}
					else
					{
						result.setValue(new Boolean(theCachedOnlineState.intValue() == 1));
					}
				}
				else if (id.equals(kLowBatteryId))
				{
					if (null == theCachedLowBatteryState) 
					{
						throw new NotInitializedException();
					}
					 
					// Returned as the raw code 1, 2 or 3 rather than a Boolean.
					result.setValue(new Integer(theCachedLowBatteryState.intValue()));
				}
				
				else 
				{
							
					// all other oids are valid if the DataObject is initialised
					if (null == theCachedStatusRegister) 
					{
						throw new NotInitializedException();
					}
							
					// Each answer is the matching bit of the last cached register; any oid not
					// listed here throws InvalidObjectIdException even when the object is
					// initialised.
					if (id.equals(kSmartTrimId))
					{
						result.setValue(new Boolean(onTrim(theCachedStatusRegister)));
					}
					else if (id.equals(kSmartBoostId))
					{
						result.setValue(new Boolean(onBoost(theCachedStatusRegister)));
					}
					else if (id.equals(kOverloadId))
					{
						result.setValue(new Boolean(onOverload(theCachedStatusRegister)));
					}
					else if (id.equals(kReplaceBatteryId))
					{
						result.setValue(new Boolean(replaceBattery(theCachedStatusRegister)));
					}
					else if (id.equals(kCalibrationId))
					{
						result.setValue(new Boolean(inCalibration(theCachedStatusRegister)));
					}
					else
					{
						throw new InvalidObjectIdException();
					}
				}
				break;
			}
			
			// check if the DataObject has been initialised
			case 1:
			{
				// True once a non-null register has been cached; a later null register turns it
				// back to false.
				result.setValue(new Boolean(theCachedStatusRegister != null));
				break;
			}
				
			// source the DataObject for value
			case 3:
			{
				// no hardware specifically for this value
				if (id.equals(kLowBatteryId))
				{
					// For kLowBatteryId the value is a formatter object, not a state value.
					result.setValue(new TranslatingFormatter("LowBatteryState"));
					break;
				}
			}
			// Reached directly for unlisted fidelities, and by fall-through from case 3 for any id
			// other than kLowBatteryId, so those requests return an error result.
			default:
			{
				result.setError();
				break;
			}
		}
		return result;
	}
	
	/**
	 * Each mask test is true only when every bit of its mask is set. These helpers unbox their
	 * argument and throw NullPointerException on null.
	 */
	private static boolean onBattery(Integer theRegisterValue)
	{
		return (theRegisterValue.intValue() & kOnBatteryMask) == kOnBatteryMask;
	}
	
	private static boolean onLine(Integer theRegisterValue)
	{
		return (theRegisterValue.intValue() & kOnLineMask) == kOnLineMask;
	}
	
	private static boolean onTrim(Integer theRegisterValue)
	{
		return (theRegisterValue.intValue() & kOnTrimMask) == kOnTrimMask;
	}
	
	private static boolean onBoost(Integer theRegisterValue)
	{
		return (theRegisterValue.intValue() & kOnBoostMask) == kOnBoostMask;
	}
	
	private static boolean inCalibration(Integer theRegisterValue)
	{
		return (theRegisterValue.intValue() & kInCalibrationMask) == kInCalibrationMask;
	}
	
	private static boolean inSelftest(Integer theRegisterValue)
	{
		return (theRegisterValue.intValue() & kSelftestMask) == kSelftestMask;
	}
	
	private static boolean isNoState(Integer theRegisterValue)
	{
		return (theRegisterValue.intValue() & kNoStateMask) == kNoStateMask;
	}

	private boolean lowBattery(Integer theRegisterValue)
	{
		return (theRegisterValue.intValue() & kLowBatteryMask) == kLowBatteryMask;
	}
	
	private boolean onOverload(Integer theRegisterValue)
	{
		return (theRegisterValue.intValue() & kOnOverloadMask) == kOnOverloadMask;
	}
	
	private boolean replaceBattery(Integer theRegisterValue)
	{
		return (theRegisterValue.intValue() & kReplaceBatteryMask) == kReplaceBatteryMask;
	}
	
	/**
	 * A set low-battery bit maps to discharged when the online state is 1 and to low otherwise,
	 * and a clear bit gives in range. E.g. 0x0048 gives online 1 and so kBatteryDischarged, 0x0050
	 * gives kLowBatteryState, and 0x0008 gives kBatteryChargeInRange.
	 */
	private int getLowBatteryState(Integer theStatusRegisterValue, Integer theOnlineState)
	{
		int state = kBatteryChargeInRange;
		
		if (lowBattery(theStatusRegisterValue))
		{
			if (theOnlineState.intValue() == 1)
			{			
				state = kBatteryDischarged;
			}
			else
			{
				state = kLowBatteryState;
			}
		}
		
		return state;
	}
	
	/**
	 * True only when the non-cached read of the input line fail cause succeeds and equals
	 * kSignalFromAccessory. An error result, a null value or any exception, including a cast
	 * failure on a non-String value, gives false.
	 */
	private boolean isSignalFake()
	{
		boolean isFake = false;

		try
		{
			GetResult getResult = theDataSource.getNonCached(com.meldevo.m11.ds.powersource.input.InputLineFailCause.kOid);
			if((getResult != null) && !getResult.hasError())
			{
				String failureCause = (String) getResult.getValue();
				if ((failureCause != null) && (failureCause.equals(kSignalFromAccessory)))
				{
					isFake = true;
				}
			}
		}
		catch(Exception e)
		{
			// Do nothing.
		}
		return isFake;
	}
}
