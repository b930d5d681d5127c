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
import com.meldevo.m11.ds.events.flexEvents.powerSource.device.UPSOnlineHighEfficiency;
import com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.OverloadSolved;
import com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.PowerFailed;
import com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.PowerRestored;
import com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.SmartBoostEnabled;
import com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.SmartBoostNotEnabled;
import com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.SmartTrimEnabled;
import com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.SmartTrimNotEnabled;
import com.meldevo.m11.ds.powersource.state.HighEfficiency;
import com.meldevo.m11.ds.powersource.state.LowBattery;
import com.meldevo.m11.ds.powersource.state.OnBattery;
import com.meldevo.m11.ds.powersource.state.OnLine;
import com.meldevo.m11.ds.powersource.state.Overload;
import com.meldevo.m11.ds.powersource.state.ReplaceBatteryStatus;
import com.meldevo.m11.ds.powersource.state.StatusRegister;
import com.meldevo.m11.ds.powersource.state.StatusRegisterData;

import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * DeviceState - implementation of the DeviceState DataObject.
 */
public class DeviceState extends BaseStateDataObject implements
		IReadableDataObject, IStateDataObject,
		IAgentHsmStateTransitionListener {

	private static final Logger theLogger = LogManager
			.getLogger(DeviceState.class);

	private IPowerSourceDataSource thePowerSource = null;
	private StatusRegisterData theCachedStatusRegister = new StatusRegisterData();

	private Event theLastTrimEvent;

	private Event theLastBoostEvent;

	private Event theLastOnLineEvent = null;

	private Event theLastLowBatteryEvent;

	private Event theLastHighEfficiencyEvent;

	private static final String kDataObjectName = "DeviceState";

	/* OIDs supported by this DataObject */
	private static final ObjectId kOnBatteryId = OnBattery.kOid;
	private static final ObjectId kOnLineId = OnLine.kOid;
	private static final ObjectId kOverloadId = Overload.kOid;
	private static final ObjectId kLowBatteryId = LowBattery.kOid;
	private static final ObjectId kBadBatteryId = ReplaceBatteryStatus.kOid;
	private static final ObjectId kHighEfficiencyId = HighEfficiency.kOid;

	private static final ObjectId kStatusRegisterId = StatusRegister.kOid;

	private static final ObjectId kPowerRestoredEventId = PowerRestored.kOid;
	private static final ObjectId kPowerFailedEventId = PowerFailed.kOid;
	private static final ObjectId kSmartTrimEventId = SmartTrimEnabled.kOid;
	private static final ObjectId kSmartBoostEventId = SmartBoostEnabled.kOid;
	private static final ObjectId kSmartTrimOffEventId = SmartTrimNotEnabled.kOid;
	private static final ObjectId kSmartBoostOffEventId = SmartBoostNotEnabled.kOid;
	private static final ObjectId kOverloadEventId = com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.Overload.kOid;
	private static final ObjectId kOverloadSolvedEventId = OverloadSolved.kOid;
	private static final ObjectId kLowBatteryEventId = com.meldevo.m11.ds.events.flexEvents.powerSource.battery.LowBattery.kOid;
	private static final ObjectId kBatteryDischargedEventId = BatteryDischarged.kOid;
	private static final ObjectId kBatteryChargeInRangeEventId = BatteryChargeInRange.kOid;
	private static final ObjectId kUPSOnlineHighEfficiencyEventId = UPSOnlineHighEfficiency.kOid;

	private static final Integer kLowBattery = 1;
	private static final Integer kBatteryDischarged = 2;
	private static final Integer kBatteryChargeInRange = 3;

	// The AgentHsm governing the state of the UPS
	private IAgentHsm theAgenthsm = null;

	/**
	 * Constructor.
	 * 
	 * @param source
	 *            - the power source data source receiving generated events
	 */
	public DeviceState(IPowerSourceDataSource source) {
		// Events built by the replayed transition below go to this source, so it must be set
		// before the HSM is consulted.
		thePowerSource = source;

		// Only the HSM-backed state values need this; if it is null the constructor logs and
		// continues, but a later getData for low battery, on battery or on line would then throw a
		// NullPointerException.
		theAgenthsm = PCBE_M11ComponentManager.getInstance().getAgentHsm();

		if (theAgenthsm != null) {
			
			// Register for State Transition to get notified of future changes
			theAgenthsm.registerStateChangeListener(this);
			
			// Replay the current state as a transition
			if( theAgenthsm.isIn("UPS_HIGH_EFFICIENCY_STATE")) {			
				// The checks run in priority order and only the first matching state is replayed,
				// so a UPS that is in both high efficiency and power fail reports only high
				// efficiency at startup.
				stateTransitionNotify( StateTransitionSignal.XXX_TO_HIGH_EFFICIENCY_MODE );
			} else if( theAgenthsm.isIn("UPS_BATTERY_DISCHARGED_STATE") ) {
				stateTransitionNotify( StateTransitionSignal.XXX_TO_BATT_DISCHARGED_MODE );
			} else if( theAgenthsm.isIn("UPS_LOW_BATTERY_STATE")) {
				stateTransitionNotify( StateTransitionSignal.XXX_TO_LOW_BATT );
			} else if( theAgenthsm.isIn("UPS_POWER_FAIL_STATE")) {
				// Replaying this emits a power failed event and records it as the last on-line
				// event, so a later restore undoes it.
				stateTransitionNotify( StateTransitionSignal.XXX_TO_POWERFAIL );
			}
			
		} else {
			theLogger.error("unable to register with the Agent HSM as state change listener! ");
		}
		// Supported OIDs are added after the replay; the replay only builds events and does not
		// consult supportsOid.
		setDataObjectName(kDataObjectName);
		addSupportedOid(kOnBatteryId);
		addSupportedOid(kOnLineId);
		addSupportedOid(kOverloadId);
		addSupportedOid(kLowBatteryId);
		addSupportedOid(kBadBatteryId);
		addSupportedOid(kHighEfficiencyId);
	}

	/**
	 * Returns requested state value
	 * 
	 * @param oid
	 *            - OID corresponding to state requested
	 * 
	 * @param access_type
	 *            - specifies whether data being requested is contained in the
	 *            data object or is derived
	 */
	@Override
	public GetResult getData(ObjectId oid, int access_type)
			throws InvalidObjectIdException, NotInitializedException {
		// Check validity of oid; indicate with proper exception if not
		if (!this.supportsOid(oid)) {
			// The guard keeps the message string from being built when debug logging is off.
			if (theLogger.isDebugEnabled()) {
				theLogger.debug("DeviceState invalid oid exception");
			}
			throw new InvalidObjectIdException();
		}

		GetResult result = new GetResult();
		switch (access_type) {
		// A null state value means there is no source for this OID yet, and that is reported as
		// not initialized rather than as a null value.
		case 0: // direct access
			Object value = null;
			value = getStateValue(oid);
			if (value == null) {
				throw new NotInitializedException();
			}
			result.setValue(value);
			break;
		case 1: // availability
			Object value2 = null;
			value2 = getStateValue(oid);
			if (value2 == null) {
				// Availability never throws; a null state maps to the not-available marker.
				result.setValue(kNotAvailable);
			} else {
				result.setValue(kAvailable);
			}
			break;
		case 3: { // named formatted string
			// Only the low battery OID has a named formatted form; every other supported OID sets
			// an error.
			if (kLowBatteryId.equals(oid)) {
				result.setValue(new TranslatingFormatter(this,
						"LowBatteryState"));
			} else {
				result.setError();
			}
			break;
		}
		default:
			result.setError();
			break;
		}
		return result;
	}

	@Override
	public Vector dataChangeNotify(ObjectId oid, Object value) {
		// Returns null, not an empty vector, when the value is null or is not an Integer status
		// register.
		Vector events = null;
		if (value != null) {
			if (kStatusRegisterId.equals(oid) && value instanceof Integer) {
				events = new Vector();
				// Status register updates drive only trim, boost and overload; the battery and
				// on-line events come from HSM transitions instead.
				processStatusRegister((Integer) value, events);
			}
		}
		return events;
	}

	private void processStatusRegister(Integer value, Vector events) {
		// The register is wrapped before the null check below, so the check does not protect this
		// constructor.
		StatusRegisterData current = new StatusRegisterData(value);
		int upsOpMode = current.getUpsMode();
		if(value != null){
			theLogger.warn("0x"+Integer.toHexString(value.intValue())+":"+upsOpMode);
		}
		
		// Each handler compares against the previous cached register, so all three must run before
		// the cache is replaced.
		processSmartTrimState(current, events);
		processSmartBoostState(current, events);
		processOverloadState(current, events);

		// Stored only after every comparison, so the next update is diffed against this one.
		theCachedStatusRegister = current;
	}

	private void processHighEfficiency(Boolean value, Vector events) {
		// TRUE - entering high efficiency mode
		// FALSE - leaving high efficiency mode

		if (value.booleanValue() == true) {
			Event e = makeEvent(kUPSOnlineHighEfficiencyEventId);
			events.addElement(e);

			// Add to cache
			theLastHighEfficiencyEvent = e;
		} else {
			// Undo High Efficiency Event
			undoLastEvent(events, theLastHighEfficiencyEvent);
			// Clearing the reference keeps a later exit from undoing the same event twice.
			theLastHighEfficiencyEvent = null;
		}
	}


	/**
	 * processOnLineState
	 * 
	 * This method processes an on-line state change.
	 * 
	 * @param value
	 *            - new device state
	 * @param events
	 *            - list of side effects, if any
	 * @param state
	 *            - 1 for power restored, 2 for power failed
	 */
	private void processOnLineState(StatusRegisterData value, Vector events,
			int state) {
		ObjectId oid = null;
		// Any state other than 1 or 2 leaves oid null and emits nothing, and the previous on-line
		// event is not undone.
		if (state == 1) {
			oid = kPowerRestoredEventId;

		} else if (state == 2) {
			oid = kPowerFailedEventId;
		}
		if (oid != null) {
			// Undo last on-line event
			undoLastEvent(events, theLastOnLineEvent);

			// At most one on-line event is outstanding at a time: the previous one is undone
			// before this replaces it.
			theLastOnLineEvent = this.makeEvent(oid);
			events.addElement(theLastOnLineEvent);
		}
	}

	/**
	 * processSmartTrim
	 * 
	 * This method processes the indicated new state from a status register
	 * event.
	 * 
	 * @param value
	 *            - new device state
	 * @param events
	 *            - list of side effects, if any
	 */
	private void processSmartTrimState(StatusRegisterData value, Vector events) {
		// bit 2: smart trim
		switch (theCachedStatusRegister.isValueChanged(value, 2)) {
		// isValueChanged returns 1 when the bit was set and 2 when it was cleared; any other
		// result emits nothing.
		case 1:
			// undo last Trim event
			undoLastEvent(events, theLastTrimEvent);

			// Make new Event Entry
			Event e = this.makeEvent(kSmartTrimEventId);
			events.addElement(e);
			theLastTrimEvent = e;
			break;
		case 2:
			// With no previous register data, a cleared bit is the first reading rather than a
			// change, so no "not enabled" event is sent.
			if (theCachedStatusRegister.getRegisterData() != null) {
				// Undo last Trim event
				undoLastEvent(events, theLastTrimEvent);

				// Make new Event Entry
				Event n = makeEvent(kSmartTrimOffEventId);
				events.addElement(n);
				theLastTrimEvent = n;
			}
			break;
		}
	}

	/**
	 * processSmartBoost
	 * 
	 * This method processes the indicated new state from a status register
	 * event.
	 * 
	 * @param value
	 *            - new device state
	 * @param events
	 *            - list of side effects, if any
	 */
	private void processSmartBoostState(StatusRegisterData value, Vector events) {
		// bit 4: smart boost
		switch (theCachedStatusRegister.isValueChanged(value, 4)) {
		case 1:
			// undo last Boost on
			undoLastEvent(events, theLastBoostEvent);

			// Make new Event Entry
			Event e = this.makeEvent(kSmartBoostEventId);

			events.addElement(e);
			theLastBoostEvent = e;
			break;
		case 2:
			// Same first-reading rule as trim: the boost off event needs a previous register.
			if (theCachedStatusRegister.getRegisterData() != null) {
				// Undo last Boost Event
				undoLastEvent(events, theLastBoostEvent);

				// Make new Event Entry
				Event n = makeEvent(kSmartBoostOffEventId);
				events.addElement(n);
				theLastBoostEvent = n;
			}
			break;
		}
	}

	/**
	 * processOverloadState
	 * 
	 * This method processes the indicated new state from a status register
	 * event.
	 * 
	 * @param value
	 *            - new device state
	 * @param events
	 *            - list of side effects, if any
	 */
	private void processOverloadState(StatusRegisterData value, Vector events) {
		Event e;
		// bit 32: overload
		switch (theCachedStatusRegister.isValueChanged(value, 32)) {
		// Unlike trim and boost, no last event is kept; a freshly made event of the opposite kind
		// is passed to undo, so the undo relies on event identity by OID.
		case 1:
			// undo last Overload Solved
			undoLastEvent(events, makeEvent(kOverloadSolvedEventId));

			// Make new Event Entry
			e = makeEvent( kOverloadEventId );
			events.addElement(e);
			theLogger.warn("overload");
			break;
		case 2:
			// An overload-solved event is sent only after a previous register has been seen.
			if (theCachedStatusRegister.getRegisterData() != null) {
				// Undo last Overload Event
				undoLastEvent(events, makeEvent(kOverloadEventId));

				// make new Event Entry
				Event n = makeEvent(kOverloadSolvedEventId);
				events.addElement(n);
				theLogger.warn("overload solved");
			}
			break;
		}
	}

	/**
	 * processLowBatteryState
	 * 
	 * This method processes a low battery state change.
	 * 
	 * @param onBattery
	 *            - true indicates powersource on battery
	 * 
	 * @param lowBattery
	 *            - true indicates powersource in low battery state
	 * 
	 * @param events
	 *            - list of side effects, if any
	 */
	private void processLowBatteryState(boolean onBattery, boolean lowBattery,
			Vector events) {
		Event e;
		// On battery, the not-low case reports discharged and the low case reports low battery;
		// each undoes the previously tracked battery event first.
		if (onBattery) {
			if (!lowBattery) {
				// undo last Low Battery event
				undoLastEvent(events, theLastLowBatteryEvent);

				// make new event entry
				e = makeEvent(kBatteryDischargedEventId);
				events.addElement(e);
				theLastLowBatteryEvent = e;
			} else {
				// undo last low battery event
				undoLastEvent(events, theLastLowBatteryEvent);
				// make new event entry
				e = makeEvent(kLowBatteryEventId);
				events.addElement(e);
				theLastLowBatteryEvent = e;
			}
		} else {
			// Leaving battery states reports charge in range only once a status register has been
			// cached, so an HSM transition before the first register update emits nothing.
			if (theCachedStatusRegister.getRegisterData() != null) {
				// undo last battery discharge or low battery event
				undoLastEvent(events, theLastLowBatteryEvent);
				// make new event entry
				e = makeEvent(kBatteryChargeInRangeEventId);
				events.addElement(e);
				theLastLowBatteryEvent = e;
			}
		}
	}

	/**
	 * getStateValue
	 * 
	 * @param oid
	 *            - input oid to return state for.
	 * @return new object containing state value
	 */
	private Object getStateValue(ObjectId oid) {
		Object data = null;
		if (kLowBatteryId.equals(oid)) {
			// Low battery, discharged, or charge in range
			if (theAgenthsm.isIn("UPS_LOW_BATTERY_STATE")) {
				data = kLowBattery;
			} else if (theAgenthsm.isIn("UPS_BATTERY_DISCHARGED_STATE")) {
				data = kBatteryDischarged;
			} else {
				data = kBatteryChargeInRange;
			}
		} else if (kOnBatteryId.equals(oid)) {
			if (theAgenthsm.isIn("UPS_ON_BATTERY_STATE") ) {
				data = Boolean.TRUE;
			} else {
				data = Boolean.FALSE;
			}
		} else if (kOnLineId.equals(oid)) {
			if (theAgenthsm.isIn("UPS_ONLINE_STATE") ) {
				data = Boolean.TRUE;
			} else {
				data = Boolean.FALSE;
			}
		} else if (kHighEfficiencyId.equals(oid)) {
			if (theAgenthsm.isIn("UPS_HIGH_EFFICIENCY_STATE") ) {
				data = Boolean.TRUE;
			} else {
				data = Boolean.FALSE;
			}
		} else {
			// Overload and bad battery are read from the cached status register: 32 is the
			// overload bit and 128 the battery bit. Any OID that maps to no mask returns null.
			int mask = 0;

			if (kOverloadId.equals(oid)) {
				mask = 32;
				theLogger.debug("OL");
			} else if (kBadBatteryId.equals(oid)) {
				mask = 128;
			} 

			if (mask != 0) {
				// Before the first register update, the cache is a default-constructed register,
				// so the answer depends on its default bits.
				data = theCachedStatusRegister.isBitSet(mask);
			}
		}

		return data;
	}
	
	@Override
	public void stateTransitionNotify(StateTransitionSignal state) {
		Vector events = new Vector();
		
		if( theLogger.isDebugEnabled() ) theLogger.debug(String.format( "stateTransitionNotify(%s) - called", state) );
		
		switch( state  ) {
		case XXX_TO_HIGH_EFFICIENCY_MODE:
			/* Enter high efficiency mode */
			processHighEfficiency( true, events );
			break;

		case HIGH_EFFICIENCY_MODE_TO_XXX:
			/* Exit high efficiency mode */
			processHighEfficiency( false, events );
			break;
			
		case XXX_TO_BATT_DISCHARGED_MODE:
			// From any state in transition to battery discharged mode
			processLowBatteryState( true, false, events );
			break;

		case LOW_BATT_TO_BATT_DISCHARGED_MODE:
			// From low-battery to battery discharged mode
			processLowBatteryState( true, false, events );
			break;
		
		case BATT_DISCHARGED_MODE_TO_XXX:
			/* Exit battery discharged mode */
			processLowBatteryState( false, false, events );
			break;

		/* Enter low battery mode */
		case XXX_TO_LOW_BATT:
			//  From any state to low battery 
			processOnLineState(null, events, 2 );
			processLowBatteryState( true, true, events );
			break;

		case POWERFAIL_TO_LOW_BATT:
			// From powerfail to low battery 
			processLowBatteryState( true, true, events );
			break;

		// Exiting low battery still reports charge in range, because onBattery is false; the
		// lowBattery argument is ignored on that path.
		case LOW_BATT_TO_XXX:
			/* Exit low battery mode */
			processLowBatteryState( false, true, events );
			break;
			
		case POWERFAIL_TO_ONLINE:
		case LOW_BATT_TO_ONLINE:
			processOnLineState(null, events, 1 );
			break;
			
		case XXX_TO_POWERFAIL:
			// process Online State
			processOnLineState(null, events, 2 );
			break;

		default:
			if( theLogger.isDebugEnabled() ) theLogger.debug( String.format("stateTransitionNotify() - transition: %s is NOT Handled", state ));
			break;
		}
		
		// Finally, add any vector to the DataSource...
		if ( !events.isEmpty() ) {
			// Events are delivered once per transition as a batch; empty batches are not
			// forwarded.
			thePowerSource.addEvent(events);
		}
	}
}
