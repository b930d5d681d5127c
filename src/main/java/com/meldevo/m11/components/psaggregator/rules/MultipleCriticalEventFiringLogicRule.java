/*
 * Decides on each calculate() call whether several power sources are critical at once, and sends
 * the multiple-critical event and its resolved event to the event manager. isEventOccur() reads
 * per-power-source flag arrays from the shared AggregatorState and walks the shutdown triggers
 * held by the data source. It records one message key per power source, and outlet-off and
 * power-off then override those keys. A subclass's aggregate() decides whether the recorded keys
 * count as a multiple event, and eventLogMessage() turns them into the event text. calculate()
 * keeps the reported state (1 raised, 2 resolved) in AggregatorState, so each transition is
 * dispatched once.
 */
package com.meldevo.m11.components.psaggregator.rules;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.FormatterException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.UnsupportedLocaleException;
import com.meldevo.m11.arch.VariableBinding;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.psaggregator.AggregatorState;
import com.meldevo.m11.components.psaggregator.EventMessageFormatter;
import com.meldevo.m11.components.psaggregator.IRule;
import com.meldevo.m11.components.psaggregator.MultipleCriticalEventFormatter;
import com.meldevo.m11.components.psaggregator.PSAggregatorRule;
import com.meldevo.m11.components.psaggregator.rules.advanced.AdvancedGroupEvent;
import com.meldevo.m11.ds.events.flexevents.ShutdownEvents;
import com.meldevo.m11.ds.events.flexevents.powersource.Battery;
import com.meldevo.m11.ds.events.flexevents.powersource.Bypass;
import com.meldevo.m11.ds.events.flexevents.powersource.Communication;
import com.meldevo.m11.ds.events.flexevents.powersource.LoadCapability;
import com.meldevo.m11.ds.events.flexevents.powersource.MultipleEvent;
import com.meldevo.m11.ds.events.flexevents.powersource.Redundancy;
import com.meldevo.m11.ds.events.flexevents.powersource.Temperature;
import com.meldevo.m11.ds.events.flexevents.powersource.UtilityLineStatus;
import com.meldevo.m11.ds.services.ShutdownGroup;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Subclasses supply aggregate(); theState and theManager, used throughout, are inherited fields.
 */
public abstract class MultipleCriticalEventFiringLogicRule extends PSAggregatorRule implements IRule {

	private static final Logger logger = LogManager.getLogger(MultipleCriticalEventFiringLogicRule.class);
    
    /**
     * Message keys passed to EventMessageFormatter; the key chosen for a power source is stored in
     * criticalEventName and later formatted into the event text.
     */
    private static final String kLowBatteryLogMsg = "LowBatteryLogMsg";
    private static final String kOnBatteryLogMsg = "OnBatteryLogMsg";
    private static final String kOverloadLogMsg = "OverloadLogMsg";
    private static final String kDischargedLogMsg = "DischargedLogMsg";
    private static final String kBatteryNeedsReplacingLogMsg = "BatteryNeedsReplacingLogMsg";
    private static final String kNetCommLostLogMsg = "NetCommLostLogMsg";
    private static final String kCommLostLogMsg = "CommLostLogMsg";
    private static final String kCommLostWhileOnBattLogMsg = "CommLostWhileOnBattLogMsg";
    /**
     * Protected so subclasses can recognise power-off and outlet-off entries among the names
     * passed to aggregate().
     */
    protected static final String kPowerOffLogMsg = "PowerOffLogMsg";
    protected static final String kOutletOffLogMsg = "OutletOffLogMsg";
    private static final String kBatteryDisconnectedLogMsg = "BatteryDisconnectedLogMsg";
    private static final String kBypassSwitchFailedLogMsg = "BypassSwitchFailedLogMsg";
    private static final String kBypassEnabledLogMsg = "BypassEnabledLogMsg";
    private static final String kBypassManualEnabledLogMsg = "BypassManualEnabledLogMsg";
    private static final String kFanFailureLogMsg = "FanFailureLogMsg";
    private static final String kMinimumLoadCapabilityLostLogMsg = "MinimumLoadCapabilityLostLogMsg";
    private static final String kMinimumRedundancyLostLogMsg = "MinimumRedundancyLostLogMsg";
    private static final String kPowerModuleFailedLogMsg = "PowerModuleFailedLogMsg";
    private static final String kInternalTemperatureExceededLogMsg = "InternalTemperatureExceededLogMsg";
    private static final String kUPSTurnOffInitiatedMsg ="UPSTurnOffInitiatedMsg";
    
    /**
     * Keys for the formatters attached to the raised and resolved multiple-critical events.
     */
    private static final String kMultipleCriticalEventMsg = "MultipleCriticalEventFlexEvent";
    private static final String kMultipleCriticalEventResolvedMsg =  "MultipleCriticalEventResolvedFlexEvent";
    private static final String kOutletTurnOffInitiatedMsg = "OutletTurnOffInitiatedMsg";

    /**
     * Text built by the last isEventOccur() call that returned true; it is compared with
     * theSentMultipleEventMsg so that unchanged text is not dispatched again.
     */
    private String theMultipleEventMsg;
    /**
     * Text of the last dispatched event; it starts null and is reset to an empty string whenever
     * no multiple event is found, so the same text fires again after a quiet cycle.
     */
    private String theSentMultipleEventMsg;
	/**
	 * One entry per power source, indexed like the AggregatorState arrays; it is replaced by a
	 * fresh array on each isEventOccur() call and stays null where no critical condition was
	 * recorded.
	 */
	String[] criticalEventName = null;
	
	/**
	 * When true, every dispatched event is an AdvancedGroupEvent tagged with the aggregator index
	 * and advanced group name from theState.
	 */
	private boolean advancedMode = false;
	
    public MultipleCriticalEventFiringLogicRule(){
    	advancedMode = false;
    }

    public MultipleCriticalEventFiringLogicRule(boolean advancedMode){
    	this.advancedMode = advancedMode;
    }

    /**
     * The first call that finds a multiple event fires, because theSentMultipleEventMsg is still
     * null, and a later call with identical text fires nothing. If the text changes while the
     * event is still raised, the raised event is dispatched again with the new text and is not
     * cleared first.
     */
    public void calculate (){
		boolean multipleCriticalEventOccurred = isEventOccur();																																			
		logger.debug("A Multiple critical event has occurred: " + multipleCriticalEventOccurred);

		
		if (multipleCriticalEventOccurred){
			if (!theMultipleEventMsg.equals(theSentMultipleEventMsg)){
				logger.info("MultipleCriticalEventFiringLogicRule.calculate(): firing MultipleCriticalEvent event ");

				// When coming from the resolved state, the resolved event is cleared first, so
				// raised and resolved are never active together.
				if (theState.getLastReportedMultipleCriticalEventState() == 2){
					if (!advancedMode)
						theManager.dispatchEvent(
								new Event(MultipleEvent.MultipleCriticalEventResolved.getObjectId(), false));
					else
						theManager.dispatchEvent(
								new AdvancedGroupEvent(MultipleEvent.MultipleCriticalEventResolved.getObjectId(), 
										false, theState.getAggregatorIdx(), theState.getAdvancedGroupName()));
				}
				
				if (!advancedMode){
					theManager.dispatchEvent(
							new Event(MultipleEvent.MultipleCriticalEvent.getObjectId(), true, 
									new MultipleCriticalEventFormatter(kMultipleCriticalEventMsg, theMultipleEventMsg)));
				}
				else{
					theManager.dispatchEvent(
							new AdvancedGroupEvent(MultipleEvent.MultipleCriticalEvent.getObjectId(), true,
									new MultipleCriticalEventFormatter(kMultipleCriticalEventMsg, theMultipleEventMsg),
									theState.getAggregatorIdx(), theState.getAdvancedGroupName()));
				}

				// Recording the raised state lets the else branch know there is something to
				// resolve.
				theState.setLastReportedMultipleCriticalEventState(1);
				theSentMultipleEventMsg = theMultipleEventMsg;
			}
		}
		else{
			// Cleared so that a later recurrence of the same text is dispatched again.
			theSentMultipleEventMsg = "";
			// While getOffInitiatedbyPCNS() is true, no resolution is sent and the state stays 1;
			// the resolve goes out on a later call once that flag is false.
			if(!theState.getOffInitiatedbyPCNS()){
				if (theState.getLastReportedMultipleCriticalEventState() == 1){
					logger.info("MultipleCriticalEventFiringLogicRule.calculate(): firing MultipleCriticalEventResolved event ");
					
					// The raised event is cleared first and the resolved one raised second, the
					// reverse of the order used when raising.
					if (!advancedMode)
						theManager.dispatchEvent(
								new Event(MultipleEvent.MultipleCriticalEvent.getObjectId(), false));
					else
						theManager.dispatchEvent(
								new AdvancedGroupEvent(MultipleEvent.MultipleCriticalEvent.getObjectId(), 
										false, theState.getAggregatorIdx(), theState.getAdvancedGroupName()));

					if (!advancedMode)
						theManager.dispatchEvent(
								new Event(MultipleEvent.MultipleCriticalEventResolved.getObjectId(), true, new EventMessageFormatter(kMultipleCriticalEventResolvedMsg)));
					else
						theManager.dispatchEvent(
								new AdvancedGroupEvent(MultipleEvent.MultipleCriticalEventResolved.getObjectId(), 
										true, new EventMessageFormatter(kMultipleCriticalEventResolvedMsg),
										theState.getAggregatorIdx(), theState.getAdvancedGroupName()));

					theState.setLastReportedMultipleCriticalEventState(2);
				}
			}
		}
	}


	/**
	 * Returns true and sets theMultipleEventMsg when aggregate() accepts the recorded per-source
	 * names; otherwise theMultipleEventMsg is left unchanged.
	 */
	private boolean isEventOccur() {
		
		boolean ret_val = false;

		boolean[] low_battery = theState.getLowBattery();
				
		boolean[] on_battery = theState.getOnBattery();
		
		// comm_lost counts only sources marked as reported, so a source that was never reported
		// does not show as having lost communication.
		boolean[] net_comm_lost = AggregatorState.not(theState.getNetCommEstablished());
		
		boolean[] comm_lost = AggregatorState.not(theState.getCommEstablished());
		boolean[] reported = theState.getPowerSourceReported();
		
		comm_lost = AggregatorState.and(reported,comm_lost);
		
		boolean[] overload = theState.getOverload();

		boolean[] discharged = theState.getDischarged();

		boolean[] power_off = theState.getPowerOff();
		
		boolean[] outlet_off = theState.getOutletOff();

		boolean[] bypass_switch_failed = theState.getBypassSwitchFailed();
		
		boolean[] bypass_enabled = theState.getOnBypass();

		boolean[] manual_bypass_enabled = theState.getOnManualBypass();
		
		boolean[] min_load_capability_lost = theState.getMinLoadCapabilityLost();
		
		boolean[] min_redundancy_lost = theState.getMinRedundancyLost();
		
		boolean[] internal_temp_ok = theState.getInternalTempOK();
		
		boolean[] ups_turnoff_initiated = theState.getUpsTurnOffInitiated();
		
		boolean[] outlet_turnoff_initiated = theState.getOutletTurnOffInitiated();
		theState.getTotalRedundantUps();

		// The on-battery array sets the number of power sources, and the other arrays are indexed
		// the same way.
		int ps_num = on_battery.length;

		// if all are powered off or outlet off, no multiple events to handle
		if (AggregatorState.find_matches(AggregatorState.or(power_off, outlet_off), true) == ps_num ){
			return false;
		}
		
		
		// criticalEventCount[j] marks that source j already has a recorded name, so the first
		// matching trigger in data-source order normally wins.
		boolean[] criticalEventCount = new boolean[ps_num];
		for(int i = 0; i < ps_num; i++)
			criticalEventCount[i] = false;
		
		criticalEventName = new String[ps_num];
		
		try{
			// Only the triggers configured in ShutdownGroup.ShutdownTriggers are checked. A null
			// list is treated as empty, which leaves only the outlet-off and power-off passes
			// below.
			GetResult result = theManager.getM11DataSource().get(ShutdownGroup.ShutdownTriggers.getObjectId());
			Vector<VariableBinding> rawData = (Vector<VariableBinding>)result.getValue();

			if (rawData == null) {
				rawData = new Vector<VariableBinding>();
			}
			for( int i = 0; i < rawData.size();i++ ) {
				boolean[] eventStatus = new boolean[ps_num];
				// An unrecognised trigger keeps an all-false status array, so it records nothing.
				String eventName = "unknown";
				VariableBinding vb = rawData.elementAt(i);
				ObjectId tempOid = vb.getObjectId();
				if(tempOid.equals(Battery.LowBattery.getObjectId())){
					eventStatus = low_battery;
					eventName = kLowBatteryLogMsg;
				}
				else if (tempOid.equals(UtilityLineStatus.PowerFailed.getObjectId())){
					eventStatus = on_battery;
					eventName = kOnBatteryLogMsg;
				}
				else if (tempOid.equals(UtilityLineStatus.Overload.getObjectId())){
					eventStatus = overload;
					eventName = kOverloadLogMsg;
				}
				else if (tempOid.equals(Battery.BatteryDischarged.getObjectId())){
					eventStatus = discharged;
					eventName = kDischargedLogMsg;
				}
				else if (tempOid.equals(Communication.NetCommunicationLost.getObjectId())){
					eventStatus = net_comm_lost;
					eventName = kNetCommLostLogMsg;
				}
				else if (tempOid.equals(Communication.CommunicationLost.getObjectId())){
					eventStatus = comm_lost;
					eventName = kCommLostLogMsg;
				}
				else if (tempOid.equals(Communication.CommunicationLostOnBattery.getObjectId())){
					eventStatus = comm_lost;
					eventName = kCommLostWhileOnBattLogMsg;
					
					// Mark only devices that lost communication while on battery
					// Force to have correct list of critical event name
					for (int j = 0; j < ps_num; j++){
						// Overrides any name already recorded for that source and uses the
						// unmasked arrays, so the monitoring-started check does not apply here.
						if ((comm_lost[j] && on_battery[j]) || (net_comm_lost[j] && on_battery[j])) {
							criticalEventName[j] = eventName;
							criticalEventCount[j] = true;
							
							
						}
					}
					
				}
				else if (tempOid.equals(Bypass.BypassContactorFailed.getObjectId())){
					eventStatus = bypass_switch_failed;
					eventName = kBypassSwitchFailedLogMsg;
				}
				else if (tempOid.equals(Bypass.BypassEnabled.getObjectId())){
					eventStatus = bypass_enabled;
					eventName = kBypassEnabledLogMsg;
				}
				else if (tempOid.equals(Bypass.BypassManualEnabled.getObjectId())){
					eventStatus = manual_bypass_enabled;
					eventName = kBypassManualEnabledLogMsg;
				}
				else if (tempOid.equals(LoadCapability.MinLoadCapabilityLost.getObjectId())){
					eventStatus = min_load_capability_lost;
					eventName = kMinimumLoadCapabilityLostLogMsg;
				}
				else if (tempOid.equals(Redundancy.MinRedundancyLost.getObjectId())){
					eventStatus = min_redundancy_lost;
					eventName = kMinimumRedundancyLostLogMsg;
				}
				else if (tempOid.equals(Temperature.MaxInternalTempExceeded.getObjectId())){
					// The state holds temperature-OK, so it is inverted to mean exceeded.
					eventStatus = AggregatorState.not(internal_temp_ok);
					eventName = kInternalTemperatureExceededLogMsg;
				}
				else if (tempOid.equals(ShutdownEvents.PowerSourceTurnOffInitiated.getObjectId())){
					eventStatus = ups_turnoff_initiated;
					eventName = kUPSTurnOffInitiatedMsg;
				}
				else if (tempOid.equals(ShutdownEvents.UPSOutletTurnOffInitiated.getObjectId()))
				{
					eventStatus = outlet_turnoff_initiated;
					eventName = kOutletTurnOffInitiatedMsg;
				}
				else{
					logger.debug("unknown critical event:" + tempOid);
				}
				
				logger.debug("Eventname:" + eventName + " status:" + AggregatorState.toString(eventStatus));
				
				boolean[] monitoring = theState.getMonitoringStarted();
				logger.debug("Check that monitoring has started:" + AggregatorState.toString(monitoring));
				// Sources whose monitoring has not started are masked out of every trigger handled
				// by this loop.
				eventStatus = AggregatorState.and(monitoring,eventStatus);
				logger.debug("Eventname:" + eventName + " status:" + AggregatorState.toString(eventStatus));

				// CommunicationLostOnBattery is excluded because it was handled above.
				// isCriticalEventMatch() can be overridden, so a subclass can make this pass
				// stricter than the multi-device pass below.
				if(isCriticalEventMatch(eventStatus) &&
						!tempOid.equals(Communication.CommunicationLostOnBattery.getObjectId())){
					for (int j = 0; j < ps_num; j++){
						if (eventStatus[j] && (criticalEventCount[j] == false)) {
							
							// on a device with low battery, only the low battery message is recorded
							if (low_battery[j] && !eventName.equals(kLowBatteryLogMsg)){
								continue;
							}
							
							criticalEventName[j] = eventName;
							criticalEventCount[j] = true;	
						}
					}
				}
				
				// more than one device on battery or without communication:
				// record unset devices and let net comm lost replace comm lost
				
				if(AggregatorState.find_matches(eventStatus, true) > 1 &&
						(tempOid.equals(UtilityLineStatus.PowerFailed.getObjectId()) || 
						 tempOid.equals(Communication.NetCommunicationLost.getObjectId()) ||
						 tempOid.equals(Communication.CommunicationLost.getObjectId()))) {
					for (int j = 0; j < ps_num; j++){
						if(eventStatus[j] && (criticalEventCount[j] == false)) {
							
							// on a device with low battery, only the low battery message is recorded
							if (low_battery[j] && !eventName.equals(kLowBatteryLogMsg)){
								continue;
							}
							
							criticalEventName[j] = eventName;
							criticalEventCount[j] = true;
						}
						else if(eventStatus[j] && criticalEventName[j].equals(kCommLostLogMsg) && eventName.equals(kNetCommLostLogMsg)) {
							criticalEventName[j] = eventName;
							criticalEventCount[j] = true;
						}
					}			
				}
								
				logger.debug("CriticalEventCount:" + AggregatorState.toString(criticalEventCount));
			}
			
		} catch (CommunicationException e) {
			logger.trace("isEventOccur Exception", e);
		} catch (InvalidObjectIdException e) {
			logger.error( "error Setting Outlet" , e);
		} catch (Exception e) {
			logger.error("isEventOccur Exception", e);
		}

		logger.debug("Check outlet off:" + AggregatorState.toString(outlet_off));
		// search for outlet off
		for (int j = 0; j < ps_num; j++){
			// Outlet off overrides any trigger name, and monitoring-started is not checked here.
			if (outlet_off[j]){
				criticalEventName[j] = kOutletOffLogMsg;
				criticalEventCount[j] = true;
			}
		}
		logger.debug("CriticalEventCount:" + AggregatorState.toString(criticalEventCount));

		logger.debug("Check power off:" + AggregatorState.toString(power_off));
		// search for power off
		for (int j = 0; j < ps_num; j++){
			// Runs after the outlet-off pass, so a source that is both powered off and outlet off
			// ends with PowerOffLogMsg.
			if (power_off[j]){
				criticalEventName[j] = kPowerOffLogMsg;
				criticalEventCount[j] = true;
			}
		}
		
		logger.debug("CriticalEventCount:" + AggregatorState.toString(criticalEventCount));
		
		// The subclass decides from the flags and names whether this counts as a multiple event.
		if (aggregate(criticalEventCount, criticalEventName)){
			theMultipleEventMsg = eventLogMessage(criticalEventName);
			ret_val = true;
		}
		
		return ret_val;
	}

	
	/**
	 * @return True if eventStatus has at least one matching true element, false otherwise
	 */
	protected boolean isCriticalEventMatch(boolean[] eventStatus) {
		return AggregatorState.find_matches(eventStatus, true) > 0;
	}

	/**
	 * Receives one flag and one name per power source, with null names where nothing was recorded.
	 * A true result makes isEventOccur() build the event text from the same names.
	 */
	protected abstract boolean aggregate(boolean[] eventCount, String[] aCriticalEventName);
	
	
	/**
	 * Returns true only when at least two distinct non-null names appear: {OnBatteryLogMsg, null,
	 * OnBatteryLogMsg} gives false, and {OnBatteryLogMsg, CommLostLogMsg} gives true.
	 */
	protected boolean checkDifferentEvent(String[] anEventName) {
		logger.debug("Checking for different events on :"  + Arrays.toString(anEventName));
		Set<String> eventNameSet = new HashSet<String>();
		for (String event : anEventName) {
			if (event != null) {
				eventNameSet.add(event);
			}
		}
		boolean result = eventNameSet.size() > 1;
		logger.debug("Found different events: " + result);
		return result;
	}
	
	/**
	 * Formats each non-null key in power-source order and joins them with a comma and a space.
	 * Repeated keys are repeated in the text, so two sources on battery give the on-battery text
	 * twice.
	 */
	protected String eventLogMessage(String[] aCriticalEventName) {
		StringBuilder eventMsg = new StringBuilder();
		for (String eventName : aCriticalEventName) {
			if (eventName != null) {
				EventMessageFormatter msg = new EventMessageFormatter(eventName);
				if (eventMsg.length() > 0) {
					eventMsg.append(", ");
				}
				// A formatting failure is logged, and the loop goes on with the next key.
				try {
					eventMsg.append(msg.format(eventName));
				} catch (FormatterException e) {
					logger.error(e);
				} catch (UnsupportedLocaleException e) {
					logger.error(e);
				}
			}
		}
		return eventMsg.toString();
	}


}
