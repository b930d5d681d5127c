/*
 * Exposes a UPS's operating state as readable object ids and turns state changes into power-source
 * events. Two inputs drive it. Raw status-register integers arrive through dataChangeNotify, and
 * their trim, boost, overload and replace-battery bits are compared with the previously cached
 * register. Transition signals from the Agent HSM arrive at stateTransitionNotify and cover
 * on-line, power-fail, low-battery, discharged and high-efficiency changes. Both paths share the
 * cached register and the remembered last event of each kind, so a new event can undo its
 * opposite. getData answers reads by asking the HSM which state it is in or by testing a bit of
 * the cached register.
 */
package com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.state;

import com.meldevo.components.AgentHSM.IAgentHsm;
import com.meldevo.components.AgentHSM.StateTransitionSignal;
import com.meldevo.interfaces.IAgentHsmStateTransitionListener;
import com.meldevo.m11.application.PCBE_M11ComponentManager;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.MicroLinkPowerSource.BaseStateDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.Exceptions.NotInitializedException;
import com.meldevo.m11.components.MicroLinkPowerSource.Formatters.TranslatingFormatter;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IPowerSourceDataSource;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IStateDataObject;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.BatteryChargeInRange;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.BatteryDischarged;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.BatteryNeedsReplacing;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.BatteryReplaced;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.GracefulShutdown;
import com.meldevo.m11.ds.events.flexEvents.powerSource.device.UPSOnlineHighEfficiency;
import com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.OverloadSolved;
import com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.PowerFailed;
import com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.PowerRestored;
import com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.SmartBoostEnabled;
import com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.SmartBoostNotEnabled;
import com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.SmartTrimEnabled;
import com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.SmartTrimNotEnabled;
import com.meldevo.m11.ds.powersource.device.UPSInternalFaultStatus;
import com.meldevo.m11.ds.powersource.state.HighEfficiency;
import com.meldevo.m11.ds.powersource.state.LowBattery;
import com.meldevo.m11.ds.powersource.state.OnBattery;
import com.meldevo.m11.ds.powersource.state.OnLine;
import com.meldevo.m11.ds.powersource.state.Overload;
import com.meldevo.m11.ds.powersource.state.ReplaceBatteryStatus;
import com.meldevo.m11.ds.powersource.state.SmartBoostActivated;
import com.meldevo.m11.ds.powersource.state.SmartTrimActivated;
import com.meldevo.m11.ds.powersource.state.StatusRegister;
import com.meldevo.m11.ds.powersource.state.StatusRegisterData;

import java.util.Vector;

import org.apache.log4j.Logger;

public class DeviceState extends BaseStateDataObject implements IReadableDataObject, IStateDataObject, IAgentHsmStateTransitionListener{

    private static final Logger theLogger = Logger.getLogger(DeviceState.class);
	
    private IPowerSourceDataSource thePowerSource;
	/**
	 * Last status register seen. Each bit check compares the new reading against it, and
	 * getStateValue reads the overload and replace-battery bits from it. It is replaced only after
	 * all comparisons for a reading have run.
	 */
	private StatusRegisterData		theCachedStatusRegister = new StatusRegisterData();
	/**
	 * Last power-restored or power-failed event, kept so that the next one of the pair can undo it
	 * through undoLastEvent.
	 */
	private Event					theLastOnLineEvent = null;
	/**
	 * Last event of the trim, boost, battery-level and high-efficiency groups, one field each.
	 * Each is passed to undoLastEvent before its group emits a new event, and is then replaced by
	 * that event.
	 */
	private Event					theLastTrimEvent;
	private Event					theLastBoostEvent;
	private Event					theLastLowBatteryEvent;
	private Event                   theLastHighEfficiencyEvent;                                       
	private int						theCachedMode;
	
	private static final String		kDataObjectName					= "DeviceState";
	private static final ObjectId   kSmartTrimId                    = SmartTrimActivated.kOid;
	private static final ObjectId   kSmartBoostId                   = SmartBoostActivated.kOid;
	private static final ObjectId   kOnBatteryId                    = OnBattery.kOid;
	private static final ObjectId   kOnLineId                       = OnLine.kOid;
	private static final ObjectId   kOverloadId                     = Overload.kOid;
	private static final ObjectId   kLowBatteryId                   = LowBattery.kOid;
	private static final ObjectId   kBadBatteryId                   = ReplaceBatteryStatus.kOid;
	private static final ObjectId   kHighEfficiencyId				= HighEfficiency.kOid;
	
	private static final ObjectId   kInternalFaultId				= UPSInternalFaultStatus.kOid;
	
	private static final ObjectId   kStatusRegisterId               = StatusRegister.kOid;
	/**
	 * Ids of the events built by makeEvent when a bit or HSM state changes.
	 */
	private static final ObjectId	kPowerRestoredEventId			= PowerRestored.kOid;
	private static final ObjectId	kPowerFailedEventId				= PowerFailed.kOid;
	private static final ObjectId	kSmartTrimEventId				= SmartTrimEnabled.kOid;
	private static final ObjectId	kSmartBoostEventId				= SmartBoostEnabled.kOid;
	private static final ObjectId	kSmartTrimOffEventId			= SmartTrimNotEnabled.kOid;
	private static final ObjectId	kSmartBoostOffEventId			= SmartBoostNotEnabled.kOid;
	private static final ObjectId	kReplaceBatteryEventId          = BatteryNeedsReplacing.kOid;
	private static final ObjectId	kBatteryReplacedEventId         = BatteryReplaced.kOid;
	private static final ObjectId	kOverloadEventId                = com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.Overload.kOid;
	private static final ObjectId	kOverloadSolvedEventId          = OverloadSolved.kOid;
	private static final ObjectId	kLowBatteryEventId              = com.meldevo.m11.ds.events.flexEvents.powerSource.battery.LowBattery.kOid;
	private static final ObjectId	kGracefulShutdownEventId        = GracefulShutdown.kOid;
	private static final ObjectId	kBatteryDischargedEventId       = BatteryDischarged.kOid;
	private static final ObjectId	kBatteryChargeInRangeEventId     = BatteryChargeInRange.kOid;
	private static final ObjectId   kUPSOnlineHighEfficiencyEventId = UPSOnlineHighEfficiency.kOid;
	/**
	 * Values reported for the low-battery id: 1 low, 2 discharged, 3 charge in range.
	 */
	private static final Integer	kLowBattery						= new Integer(1);
	private static final Integer	kBatteryDischarged				= new Integer(2);
	private static final Integer	kBatteryChargeInRange			= new Integer(3);
	
	private static final Integer	kOverloadState					= new Integer(3);
	private static final Integer	kOnLineState					= new Integer(1);
	private static final Integer	kSmartTrimState					= new Integer(8);
	private static final Integer	kSmartBoostState				= new Integer(7);
	
	private static final Integer	kBadBatteryState				= new Integer(4);
	private static final Integer	kBatteryDischargedState			= new Integer(6);
	private static final Integer	kCalibratingState				= new Integer(9);
	private static final Integer	kOnBatteryState					= new Integer(2);
	private static final Integer	kLowBatteryState				= new Integer(5);
	private static final Integer	kNoState						= new Integer(0);
	private static final Integer	kUnknownState					= new Integer(23);
	private static final Integer	kInitializingState				= new Integer(22);
	
	/**
	 * Agent HSM that sends transition signals and is queried by getStateValue. It is null when the
	 * component manager supplies none; the constructor then neither registers nor replays a state.
	 */
	private IAgentHsm               theAgenthsm = null;
	
	public DeviceState(IPowerSourceDataSource thePowerSource)
	{

	    // Assigned first, because the state replay below ends in stateTransitionNotify, which
	    // hands its events to this data source.
	    this.thePowerSource = thePowerSource;
	    theAgenthsm = PCBE_M11ComponentManager.getInstance().getAgentHsm();

	    //Register this class as a Listener aka Subscriber to state transition signals from the Agent HSM
	    if (theAgenthsm != null) {
	        theAgenthsm.registerStateChangeListener(this);
	    } else {
	        theLogger.error("unable to register with the Agent HSM as state change listener! ");
	    }

		// Only these six ids pass the supportsOid check in getData.
		setDataObjectName(kDataObjectName);
		addSupportedOid(kOnBatteryId);
		addSupportedOid(kOnLineId);
		addSupportedOid(kOverloadId);
		addSupportedOid(kLowBatteryId);
		addSupportedOid(kBadBatteryId);
		addSupportedOid(kHighEfficiencyId);

		// initialize the HSM states
		if (theAgenthsm == null) {
		    // Without an HSM there is no current state to replay, but the ids above are already
		    // registered.
		    return;
		}
		// Replays the HSM's current state through the normal handler so that events matching it
		// are queued at construction. The checks run in this order, so high efficiency wins over
		// discharged, discharged over low battery, and low battery over power fail, and only one
		// signal is replayed.
		if (theAgenthsm.isIn("UPS_HIGH_EFFICIENCY_STATE")) {
		    stateTransitionNotify(StateTransitionSignal.XXX_TO_HIGH_EFFICIENCY_MODE);
		} else if (theAgenthsm.isIn("UPS_BATTERY_DISCHARGED_STATE")) {
		    stateTransitionNotify(StateTransitionSignal.XXX_TO_BATT_DISCHARGED_MODE);
		} else if (theAgenthsm.isIn("UPS_LOW_BATTERY_STATE")) {
		    stateTransitionNotify(StateTransitionSignal.XXX_TO_LOW_BATT);
		} else if (theAgenthsm.isIn("UPS_POWER_FAIL_STATE")) {
		    stateTransitionNotify(StateTransitionSignal.XXX_TO_POWERFAIL);
		}
	}
	 
	@Override
	public GetResult getData(ObjectId theOID, int theRequestType)
			throws InvalidObjectIdException, NotInitializedException
	{
		// Unsupported ids are rejected before the request type is looked at.
		if (!supportsOid(theOID))
		{
		    if (theLogger.isDebugEnabled()) {
		        theLogger.debug("DeviceState invalid oid exception");
		    }
			throw new InvalidObjectIdException();
		}

		GetResult result = new GetResult();
		
		switch (theRequestType)
		{
		// Type 0 returns the current value. A null value is reported as NotInitializedException
		// rather than as an empty result.
		case 0:
		{
			Object theValue = null;
			theValue = getStateValue(theOID);
			if (theValue == null)
			{
				throw new NotInitializedException();
			}
			else
			{
				result.setValue(theValue);
			}
			
		}
		break;
				
		// Type 1 reports only whether a value exists, as kAvailable or kNotAvailable, and never
		// throws for a missing value.
		case 1:
		{
			Object theValue = null;
			theValue = getStateValue(theOID);
			if (theValue == null)
			{
				result.setValue(kNotAvailable);
			}
			else
			{
				result.setValue(kAvailable);
			}
		}
		break;
				
		// Type 3 returns a TranslatingFormatter bound to this object, only for the low-battery id.
		// Any other id gets an error, as does any request type other than 0, 1 and 3.
		case 3:  
		{
			if (kLowBatteryId.equals(theOID))
			{
				result.setValue(new TranslatingFormatter(this,"LowBatteryState"));
			}
			else
			{
				result.setError();
			}
		}
		break;
	
		default:
			result.setError();
		}
		
		return result;
	}
	
	@Override
	public Vector dataChangeNotify(ObjectId theOid, Object theObject)
	{
		// Stays null unless the change is an Integer on the status-register id. So null means the
		// change was ignored, while an empty Vector means the register was processed but no
		// watched bit produced an event.
		Vector result = null;
		
		if ((theObject != null) 
			&& (kStatusRegisterId.equals(theOid))
			&& (theObject instanceof Integer))
		{
			result = new Vector();
			
			processStatusRegister((Integer)theObject, result);
		}
		
		return result;
	}

	private void processStatusRegister(Integer theObject, Vector theEvents)
	{
		// Example: with a cached register of 0 and a new value of 0x22, bits 2 and 32 turned on.
		// The trim step then adds SmartTrimEnabled, the overload step adds Overload, and the boost
		// and replace-battery steps add nothing.
		StatusRegisterData newData = new StatusRegisterData(theObject);
		int ups_mode = newData.getUpsMode();
		if (theObject != null) {
		    // ups_mode is only logged here, at warn level, next to the raw register in hex.
		    theLogger.warn("0x"+Integer.toHexString(theObject) + ":" + ups_mode);
		}
		// Every step diffs against the old cache, so all four must run before the cache is
		// replaced below.
		processSmartTrimState(newData,theEvents);
		processSmartBoostState(newData, theEvents);
		processOverloadState(newData, theEvents);
		processBadBatteryState(newData, theEvents);
		// Replaced last, so that the next reading is compared with this one.
		theCachedStatusRegister = newData;
	}
	
	private void processHighEfficiency(Boolean onOff, Vector theEvents) {
		// Entering the mode emits an event and remembers it. Leaving it emits no new event; it
		// only undoes the remembered one and forgets it.
		if (onOff) {
		    Event the = makeEvent(kUPSOnlineHighEfficiencyEventId);
		    theEvents.addElement(the);
		    theLastHighEfficiencyEvent = the;
		}  else {
		    undoLastEvent(theEvents, theLastHighEfficiencyEvent);
		    theLastHighEfficiencyEvent = null;
		}
	}

	private void processOnLineState(StatusRegisterData newData, Vector theEvents, int onlineState)
	{
	    ObjectId event = null;
	    
	    // A value of 1 means power restored and 2 means power failed; any other value leaves both
	    // theEvents and theLastOnLineEvent untouched. newData is not read here, and every caller
	    // passes null.
	    if (onlineState == 1) {
		event = kPowerRestoredEventId;
	    } else if (onlineState == 2) {
		event = kPowerFailedEventId;
	    }
	    if (event != null) {
		// The previous restored or failed event is undone before the new one becomes the last, so
		// only one of the pair stands at a time.
		undoLastEvent(theEvents,theLastOnLineEvent);
		theLastOnLineEvent = makeEvent(event);
		theEvents.addElement(theLastOnLineEvent);		    
	    }

	}

	private void processSmartTrimState(StatusRegisterData newData, Vector theEvents)
	{
	    // 2 = smart trim bit; result 1 = turned on, 2 = turned off
	    switch(theCachedStatusRegister.isValueChanged(newData, 2)) {
	    // Turned off is reported only when the cached register holds data (getRegisterData() is
	    // non-null). Turned on needs no such check.
	    case 2:
		if (theCachedStatusRegister.getRegisterData() != null) {
			undoLastEvent(theEvents,theLastTrimEvent);
			
			Event kevent = makeEvent(kSmartTrimOffEventId);
			theEvents.addElement(kevent);
			theLastTrimEvent = kevent;
       	    }
       	    break;
	    case 1:
		{
		    undoLastEvent(theEvents,theLastTrimEvent);
		    Event kevent = makeEvent(kSmartTrimEventId);
		    theEvents.addElement(kevent);
		    theLastTrimEvent = kevent;
		}
		break;					
	    default:
		break;
	    }
	}
	
	private void processSmartBoostState(StatusRegisterData newData, Vector theEvents)
	{
	    // 4 = smart boost bit
	    switch(theCachedStatusRegister.isValueChanged(newData, 4)) {
	    // Same pattern as smart trim, but on the 4 bit and with its own last-event field.
	    case 2:
		if (theCachedStatusRegister.getRegisterData() != null) {
		    undoLastEvent(theEvents,theLastBoostEvent);
		
		    Event bevent = makeEvent(kSmartBoostOffEventId);
		    theEvents.addElement(bevent);
		    theLastBoostEvent = bevent;
		}
		break;
	    case 1:
		{
		    undoLastEvent(theEvents,theLastBoostEvent);
		    Event bevent = makeEvent(kSmartBoostEventId);
		    theEvents.addElement(bevent);
		    theLastBoostEvent = bevent;
		}
		break;
	    default:
		break;
	    }				
	}
	
	private void processOverloadState(StatusRegisterData newData, Vector theEvents)
	{
	    // 32 = overload bit
	    switch(theCachedStatusRegister.isValueChanged(newData, 32)) {
	    case 1: {
		// Here the event passed to undo is a freshly built OverloadSolved event, not a stored one;
		// no last event is kept for overload.
		undoLastEvent(theEvents,makeEvent(kOverloadSolvedEventId));

		theEvents.addElement(makeEvent(kOverloadEventId));
		theLogger.warn("overload");
	    }
		break;
	    case 2:
		// A cleared bit undoes Overload and emits OverloadSolved, again only once the cache holds
		// register data.
		if (theCachedStatusRegister.getRegisterData() != null) {
			undoLastEvent(theEvents,makeEvent(kOverloadEventId));
			Event oevent = makeEvent(kOverloadSolvedEventId);
			theEvents.addElement(oevent);
			theLogger.warn("overload solved");
		}
		break;
	    default:
		break;
	    }				
	}

	private void processBadBatteryState(StatusRegisterData newData, Vector theEvents)
	{
	    // 128 = battery needs replacing bit
	    switch(theCachedStatusRegister.isValueChanged(newData, 128)) {
	    case 1: {
		// A set bit undoes a freshly built BatteryReplaced and emits BatteryNeedsReplacing. A
		// cleared bit with a filled cache does the reverse.
		undoLastEvent(theEvents,makeEvent(kBatteryReplacedEventId));
		theEvents.addElement(makeEvent(kReplaceBatteryEventId));
	    }
		break;
	    case 2:
		if (theCachedStatusRegister.getRegisterData() != null) {
			undoLastEvent(theEvents,makeEvent(kReplaceBatteryEventId));
			theEvents.addElement(makeEvent(kBatteryReplacedEventId));
		}
		break;
	    default:
		break;
	    }				
	}
		
	private void processLowBatteryState(boolean dischargeState, boolean lowBatteryState, Vector theEvents) {
	    // Discharge without low gives BatteryDischarged, and discharge with low gives LowBattery.
	    // No discharge gives BatteryChargeInRange and ignores lowBatteryState. In every emitting
	    // case the previous battery-level event is undone first, and the new one becomes
	    // theLastLowBatteryEvent.
	    if (dischargeState) {
		if (!lowBatteryState) {
		    undoLastEvent(theEvents, theLastLowBatteryEvent);
		    Event levent = makeEvent(kBatteryDischargedEventId);
		    theEvents.addElement(levent);
		    theLastLowBatteryEvent = levent;
		} else {
		    undoLastEvent(theEvents, theLastLowBatteryEvent);
		    Event llevent = makeEvent(kLowBatteryEventId);
		    theEvents.addElement(llevent);
		    theLastLowBatteryEvent = llevent;
		}
	    } else if (theCachedStatusRegister.getRegisterData() != null) {
		undoLastEvent(theEvents, theLastLowBatteryEvent);
		Event kevent = makeEvent(kBatteryChargeInRangeEventId);
		theEvents.addElement(kevent);
		theLastLowBatteryEvent = kevent;
	    }
	}
		
	private Object getStateValue(ObjectId theOid)
	{
		Object returnObject = null;
				
		// Maps the HSM state to 1, 2 or 3. Low battery is checked before discharged, so it wins if
		// the HSM reports being in both.
		if (kLowBatteryId.equals(theOid))
		{
		    if (theAgenthsm.isIn("UPS_LOW_BATTERY_STATE")) {
			returnObject = kLowBattery;
		    } else if (theAgenthsm.isIn("UPS_BATTERY_DISCHARGED_STATE")) {
			returnObject = kBatteryDischarged;
		    } else {
			returnObject = kBatteryChargeInRange;
		    }
		}
		else if (kOnBatteryId.equals(theOid))
		{
		    if (theAgenthsm.isIn("UPS_ON_BATTERY_STATE")) {
			returnObject = Boolean.TRUE;
		    } else {
			returnObject = Boolean.FALSE;
		    }
		}
		else if (kOnLineId.equals(theOid))
		{
		    if (theAgenthsm.isIn("UPS_ONLINE_STATE")) {
			returnObject = Boolean.TRUE;
		    } else {
			returnObject = Boolean.FALSE;
		    }
		}
		else if (kHighEfficiencyId.equals(theOid))
		{
		    if (theAgenthsm.isIn("UPS_HIGH_EFFICIENCY_STATE")) {
			returnObject = Boolean.TRUE;
		    } else {
			returnObject = Boolean.FALSE;
		    }
		}
		else 
		{
			// Overload and replace-battery come from bits 32 and 128 of the cached register rather
			// than from the HSM. For any other id whichState stays 0 and null is returned, which
			// getData turns into NotInitializedException or kNotAvailable.
			int whichState = 0;
			if (kOverloadId.equals(theOid))
			{
				whichState = 32;
				theLogger.warn("OL");
			}
			else if (kBadBatteryId.equals(theOid))
			{
				whichState = 128;
			}
			
			if (whichState != 0)
			{
				returnObject = new Boolean(theCachedStatusRegister.isBitSet(whichState));
			}
		}
			
		return returnObject;
	}
	private Integer getLowBatteryCondition(StatusRegisterData data,
										    int mode)
	{
		// Defaults to charge in range. With bit 64 set, mode 1 gives discharged (2) and any other
		// mode gives low battery (1); for example, bit 64 set with mode 3 gives kLowBattery.
		Integer retVal = kBatteryChargeInRange;
		// 64 = low battery bit
		if (data.isBitSet(64))
		{
			if (mode == 1)
			{
				retVal = kBatteryDischarged;
			}
			else
			{
				retVal = kLowBattery;
			}
		}
		return retVal;
	}

//---------------------  Agent HSM Notification handling ----------------------------------

	@Override
    public void stateTransitionNotify(StateTransitionSignal theSignal) {
	// Collects the events for one signal in a fresh Vector, then forwards them in one batch.
	Vector theEvents = new Vector();

	if (theLogger.isDebugEnabled()) {
	    theLogger.debug( String.format("stateTransitionNotify(%s) - called", theSignal) );
	}

	switch( theSignal ) {
	case XXX_TO_HIGH_EFFICIENCY_MODE:
	    processHighEfficiency( true, theEvents );
	    break;
	case HIGH_EFFICIENCY_MODE_TO_XXX:
	    processHighEfficiency( false, theEvents );
	    break;
	// Entering the discharged state, whether from an unspecified state or from low battery, emits
	// BatteryDischarged.
	case XXX_TO_BATT_DISCHARGED_MODE:
	    processLowBatteryState(true, false, theEvents);
	    break;
	case LOW_BATT_TO_BATT_DISCHARGED_MODE:
	    processLowBatteryState(true, false, theEvents);
	    break;
	case BATT_DISCHARGED_MODE_TO_XXX:
	    processLowBatteryState(false, false, theEvents);
	    break;
	// Entering low battery from an unspecified state first reports a power failure and then
	// LowBattery, in that order within the same batch. Coming from power fail, only the battery
	// event is needed.
	case XXX_TO_LOW_BATT:
	    processOnLineState(null, theEvents, 2); 			// power failed
	    processLowBatteryState(true, true, theEvents);
	    break;
	case POWERFAIL_TO_LOW_BATT:
	    processLowBatteryState(true, true, theEvents);
	    break;
	// Leaving low battery yields charge in range, subject to the cached-register check in
	// processLowBatteryState.
	case LOW_BATT_TO_XXX:
	    processLowBatteryState(false, true, theEvents);
	    break;
	// Both ways back on line report power restored, undoing the earlier power-failed event; no
	// battery-level event is emitted here.
	case POWERFAIL_TO_ONLINE:
	case LOW_BATT_TO_ONLINE:
	    processOnLineState(null, theEvents, 1);	/* power restored */
	    break;
	case XXX_TO_POWERFAIL:
	    processOnLineState(null, theEvents, 2); 			// power failed
	    break;
	default:
	    // ignore unhandled states
	    if (theLogger.isDebugEnabled()) {
		theLogger.debug( String.format("stateTransitionNotify() - transition: %s is NOT Handled", theSignal) );
	    }
	    break;
	}
				
	// Nothing is passed to addEvent when no handler added to theEvents, such as for an unhandled
	// signal.
	if (!theEvents.isEmpty())
	{
	    thePowerSource.addEvent(theEvents);
	}
	
    }
}
